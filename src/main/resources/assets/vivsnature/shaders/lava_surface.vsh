#version 150

// One lava face per instance, laid out as the water faces (GrassColumnBuilder.addWaterFace); a
// top face carries its flow code (0 still, else the angle), shore distance and bank bits in
// aFace.y. Four triangles around the face centre let each corner read the styled tile at its
// own bent place (uLava.x blocks), so the tiles never line up. Under a shader pack the vertex is
// handed to the pack's program, which samples the styled tile as its texture.
in uvec3 aFace;

uniform mat4 uModelView;
uniform mat4 uProj;
uniform ivec3 uColumnRel;
uniform ivec2 uColumnWorld;
uniform vec3 uCamFrac;
uniform vec4 uLava;   // bend in blocks
uniform vec4 uLayout; // tile texels, guard band texels, texture width and height
uniform vec4 uPack;   // the pack's block id for lava

out vec3 vPos;
out vec2 vUv;
out vec2 vLocal;
out vec2 vNoise;
flat out float vShore;
flat out uint vBanks;
flat out float vSky;

const float TILE_BLOCKS = 8.0;

float corner(int i) {
    return float((aFace.z >> uint(8 * i)) & 255u) / 255.0;
}

vec2 bend(ivec2 twice) {
    // Kept positive before the unsigned hash.
    uvec2 h = uvec2(twice + 1073741824) * uvec2(1664525u, 1013904223u);
    h.x ^= h.y * 747796405u;
    h.y ^= h.x * 2891336453u;
    h ^= h >> 16u;
    return (vec2(h & 65535u) / 32767.5 - 1.0) * uLava.x;
}

// Styled tile coordinates of a point given in flow-aligned blocks, the tile chosen by the
// face centre so every corner of the face stays within the guard band.
vec2 styled(vec2 at, vec2 centre, float square) {
    vec2 tile = (at - floor(centre / TILE_BLOCKS) * TILE_BLOCKS) / TILE_BLOCKS;
    return (vec2(square * uLayout.w, 0.0) + uLayout.y + tile * uLayout.x) / uLayout.zw;
}

void main() {
    uint p = aFace.x;
    int dir = int(p >> 28u);
    ivec3 block = ivec3(int(p & 15u), int((p >> 8u) & 4095u) - 2048, int((p >> 4u) & 15u));
    vec3 q[4];
    vec3 normal = vec3(0.0, 1.0, 0.0);
    if (dir == 0) {
        q[0] = vec3(0.0, corner(0), 0.0);
        q[1] = vec3(0.0, corner(1), 1.0);
        q[2] = vec3(1.0, corner(2), 1.0);
        q[3] = vec3(1.0, corner(3), 0.0);
    } else {
        vec2 e0 = dir == 2 ? vec2(0.0, 1.0) : dir == 4 ? vec2(1.0, 0.0) : vec2(0.0);
        vec2 e1 = dir == 1 ? vec2(1.0, 0.0) : dir == 3 ? vec2(0.0, 1.0) : vec2(1.0);
        q[0] = vec3(e0.x, 0.0, e0.y);
        q[1] = vec3(e1.x, 0.0, e1.y);
        q[2] = vec3(e1.x, corner(1), e1.y);
        q[3] = vec3(e0.x, corner(0), e0.y);
        normal = dir == 1 ? vec3(0.0, 0.0, -1.0) : dir == 2 ? vec3(0.0, 0.0, 1.0)
               : dir == 3 ? vec3(-1.0, 0.0, 0.0) : vec3(1.0, 0.0, 0.0);
    }
    int tri = gl_VertexID / 3;
    int k = gl_VertexID - tri * 3;
    vec3 c = (q[0] + q[1] + q[2] + q[3]) * 0.25;
    vec3 local = k == 0 ? q[tri] : k == 1 ? q[(tri + 1) & 3] : c;
    vec3 pos = vec3(uColumnRel + block) + local - uCamFrac;

    // World corners are shared by the faces around them, so they bend alike.
    ivec2 cell = uColumnWorld + block.xz;
    vec2 at;
    vec2 centre;
    float square;
    uint code = aFace.y & 255u;
    if (dir == 0) {
        at = vec2(cell) + local.xz + bend(cell * 2 + ivec2(local.xz * 2.0));
        centre = vec2(cell) + 0.5;
        // Flowing lava reads the flowing square, turned so it runs with the flow.
        square = code == 0u ? 0.0 : 1.0;
        if (code != 0u) {
            float angle = (float(code - 1u) / 254.0 - 0.5) * 6.2831853;
            vec2 along = vec2(cos(angle), sin(angle));
            mat2 turn = mat2(along.y, along.x, -along.x, along.y);
            at = turn * at;
            centre = turn * centre;
        }
    } else {
        float run = dir <= 2 ? float(cell.x) + local.x : float(cell.y) + local.z;
        at = vec2(run, -float(block.y) - local.y);
        centre = vec2(dir <= 2 ? float(cell.x) + 0.5 : float(cell.y) + 0.5, -float(block.y) - 0.5);
        square = 1.0;
    }
    vUv = styled(at, centre, square);
    vPos = pos;
    vLocal = local.xz;
    vNoise = vec2(cell & 31) + local.xz;
    vShore = dir == 0 ? float((aFace.y >> 8u) & 255u) : 1.0;
    vBanks = dir == 0 ? (aFace.y >> 16u) & 255u : 0u;
    vSky = float((p >> 24u) & 15u) / 15.0;
#ifdef VIVS_PACK
    vivs_packEmit(pos, vec4(1.0), vUv, ivec2(240, int(vSky * 240.0)), normal,
                  styled(centre, centre, square), uPack.x);
#else
    gl_Position = uProj * uModelView * vec4(pos, 1.0);
#endif
}
