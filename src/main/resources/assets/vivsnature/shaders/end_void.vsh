#version 150
// One triangle over the whole screen (EndVoid binds no vertex data). vRay is the view ray
// turned into world axes, relative to the camera.

uniform mat4 uModelView;
uniform mat4 uInvProj;

out vec2 vUv;
out vec3 vRay;

void main() {
    vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    vec4 far = uInvProj * vec4(uv * 2.0 - 1.0, 1.0, 1.0);
    vRay = (inverse(uModelView) * vec4(far.xyz / far.w, 0.0)).xyz;
    vUv = uv;
    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
}
