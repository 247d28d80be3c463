#version 150
// Connected grass sides. One instance per side of a grass block whose neighbour one step lower
// is the same grass (GrassColumnBuilder.emitSteps):
// x: local x | z << 4 | (y + 2048) << 8 | block light << 20 | sky light << 24 | side << 28
// (0 north, 1 south, 2 west, 3 east), y: grass tint rgb, z: packed sprite of the grass top.
// Each side is one quad of 4 strip vertices covering the block's face with the top texture.
in uvec3 aSide;

uniform mat4 uModelView;
uniform mat4 uProj;
uniform vec3 uCamFrac;
uniform ivec3 uColumnRel;
uniform ivec2 uColumnWorld;
uniform vec2 uAtlasSize;
uniform sampler2D uLightmap;
uniform sampler2D uCloudCover;
uniform vec4 uSkyShadow;
uniform vec4 uSkySun;
uniform vec4 uSkyCloud;
uniform vec4 uFogColor;
uniform vec2 uFogRange;
uniform int uFogShape;
uniform vec4 uPack;

out vec2 vTexel;
flat out vec4 vSprite;
out vec3 vColor;
out float vFog;
out float vDist;

// Cloud shadow, sun direction and warmth of SkyLighting, weighted by the sky light here.
vec3 skyLight(vec3 p, vec3 n, float sky) {
    float lit = sky / 15.0;
    vec3 sun = uSkySun.xyz;
    vec2 cloud = p.xz + sun.xz * (uSkyCloud.z - p.y) / max(sun.y, 0.2);
    float cover = textureLod(uCloudCover, (uSkyCloud.xy + cloud / 12.0) / 256.0, 0.0).a;
    float f = (1.0 - uSkyShadow.x * cover * lit) * (1.0 + uSkyShadow.y * lit * (max(dot(n, sun), 0.0) - 0.5) * 0.4);
    return f * mix(vec3(1.0), vec3(1.08, 1.0, 0.88), uSkyShadow.z * lit);
}

float fogOf(vec3 p) {
    float d = uFogShape == 0 ? length(p) : max(length(p.xz), abs(p.y));
    return clamp((d - uFogRange.x) / max(uFogRange.y - uFogRange.x, 0.001), 0.0, 1.0) * uFogColor.a;
}

void main() {
    uint a = aSide.x;
    ivec3 cell = ivec3(int(a & 15u), int((a >> 8) & 4095u) - 2048, int((a >> 4) & 15u));
    vec2 light = vec2(float((a >> 20) & 15u), float((a >> 24) & 15u));
    int side = int(a >> 28);
    vec2 corner = vec2(float(gl_VertexID & 1), float(gl_VertexID >> 1));
    // North and south faces run along x, west and east along z.
    float out1 = side == 0 || side == 2 ? 0.0 : 1.0;
    vec3 local = side < 2 ? vec3(corner.x, corner.y, out1) : vec3(out1, corner.y, corner.x);
    vec3 n = side < 2 ? vec3(0.0, 0.0, out1 * 2.0 - 1.0) : vec3(out1 * 2.0 - 1.0, 0.0, 0.0);
    vec3 p = vec3(uColumnRel + cell) - uCamFrac + local;

    uint s = aSide.z;
    float edge = float(16u << ((s >> 28) & 7u));
    vSprite = vec4(float(s & 16383u), float((s >> 14) & 16383u), edge,
        float((uColumnWorld.x + cell.x) * 7 + (uColumnWorld.y + cell.z) * 13 + cell.y * 5 + side & 65535));
    vTexel = vec2(corner.x, 1.0 - corner.y) * edge;
    vec3 tint = vec3(uvec3(aSide.y >> 16, aSide.y >> 8, aSide.y) & 255u) / 255.0;
    // Side faces lit as blocks are: north and south brighter than west and east.
    vColor = tint * (side < 2 ? 0.8 : 0.6) * textureLod(uLightmap, (light + 0.5) / 16.0, 0.0).rgb
        * skyLight(p, n, light.y);
    vFog = fogOf(p);
    vDist = length(p);
#ifdef VIVS_PACK
    vivs_packEmit(p, vec4(tint, 1.0), (vSprite.xy + vTexel) / uAtlasSize, ivec2(light * 16.0), n,
        (vSprite.xy + edge * 0.5) / uAtlasSize, uPack.x);
#else
    gl_Position = uProj * uModelView * vec4(p, 1.0);
#endif
}
