#version 150

// Patches of the neighbour block over the edge of this one. The scene already shows this face
// lit and fogged, so the patch is the scene pixel times neighbour texel over own texel (and the
// tint ratio), with the fog taken off first and put back after. Elsewhere the face is left as is.
uniform sampler2D uAtlas;
uniform sampler2D uNoise;   // red: smooth noise, 128 texels a tile, its finest cells 8 texels
uniform sampler2D uScene;
uniform vec2 uAtlasSize;
uniform vec4 uFogColor;
uniform vec2 uFogRange;
uniform int uFogShape;
uniform vec4 uBlend;        // width in blocks, reach, patch scale, scatter

in vec2 vSt;
in vec2 vPlane;
in vec3 vPos;
flat in uvec4 vFace;
out vec4 fragColor;

// The sprite's texel under a place on the face, its UV turned as the quad turns it.
vec3 texel(uint sprite, uint turn, vec2 st, vec2 gx, vec2 gy) {
    vec2 uv = (turn & 4u) != 0u ? st.yx : st;
    if ((turn & 1u) != 0u) uv.x = 1.0 - uv.x;
    if ((turn & 2u) != 0u) uv.y = 1.0 - uv.y;
    float edge = float(16u << ((sprite >> 28) & 7u));
    vec2 at = vec2(float(sprite & 16383u), float((sprite >> 14) & 16383u)) + uv * edge;
    return textureGrad(uAtlas, at / uAtlasSize, gx * edge / uAtlasSize, gy * edge / uAtlasSize).rgb;
}

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    // Derivatives are taken before any pixel leaves.
    vec2 gx = dFdx(vSt);
    vec2 gy = dFdy(vSt);
    float dist = length(vPos);
    float width = uBlend.x * (1.0 - smoothstep(uBlend.y * 0.7, uBlend.y, dist));
    float edge = float(16u << ((vFace.y >> 28) & 7u));
    // Whole texture pixels, so the patches keep the blocky look of the textures.
    vec2 cell = floor(vSt * edge);
    vec2 st = (cell + 0.5) / edge;
    vec2 plane = (floor(vPlane * edge) + 0.5) / edge;
    // The nearest edge that borders the neighbour, and which way it faces.
    uint mask = (vFace.x >> 23) & 15u;
    float near = 2.0;
    float side = 1.0;
    for (int i = 0; i < 4; i++) {
        if ((mask & (1u << uint(i))) == 0u) continue;
        float d = i == 0 ? st.x : i == 1 ? 1.0 - st.x : i == 2 ? st.y : 1.0 - st.y;
        if (d < near) { near = d; side = (i & 1) == 1 ? 1.0 : -1.0; }
    }
    // One noise field over both blocks, its sign turned by the side: where it pushes the edge
    // into this block, the neighbour on the other side is pushed back by as much.
    float patch = (texture(uNoise, plane * uBlend.z / 48.0).r * 2.0 - 1.0) * side;
    float reach = mix(patch, hash(plane * 16.0) * 2.0 - 1.0, uBlend.w * 0.6);
    if (near >= width * reach) discard;

    vec3 scene = texelFetch(uScene, ivec2(gl_FragCoord.xy), 0).rgb;
    float fogDist = uFogShape == 0 ? dist : max(length(vPos.xz), abs(vPos.y));
    float fog = smoothstep(uFogRange.x, uFogRange.y, fogDist) * uFogColor.a;
    if (fog > 0.98) discard;
    vec3 lit = (scene - uFogColor.rgb * fog) / (1.0 - fog);
    vec3 own = texel(vFace.y, (vFace.w >> 24) & 7u, st, gx, gy);
    vec3 other = texel(vFace.z, (vFace.w >> 27) & 7u, st, gx, gy);
    vec3 ratio = vec3(uvec3(vFace.w >> 16, vFace.w >> 8, vFace.w) & 255u) / 64.0;
    vec3 color = lit * min(other * ratio / max(own, vec3(0.03)), vec3(8.0));
    fragColor = vec4(mix(clamp(color, 0.0, 1.0), uFogColor.rgb, fog), 1.0);
}
