#version 150

// The lava surface: the styled tile, turning into a smooth glow with distance, white-yellow in
// the open, orange, then red along the shore. Under a shader pack the pack's own fragment shader
// draws it.
in vec3 vPos;
in vec2 vUv;
in vec2 vLocal;
in vec2 vNoise;
flat in float vShore;
flat in uint vBanks;
flat in float vSky;

uniform sampler2D uStyled;
uniform sampler2D uLightmap;
uniform sampler2D uNoise;
uniform vec4 uGlow;     // amount, distance it starts, distance it is complete
uniform vec4 uFogColor;
uniform vec2 uFogRange;
uniform int uFogShape;

#ifdef VIVS_PACK
void main() {
    vivs_pack_main();
}
#else
out vec4 fragColor;

// Blocks to the nearest bank: the solid neighbours' edges and corners within this block, or the
// face's shore distance.
float shoreDistance() {
    float d = vShore;
    vec2 l = vLocal;
    if ((vBanks & 1u) != 0u) d = min(d, l.y);
    if ((vBanks & 2u) != 0u) d = min(d, 1.0 - l.y);
    if ((vBanks & 4u) != 0u) d = min(d, l.x);
    if ((vBanks & 8u) != 0u) d = min(d, 1.0 - l.x);
    if ((vBanks & 16u) != 0u) d = min(d, length(l));
    if ((vBanks & 32u) != 0u) d = min(d, length(l - vec2(1.0, 0.0)));
    if ((vBanks & 64u) != 0u) d = min(d, length(l - vec2(0.0, 1.0)));
    if ((vBanks & 128u) != 0u) d = min(d, length(l - vec2(1.0)));
    return d;
}

void main() {
    vec3 color = texture(uStyled, vUv).rgb;
    float dist = length(vPos);
    float glow = uGlow.x * smoothstep(uGlow.y, uGlow.z, dist);
    if (glow > 0.0) {
        float shore = shoreDistance() + (texture(uNoise, vNoise / 32.0).r - 0.5) * 0.6;
        vec3 hot = shore < 1.0 ? mix(vec3(0.75, 0.16, 0.04), vec3(1.0, 0.48, 0.08), clamp(shore, 0.0, 1.0))
                 : mix(vec3(1.0, 0.48, 0.08), vec3(1.0, 0.9, 0.55), clamp((shore - 1.0) / 3.0, 0.0, 1.0));
        color = mix(color, hot, glow);
    }
    // Lava shines at block light 15 whatever lies around it.
    color *= texture(uLightmap, vec2(15.5, vSky * 15.0 + 0.5) / 16.0).rgb;
    float fogDistance = uFogShape == 0 ? dist : max(length(vPos.xz), abs(vPos.y));
    float fog = fogDistance <= uFogRange.x ? 0.0 : fogDistance >= uFogRange.y ? 1.0
              : smoothstep(uFogRange.x, uFogRange.y, fogDistance);
    fragColor = vec4(mix(color, uFogColor.rgb, fog * uFogColor.a), 1.0);
}
#endif
