#version 150
// Marches the view ray up to the scene depth through the tiling noise cube and glows in the
// fog colour where the smoke is; blended as a screen over the frame.

uniform sampler2D uDepth;
uniform sampler3D uNoise;
uniform mat4 uInvProj;
uniform vec3 uCameraNoise;  // the camera's place in the cube, in periods
uniform vec3 uWind;         // drift through the cube, in periods
uniform vec3 uColor;        // fog colour
uniform vec4 uHaze;         // strength, reach in blocks, steps, brightness
uniform vec4 uLayer;        // densest height relative to the camera, height over which it thins

in vec2 vUv;
in vec3 vRay;

out vec4 fragColor;

void main() {
    float depth = texture(uDepth, vUv).r;
    vec4 view = uInvProj * vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    float reach = depth >= 1.0 ? uHaze.y : min(length(view.xyz / view.w), uHaze.y);
    vec3 dir = normalize(vRay);
    int steps = int(uHaze.z);
    float stepLength = reach / float(steps);
    // a per-pixel start offset turns banding into fine grain
    float jitter = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453);
    float smoke = 0.0;
    for (int i = 0; i < 48; i++) {
        if (i >= steps) break;
        vec3 p = dir * (float(i) + jitter) * stepLength;
        // cells 60 blocks long on x and z, 20 thick along y slanted with x (32 texels a period)
        vec3 cell = uCameraNoise + uWind + vec3(p.x / 1920.0, (p.y + p.x * 0.33) / 640.0, p.z / 1920.0);
        float n = texture(uNoise, cell).r * 0.65 + texture(uNoise, cell * vec3(3.0, 5.0, 3.0) + 0.37).r * 0.35;
        float above = p.y - uLayer.x;
        float layer = above < 0.0 ? exp(above * 0.25) : max(0.0, 1.0 - above / uLayer.y);
        smoke += smoothstep(0.38, 0.72, n) * layer * stepLength;
    }
    float haze = 1.0 - exp(-smoke * uHaze.x * 0.03);
    fragColor = vec4(uColor * uHaze.w * haze, 1.0);
}
