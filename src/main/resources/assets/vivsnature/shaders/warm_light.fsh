#version 150

// Warm light from lava over the scene (LavaLight): each pixel's position comes back from the
// copied depth, the lava light flooded around it is read from the lava volume, and the scene
// colour is tinted from yellow next to the lava to red where its light runs out, less so in
// daylight and where other block light is stronger.
in vec2 vScreen;

uniform sampler2D uDepth;
uniform sampler3D uLavaVolume;
uniform sampler3D uSkyVolume;
uniform sampler2D uScene;
uniform sampler3D uBlockVolume;
uniform sampler2D uLightmap;
uniform sampler2D uOwned;

uniform mat4 uModelView;
uniform mat4 uInvProj;
uniform vec3 uCameraMod; // camera x and z mod 256, y above the volume's bottom
uniform vec3 uVolume;    // volume size in blocks
uniform vec4 uRange;     // blocks the volumes reach, blocks normals are rebuilt to
uniform vec4 uWarm;      // strength, daylight on sky light, lava light levels, sky volume bound
uniform vec3 uNear;      // tint next to the lava
uniform vec3 uFar;       // tint where its light runs out
uniform vec4 uFogColor;
uniform vec2 uFogRange;
uniform int uFogShape;

out vec4 fragColor;

// Camera-relative position, on the world's axes, of the surface at a screen point.
vec3 surface(vec2 uv) {
    vec4 v = uInvProj * vec4(vec3(uv, texture(uDepth, uv).r) * 2.0 - 1.0, 1.0);
    return transpose(mat3(uModelView)) * (v.xyz / v.w);
}

// Lava light level (0 to 1) at a camera-relative point; nothing where the column is not in yet.
float lava(vec3 p) {
    vec3 world = uCameraMod + p;
    if (texelFetch(uOwned, ivec2(floor(world.xz / 16.0)) & 15, 0).r < 0.5) return 0.0;
    return texture(uLavaVolume, world / uVolume).r;
}

void main() {
    float depth = texture(uDepth, vScreen).r;
    if (depth >= 1.0) discard;
    vec3 p = surface(vScreen);
    float dist = length(p);

    // The normal from the nearer neighbour on each axis, so edges do not smear it.
    vec3 n = vec3(0.0, 1.0, 0.0);
    if (dist < uRange.y) {
        vec2 texel = 1.0 / vec2(textureSize(uDepth, 0));
        vec3 dx = surface(vScreen + vec2(texel.x, 0.0)) - p;
        vec3 dx2 = p - surface(vScreen - vec2(texel.x, 0.0));
        vec3 dy = surface(vScreen + vec2(0.0, texel.y)) - p;
        vec3 dy2 = p - surface(vScreen - vec2(0.0, texel.y));
        vec3 c = cross(dot(dx, dx) < dot(dx2, dx2) ? dx : dx2, dot(dy, dy) < dot(dy2, dy2) ? dy : dy2);
        if (dot(c, c) > 1e-12) n = normalize(c);
        if (dot(n, p) > 0.0) n = -n;
    }

    // Lava itself shines on its own; the light is read half a block out from the surface.
    if (lava(p - n * 0.05) > 0.99) discard;
    float level = min(lava(p + n * 0.5) * 255.0 / 240.0, 1.0);
    if (level <= 0.0) discard;
    vec3 world = (uCameraMod + p + n * 0.5) / uVolume;
    float sky = uWarm.w > 0.5 ? texture(uSkyVolume, world).r : 0.0;
    float block = texture(uBlockVolume, world).r;

    // The game's own light here, and how much of it lava gives (15 beside it, one less a block).
    vec3 lit = texture(uLightmap, (vec2(block, sky) * 15.0 + 0.5) / 16.0).rgb;
    float fromLava = clamp((level * uWarm.z - (uWarm.z - 15.0)) / 15.0, 0.0, 1.0);
    float others = max(block - fromLava, 0.0);
    vec3 tint = mix(uFar, uNear, smoothstep(0.3, 1.0, level));

    float fogDistance = uFogShape == 0 ? dist : max(length(p.xz), abs(p.y));
    float fog = fogDistance <= uFogRange.x ? 0.0 : fogDistance >= uFogRange.y ? 1.0
              : smoothstep(uFogRange.x, uFogRange.y, fogDistance);
    float amount = uWarm.x * smoothstep(0.0, 0.35, level) * (1.0 - 0.5 * sky * uWarm.y)
                 * (1.0 - others) * (1.0 - smoothstep(uRange.x * 0.75, uRange.x, length(p.xz)))
                 * (1.0 - fog * uFogColor.a);

    // Where the game's light is dim the warm light also lifts the colour, not only tints it.
    vec3 scene = texture(uScene, vScreen).rgb;
    float dim = 1.0 - clamp(max(max(lit.r, lit.g), lit.b), 0.0, 1.0);
    vec3 albedo = scene / max(lit, vec3(0.05));
    fragColor = vec4(scene * mix(vec3(1.0), tint, amount) + albedo * tint * amount * dim * 0.4, 1.0);
}
