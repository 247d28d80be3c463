#version 150
// Motes of light adrift in a 48-block box that repeats around the camera (EndVoid): one
// camera-facing quad per instance, rising slowly and swaying, fading towards the box's edge.

uniform mat4 uModelView;
uniform mat4 uProj;
uniform vec3 uCamera;  // camera position wrapped into the box
uniform vec4 uMotes;   // seconds, size, glow, brightness

out vec2 vCorner;
out float vLight;

float rnd(int k) {
    uint h = uint(gl_InstanceID) * 747796405u + uint(k) * 2891336453u;
    h ^= h >> 16; h *= 0x7feb352du; h ^= h >> 15; h *= 0x846ca68bu; h ^= h >> 16;
    return float(h) / 4294967295.0;
}

void main() {
    vec2 corner = vec2(gl_VertexID & 1, gl_VertexID >> 1) * 2.0 - 1.0;
    float t = uMotes.x;
    vec3 home = vec3(rnd(0), rnd(1), rnd(2)) * 48.0;
    vec3 drift = vec3(sin(t * 0.13 + rnd(3) * 40.0) * 1.5, t * (0.2 + 0.4 * rnd(4)),
        cos(t * 0.11 + rnd(5) * 40.0) * 1.5);
    vec3 rel = mod(home + drift - uCamera + 24.0, 48.0) - 24.0;
    vLight = (1.0 - smoothstep(14.0, 23.0, length(rel))) * (0.65 + 0.35 * sin(t * (0.8 + 2.0 * rnd(6)) + rnd(7) * 50.0));
    vec4 view = uModelView * vec4(rel, 1.0);
    // the quad holds the core and its halo
    view.xy += corner * 0.06 * uMotes.y * (1.0 + 2.5 * uMotes.z);
    gl_Position = uProj * view;
    vCorner = corner;
}
