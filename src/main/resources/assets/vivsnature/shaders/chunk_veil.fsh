#version 150

// Where the scene shows a chunk the mod has not prepared, puts back the sky copied before the
// terrain was drawn, and pushes the depth to the far plane so later passes treat it as sky.
uniform sampler2D uDepth;
uniform sampler2D uSky;
uniform sampler2D uMask;   // one texel per chunk, x and z & 63; red 1 = veiled
uniform mat4 uInvProj;
uniform mat4 uModelView;
uniform vec3 uCameraMod;   // camera x and z mod 1024 (64 chunks), y as is

in vec2 vUv;
out vec4 fragColor;

void main() {
    float depth = texture(uDepth, vUv).r;
    if (depth >= 1.0) discard;
    vec4 view = uInvProj * vec4(vec3(vUv, depth) * 2.0 - 1.0, 1.0);
    vec3 world = uCameraMod + (inverse(uModelView) * vec4(view.xyz / view.w, 1.0)).xyz;
    ivec2 chunk = ivec2(floor(mod(world.xz, 1024.0) / 16.0)) & 63;
    if (texelFetch(uMask, chunk, 0).r < 0.5) discard;
    fragColor = texture(uSky, vUv);
    gl_FragDepth = 1.0;
}
