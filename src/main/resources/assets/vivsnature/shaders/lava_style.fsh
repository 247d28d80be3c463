#version 150

// The restyled lava tile (LavaStyle): two squares side by side, the still strip on the left and
// the flowing strip on the right. Each holds one tile of TILE_BLOCKS blocks that repeats, framed
// by a guard band of its own continuation, so the surface can read a little past the tile edge.
uniform sampler2DArray uStill;
uniform sampler2DArray uFlow;
uniform sampler2D uNoise;

uniform vec4 uStillFrames; // frame count, frame, blend towards the next, blocks per frame
uniform vec4 uFlowFrames;
uniform vec4 uStyle;       // calm, warp in pixels, Dungeons look, pulse phase
uniform vec4 uLayout;      // tile texels, guard band texels, still and flowing frame widths
uniform vec4 uMotion;      // slow drifts of the warp, in tiles

out vec4 fragColor;

float hash(vec2 cell) {
    return fract(sin(dot(cell, vec2(127.1, 311.7))) * 43758.5453);
}

// Value noise with one cell a block, repeating every `period` cells.
float periodic(vec2 p, float period) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    float a = hash(mod(i, period));
    float b = hash(mod(i + vec2(1.0, 0.0), period));
    float c = hash(mod(i + vec2(0.0, 1.0), period));
    float d = hash(mod(i + vec2(1.0), period));
    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);
}

vec3 frame(bool flowing, vec2 uv, float layer) {
    return flowing ? texture(uFlow, vec3(uv, layer)).rgb : texture(uStill, vec3(uv, layer)).rgb;
}

void main() {
    float side = uLayout.x + 2.0 * uLayout.y;
    bool flowing = gl_FragCoord.x >= side;
    vec4 frames = flowing ? uFlowFrames : uStillFrames;
    float width = flowing ? uLayout.w : uLayout.z;
    // Tile coordinate, repeating every 1; the band around the tile is its continuation.
    vec2 tile = (gl_FragCoord.xy - vec2(flowing ? side : 0.0, 0.0) - uLayout.y) / uLayout.x;
    float blocks = 2.0 * uLayout.x / uLayout.y;
    vec2 b = tile * blocks;

    // Warp: each block's pixels pushed about by up to uStyle.y frame pixels, slowly drifting
    // when calm is on.
    vec2 warp = vec2(periodic(b + uMotion.xy * blocks, blocks), periodic(b.yx + 4.7 + uMotion.zw * blocks, blocks));
    vec2 uv = (b + (warp * 2.0 - 1.0) * uStyle.y / width * frames.w) / frames.w;
    // Calm 0 keeps the strip's pixels sharp and its frames whole; towards 1 the pixels melt,
    // the picture blurs and the frames blend into each other.
    float calm = uStyle.x;
    vec2 sharp = (floor(uv * width) + 0.5) / width;
    uv = mix(sharp, uv, calm);
    float next = mod(frames.y + 1.0, frames.x);
    float blend = frames.z * calm;
    vec3 color = vec3(0.0);
    float spread = calm * 3.0 / width;
    for (int i = 0; i < 5; i++) {
        vec2 o = i == 0 ? vec2(0.0) : vec2(i == 1 ? spread : i == 2 ? -spread : 0.0, i == 3 ? spread : i == 4 ? -spread : 0.0);
        color += mix(frame(flowing, uv + o, frames.y), frame(flowing, uv + o, next), blend);
    }
    color /= 5.0;

    // The Dungeons look: darker crust, brighter glowing veins, a slow pulse along them.
    float n = texture(uNoise, tile).r;
    float glow = dot(color, vec3(0.3, 0.55, 0.15));
    float vein = smoothstep(0.42, 0.72, glow + (n - 0.5) * 0.25);
    float pulse = 1.1 + 0.15 * sin(uStyle.w + n * 6.2831853);
    vec3 dungeons = mix(color * vec3(0.5, 0.3, 0.25), vec3(1.0, 0.82, 0.4) * pulse, vein);
    fragColor = vec4(mix(color, dungeons, uStyle.z), 1.0);
}
