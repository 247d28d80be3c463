#version 150

// One rim per instance (BlendBuilder.spill): a layer block spilling over its edge into the open
// cell beside it. x: cell x 0-3, z 4-7, y+2048 8-19, block light 20-23, sky light 24-27, side
// 28-29 (from the layer: 0 east, 1 west, 2 south, 3 north); y: the layer's sprite; z: height in
// sixteenths 0-4, light at the low end (north or west) 5-16 and at the high end 17-28, each
// block light 0-3, sky light 4-7, shade 8-11.
// 26 quads of 6 vertices: the cap, 8 walls facing out (one for each depth in pixels) and 17 walls
// across (one between each two of the 16 pixel columns along the edge). The fragment shader keeps
// the parts that outline the ragged rim.
in uvec3 aRim;

uniform mat4 uModelView;
uniform mat4 uProj;
uniform vec3 uCamFrac;
uniform ivec3 uColumnRel;
uniform ivec2 uColumnWorld;
uniform float uReach;   // whole texture pixels
uniform float uFade;    // distance at which rims are gone

out vec3 vRim;          // along the edge 0-1, out from it in pixels, height 0-1 of the block
out vec3 vPos;
flat out int vQuad;
flat out float vReach;
flat out vec2 vOrigin;  // world x and z (& 1023) where the edge starts, and which way it runs
flat out vec2 vAlong;
flat out vec2 vOut;
flat out vec2 vHeight;  // rim height in blocks, face shade
flat out uvec3 vData;

void main() {
    uint a = aRim.x;
    ivec3 cell = ivec3(int(a & 15u), int((a >> 8) & 4095u) - 2048, int((a >> 4) & 15u));
    int side = int((a >> 28) & 3u);
    vec3 outward = side == 0 ? vec3(1, 0, 0) : side == 1 ? vec3(-1, 0, 0) : side == 2 ? vec3(0, 0, 1) : vec3(0, 0, -1);
    vec3 along = side < 2 ? vec3(0, 0, 1) : vec3(1, 0, 0);
    vec3 start = side == 1 ? vec3(1, 0, 0) : side == 3 ? vec3(0, 0, 1) : vec3(0);
    float height = float(aRim.z & 31u) / 16.0;

    vec3 base = vec3(uColumnRel + cell) - uCamFrac;
    // Rims draw back with distance, a pixel at a time, and are gone at uFade.
    float reach = floor(uReach * (1.0 - smoothstep(uFade * 0.5, uFade, length(base + 0.5))) + 0.5);

    int quad = gl_VertexID / 6;
    int k = gl_VertexID - quad * 6;
    vec2 c = vec2(k == 1 || k == 4 || k == 5 ? 1.0 : 0.0, k == 2 || k == 3 || k == 5 ? 1.0 : 0.0);
    vec3 rim;   // along, out (pixels), up
    float shade;
    if (quad == 0) {
        rim = vec3(c.x, c.y * reach, height);
        shade = 1.0;
    } else if (quad <= 8) {
        rim = vec3(c.x, float(quad), c.y * height);
        shade = side < 2 ? 0.6 : 0.8;
        if (float(quad) > reach) rim = vec3(0.0);
    } else {
        rim = vec3(float(quad - 9) / 16.0, c.x * reach, c.y * height);
        shade = side < 2 ? 0.8 : 0.6;
    }
    vec3 local = start + along * rim.x + outward * rim.y / 16.0 + vec3(0.0, rim.z, 0.0);
    vPos = base + local;
    vRim = rim;
    vQuad = quad;
    vReach = reach;
    ivec2 world = (uColumnWorld & 1023) + cell.xz;
    vOrigin = vec2(world) + start.xz;
    vAlong = along.xz;
    vOut = outward.xz;
    vHeight = vec2(height, shade);
    vData = aRim;
    // Nothing at all when the rim has drawn back entirely.
    gl_Position = reach < 1.0 ? vec4(0.0, 0.0, 2.0, 1.0) : uProj * uModelView * vec4(vPos, 1.0);
}
