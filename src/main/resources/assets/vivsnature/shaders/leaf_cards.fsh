#version 150
// Leaf cards: the leaf texture on a card with a ragged round edge cut from the noise texture.
in vec2 vAtlas;
in vec4 vCard;
in vec3 vColor;
in float vFog;

uniform sampler2D uAtlas;
uniform sampler2D uNoise;
uniform vec4 uFogColor;

#ifndef VIVS_PACK
out vec4 fragColor;
#endif

void main() {
    vec4 leaf = texture(uAtlas, vAtlas);
    float ragged = length(vCard.xy * 2.0 - 1.0) + (texture(uNoise, vCard.zw + vCard.xy * 0.3).r - 0.5) * 0.7;
    if (leaf.a < 0.5 || ragged > 0.95) discard;
#ifdef VIVS_PACK
    vivs_pack_main();
#else
    fragColor = vec4(mix(leaf.rgb * vColor, uFogColor.rgb, vFog), 1.0);
#endif
}
