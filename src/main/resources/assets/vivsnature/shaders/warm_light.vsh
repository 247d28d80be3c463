#version 150

// One triangle over the screen; no vertex data.
out vec2 vScreen;

void main() {
    vScreen = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    gl_Position = vec4(vScreen * 2.0 - 1.0, 0.0, 1.0);
}
