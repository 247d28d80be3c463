#version 150
// The End's void: a violet mist, densest at the void level and down to a third every
// uVoid.y blocks above it, integrated along the view ray to the scene depth; violet stars on
// the open sky. Blended by alpha over the frame.

uniform sampler2D uDepth;
uniform mat4 uInvProj;
uniform vec4 uVoid;  // camera height over the void level, thinning height, glow, brightness
uniform vec4 uSky;   // stars, seconds, render distance in blocks

in vec2 vUv;
in vec3 vRay;

out vec4 fragColor;

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(127.1, 311.7, 74.7))) * 43758.5453);
}

void main() {
    float depth = texture(uDepth, vUv).r;
    bool sky = depth >= 1.0;
    vec4 view = uInvProj * vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    float reach = sky ? uSky.z : min(length(view.xyz / view.w), uSky.z);
    vec3 dir = normalize(vRay);

    float thin = log(3.0) / uVoid.y;
    // a per-pixel start offset turns banding into fine grain
    float jitter = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453);
    float mist = 0.0;
    for (int i = 0; i < 16; i++) {
        float y = uVoid.x + dir.y * (float(i) + jitter) * reach / 16.0;
        mist += exp(-thin * max(y, 0.0)) * reach / 16.0;
    }
    float glow = 1.0 - exp(-mist * uVoid.z * 0.015);
    float low = exp(-thin * max(uVoid.x + dir.y * reach, 0.0));
    vec3 color = mix(vec3(0.36, 0.2, 0.6), vec3(0.7, 0.45, 0.95), low) * uVoid.w;

    float star = 0.0;
    if (sky && uSky.x > 0.0) {
        vec3 g = dir * 160.0;
        vec3 cell = floor(g);
        float pick = hash(cell);
        if (pick < 0.015 * uSky.x) {
            vec3 spot = vec3(hash(cell + 1.3), hash(cell + 2.7), hash(cell + 4.1)) * 0.6 + 0.2;
            float twinkle = 0.65 + 0.35 * sin(uSky.y * (1.0 + pick * 90.0) + pick * 400.0);
            star = smoothstep(0.18, 0.0, length(g - cell - spot)) * twinkle;
        }
    }
    float alpha = clamp(glow + star * (1.0 - glow), 0.0, 1.0);
    vec3 starColor = vec3(0.85, 0.7, 1.0) * uVoid.w * 1.25;
    vec3 mixed = (color * glow + starColor * star * (1.0 - glow)) / max(alpha, 1e-4);
    fragColor = vec4(mixed, alpha);
}
