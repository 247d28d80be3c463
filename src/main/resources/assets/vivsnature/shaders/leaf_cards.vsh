#version 150
// Bushy leaf cards. One instance per leaf block open to the air (GrassColumnBuilder.emitLeaf):
// x: local x | z << 4 | (y + 2048) << 8 | block light << 20 | sky light << 24,
// y: foliage tint rgb | open-face mask << 24 (bits -x, +x, -y, +y, -z, +z), z: packed sprite.
// Each card is a quad of 6 strip vertices, the first and last repeated to join the cards.
in uvec3 aLeaf;

uniform mat4 uModelView;
uniform mat4 uProj;
uniform vec3 uCamFrac;
uniform ivec3 uColumnRel;
uniform ivec2 uColumnWorld;
uniform vec2 uAtlasSize;
uniform sampler2D uLightmap;
uniform sampler2D uCloudCover;
uniform vec4 uWind;
uniform vec4 uSkyShadow;
uniform vec4 uSkySun;
uniform vec4 uSkyCloud;
uniform vec4 uFogColor;
uniform vec2 uFogRange;
uniform int uFogShape;
uniform vec4 uPack;
uniform vec3 uDensity;
uniform vec4 uCard;

out vec2 vAtlas;
out vec4 vCard;
out vec3 vColor;
out float vFog;

uint hash(uint x) {
    x ^= x >> 16; x *= 0x7feb352du; x ^= x >> 15; x *= 0x846ca68bu; x ^= x >> 16;
    return x;
}

float rnd(inout uint seed) {
    seed = hash(seed);
    return float(seed >> 8) / 16777216.0;
}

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
    uint a = aLeaf.x;
    ivec3 cell = ivec3(int(a & 15u), int((a >> 8) & 4095u) - 2048, int((a >> 4) & 15u));
    vec2 light = vec2(float((a >> 20) & 15u), float((a >> 24) & 15u));
    uint mask = (aLeaf.y >> 24) & 63u;
    ivec2 world = uColumnWorld + cell.xz;
    vec3 center = vec3(uColumnRel + cell) - uCamFrac + 0.5;

    int card = gl_VertexID / 6;
    int j = clamp(gl_VertexID - card * 6 - 1, 0, 3);
    vec2 corner = vec2(float(j & 1), float(j >> 1));
    uint seed = hash(uint(world.x) ^ hash(uint(world.y) ^ hash(uint(cell.y) ^ hash(uint(card)))));

    // The cards are shared out over the open faces, starting at a face picked per block.
    int open = 0;
    for (int f = 0; f < 6; f++) open += int((mask >> f) & 1u);
    int wanted = (card + int(hash(uint(world.x * 31 + world.y) ^ uint(cell.y)) % 6u)) % max(open, 1);
    int face = 0;
    for (int f = 5; f >= 0; f--) {
        if (((mask >> f) & 1u) != 0u) {
            open--;
            if (open == wanted) face = f;
        }
    }
    int axis = face / 2;
    vec3 n = vec3(0.0);
    n[axis] = (face & 1) == 0 ? -1.0 : 1.0;
    vec3 u = axis == 0 ? vec3(0.0, 0.0, 1.0) : vec3(1.0, 0.0, 0.0);
    vec3 v = axis == 1 ? vec3(0.0, 0.0, 1.0) : vec3(0.0, 1.0, 0.0);
    // Turned in the face's plane and leaning away from it by up to cardTilt.
    float turn = rnd(seed) * 6.2832;
    vec3 du = normalize(u * cos(turn) + v * sin(turn) + n * uCard.w * (rnd(seed) * 2.0 - 1.0));
    vec3 dv = normalize(-u * sin(turn) + v * cos(turn) + n * uCard.w * (rnd(seed) * 2.0 - 1.0));

    // Shrinks back into the block with distance, as LeafCurve counts the cards.
    float d = length(center);
    float fade = uDensity.z > uDensity.y ? 1.0 - smoothstep(uDensity.y, uDensity.z, d) : 1.0;
    float scale = d >= uDensity.z ? 0.0 : clamp((uDensity.x + 1.0) * fade - float(card), 0.0, 1.0);
    float size = uCard.x * (0.75 + 0.35 * rnd(seed)) * scale;
    vec3 mid = center + (n * (0.45 + uCard.y * rnd(seed)) + (u * (rnd(seed) - 0.5) + v * (rnd(seed) - 0.5)) * 0.5) * scale;
    mid += vec3(uWind.x, 0.0, uWind.y) * sin(uWind.w * 1.7 + rnd(seed) * 6.2832) * 0.06 * uCard.z * uWind.z;
    vec3 p = mid + (du * (corner.x - 0.5) + dv * (corner.y - 0.5)) * size;

    uint s = aLeaf.z;
    vec2 sprite = vec2(float(s & 16383u), float((s >> 14) & 16383u));
    float edge = float(16u << ((s >> 28) & 7u));
    vAtlas = (sprite + (corner * (edge - 0.02) + 0.01)) / uAtlasSize;
    vCard = vec4(corner, rnd(seed), rnd(seed));
    vec3 tint = vec3(uvec3(aLeaf.y >> 16, aLeaf.y >> 8, aLeaf.y) & 255u) / 255.0;
    // Faces lit as blocks are: the top brightest, the bottom darkest.
    float faceShade = axis == 1 ? (n.y > 0.0 ? 1.0 : 0.55) : (axis == 0 ? 0.7 : 0.85);
    vColor = tint * faceShade * textureLod(uLightmap, (light + 0.5) / 16.0, 0.0).rgb * skyLight(p, n, light.y);
    vFog = fogOf(p);
#ifdef VIVS_PACK
    vivs_packEmit(p, vec4(tint, 1.0), vAtlas, ivec2(light * 16.0), n, (sprite + edge * 0.5) / uAtlasSize, uPack.x);
#else
    gl_Position = uProj * uModelView * vec4(p, 1.0);
#endif
}
