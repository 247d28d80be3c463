#version 150

// One blend face per instance (BlendBuilder.scan), a strip of 4 vertices over the block's face.
// x: x 0-3, z 4-7, y+2048 8-19, face 20-22 (down up north south west east), edge mask 23-26
// (bit 0 minus s, 1 plus s, 2 minus t, 3 plus t; s/t: x/z on up and down, x/y on north and
// south, z/y on west and east); y: own sprite; z: neighbour sprite; w: neighbour tint over own
// tint in 64ths (blue 0-7, green 8-15, red 16-23), own UV turn 24-26, neighbour turn 27-29.
in uvec4 aFace;

uniform mat4 uModelView;
uniform mat4 uProj;
uniform vec3 uCamFrac;
uniform ivec3 uColumnRel;
uniform ivec2 uColumnWorld;

out vec2 vSt;       // place on the face, 0 to 1 along s and t
out vec2 vPlane;    // the same in world blocks (x and z & 1023), for the patch pattern
out vec3 vPos;      // camera-relative
flat out uvec4 vFace;

void main() {
    uint a = aFace.x;
    ivec3 cell = ivec3(int(a & 15u), int((a >> 8) & 4095u) - 2048, int((a >> 4) & 15u));
    int face = int((a >> 20) & 7u);
    vec2 st = vec2(float(gl_VertexID & 1), float(gl_VertexID >> 1));
    // The face lies on the block's far side along its normal for up, south and east.
    float n = float(face & 1);
    vec3 local = face < 2 ? vec3(st.x, n, st.y) : face < 4 ? vec3(st.x, st.y, n) : vec3(n, st.y, st.x);
    vPos = vec3(uColumnRel + cell) - uCamFrac + local;
    vec3 world = vec3((ivec3(uColumnWorld.x, 0, uColumnWorld.y) & ivec3(1023, 0, 1023)) + cell) + local;
    vPlane = face < 2 ? world.xz : face < 4 ? world.xy : world.zy;
    vSt = st;
    vFace = aFace;
    gl_Position = uProj * uModelView * vec4(vPos, 1.0);
}
