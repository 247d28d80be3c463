#version 150

// One water face per instance (GrassColumnBuilder.addWaterFace), drawn as four triangles around
// the face centre. aFace.x: x 0-3, z 4-7, y+2048 8-19, block light 20-23, sky light 24-27,
// direction 28-31 (0 top, 1 north, 2 south, 3 west, 4 east); y: tint, bank bits 24-31 on tops;
// z: corner heights, a byte each (top: nw sw se ne; side: its two corners).
in uvec3 aFace;

uniform mat4 uModelView;
uniform mat4 uProj;
uniform ivec3 uColumnRel;
uniform vec3 uCamFrac;
uniform vec4 uCameraMod;
uniform vec4 uSwell;
uniform vec4 uFoam;
uniform sampler2D uFlow;

out vec3 vPos;
out vec3 vWorld;
out vec2 vLocal;
out vec3 vNormal;
flat out vec3 vTint;
flat out vec2 vLight;
flat out int vDir;
flat out uint vBanks;

const float TAU = 6.2831853;

float corner(int i) {
    return float((aFace.z >> uint(8 * i)) & 255u) / 255.0;
}

void main() {
    uint p = aFace.x;
    int dir = int(p >> 28u);
    ivec3 block = ivec3(int(p & 15u), int((p >> 8u) & 4095u) - 2048, int((p >> 4u) & 15u));
    vec3 q[4];
    vec3 normal;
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
    }
    int tri = gl_VertexID / 3;
    int k = gl_VertexID - tri * 3;
    vec3 a = q[tri];
    vec3 b = q[(tri + 1) & 3];
    vec3 c = (q[0] + q[1] + q[2] + q[3]) * 0.25;
    vec3 local = k == 0 ? a : k == 1 ? b : c;
    if (dir == 0) {
        normal = normalize(cross(b - a, c - a));
        normal *= sign(normal.y + 1e-4);
    } else {
        normal = dir == 1 ? vec3(0.0, 0.0, -1.0) : dir == 2 ? vec3(0.0, 0.0, 1.0)
               : dir == 3 ? vec3(-1.0, 0.0, 0.0) : vec3(1.0, 0.0, 0.0);
    }

    vec3 pos = vec3(uColumnRel + block) + local - uCamFrac;
    vec3 world = uCameraMod.xyz + pos;

    // The swell lifts still open water only, fading to nothing at the shore so no gap opens
    // there; side faces follow with their top edge. Wave numbers are whole turns per 512
    // blocks, so the wrap of uCameraMod shows no seam.
    vec4 flow = textureLod(uFlow, world.xz / 512.0, 0.0);
    float still = 1.0 - clamp(length(flow.rg * 255.0 - 128.0) / 90.0, 0.0, 1.0);
    float lift = dir == 0 ? 1.0 : local.y / max(max(q[2].y, q[3].y), 0.001);
    float swell = sin(dot(world.xz, vec2(37.0, 21.0) * TAU / 512.0) + uFoam.y) * 0.6
                + sin(dot(world.xz, vec2(-17.0, 33.0) * TAU / 512.0) + 2.0 * uFoam.y) * 0.4;
    pos.y += uSwell.x * swell * flow.b * still * lift;
    world.y = uCameraMod.y + pos.y;

    gl_Position = uProj * uModelView * vec4(pos, 1.0);
    vPos = pos;
    vWorld = world;
    vLocal = dir == 0 ? local.xz : vec2(dir <= 2 ? local.x : local.z, local.y);
    vNormal = normal;
    uint tint = aFace.y;
    vTint = vec3(float((tint >> 16u) & 255u), float((tint >> 8u) & 255u), float(tint & 255u)) / 255.0;
    vLight = vec2(float((p >> 20u) & 15u), float((p >> 24u) & 15u)) / 15.0;
    vDir = dir;
    vBanks = dir == 0 ? tint >> 24u : 0u;
}
