#version 150
// Grass sides: the grass top's pixels over the face, with some left out (sideDirt) so the dirt
// shows through, more of them low down; the holes close with distance, where they would flicker.
in vec2 vTexel;
flat in vec4 vSprite;
in vec3 vColor;
in float vFog;
in float vDist;

uniform sampler2D uAtlas;
uniform vec2 uAtlasSize;
uniform vec4 uSide;
uniform vec4 uFogColor;

#ifndef VIVS_PACK
out vec4 fragColor;
#endif

uint hash(uint x) {
    x ^= x >> 16; x *= 0x7feb352du; x ^= x >> 15; x *= 0x846ca68bu; x ^= x >> 16;
    return x;
}

void main() {
    vec2 px = min(floor(vTexel), vSprite.z - 1.0);
    float share = uSide.x * (1.0 - smoothstep(uSide.y, uSide.z, vDist));
    float roll = float(hash(uint(px.x + px.y * vSprite.z) ^ hash(uint(vSprite.w))) >> 8) / 16777216.0;
    if (vDist > uSide.w || roll < share * 2.0 * (px.y + 0.5) / vSprite.z) discard;
    vec4 top = textureGrad(uAtlas, (vSprite.xy + px + 0.5) / uAtlasSize, dFdx(vTexel) / uAtlasSize, dFdy(vTexel) / uAtlasSize);
#ifdef VIVS_PACK
    vivs_pack_main();
#else
    fragColor = vec4(mix(top.rgb * vColor, uFogColor.rgb, vFog), 1.0);
#endif
}
