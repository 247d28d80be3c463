#version 150

// The rim's outline: each of the 16 pixel columns along the edge reaches out a number of whole
// pixels taken from the noise at its place, so the rim is ragged and the same seen from either
// cell. Textured with the layer's sprite at the world position, lit from the light at its ends.
uniform sampler2D uAtlas;
uniform sampler2D uNoise;     // red: smooth noise, 4 texels a block, 32 blocks a tile
uniform sampler2D uLightmap;
uniform vec4 uFogColor;
uniform vec2 uFogRange;
uniform int uFogShape;

in vec3 vRim;
in vec3 vPos;
flat in int vQuad;
flat in float vReach;
flat in vec2 vOrigin;
flat in vec2 vAlong;
flat in vec2 vOut;
flat in vec2 vHeight;
flat in uvec3 vData;
out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

// How many pixels out the column reaches; columns off this edge reach nothing.
float depthAt(float column) {
    if (column < 0.0 || column > 15.0) return 0.0;
    vec2 p = vOrigin + vAlong * (column + 0.5) / 16.0;
    float n = mix(texture(uNoise, p / 32.0).r, hash(p * 16.0), 0.35);
    return min(vReach, floor((vReach + 1.0) * n));
}

vec3 light(uint value) {
    vec2 level = vec2(float(value & 15u), float((value >> 4) & 15u));
    return texture(uLightmap, (level + 0.5) / 16.0).rgb * float((value >> 8) & 15u) / 15.0;
}

void main() {
    float out1 = vRim.y;
    if (vQuad == 0) {
        if (out1 >= depthAt(floor(vRim.x * 16.0))) discard;
    } else if (vQuad <= 8) {
        if (depthAt(floor(vRim.x * 16.0)) != float(vQuad)) discard;
    } else {
        float column = float(vQuad - 9);
        float a = depthAt(column - 1.0);
        float b = depthAt(column);
        if (out1 < min(a, b) || out1 >= max(a, b)) discard;
    }

    vec2 world = vOrigin + vAlong * vRim.x + vOut * out1 / 16.0;
    vec2 uv = vQuad == 0 ? world : vec2(vQuad <= 8 ? dot(world, vAlong) : dot(world, vOut), 1.0 - vRim.z);
    uint sprite = vData.y;
    int edge = 16 << int((sprite >> 28) & 7u);
    ivec2 texel = ivec2(int(sprite & 16383u), int((sprite >> 14) & 16383u))
            + (ivec2(floor(fract(uv) * float(edge))) & (edge - 1));
    vec4 color = texelFetch(uAtlas, texel, 0);

    // Light along the edge from its two ends; an end walled in on all sides has none, and the
    // cell's own light stands in.
    uint low = (vData.z >> 5) & 4095u;
    uint high = (vData.z >> 17) & 4095u;
    uint own = ((vData.x >> 20) & 255u) | (15u << 8);
    vec3 lit = mix(light(low == 0u ? own : low), light(high == 0u ? own : high), vRim.x) * vHeight.y;

    float dist = length(vPos);
    float fogDist = uFogShape == 0 ? dist : max(length(vPos.xz), abs(vPos.y));
    float fog = smoothstep(uFogRange.x, uFogRange.y, fogDist) * uFogColor.a;
    fragColor = vec4(mix(color.rgb * lit, uFogColor.rgb, fog), 1.0);
}
