#version 150

// Pulls each terrain pixel towards the average of the like-coloured surface around it: samples
// over a radius in blocks count by how near their colour is (within the tolerance) and whether
// they lie on the same stretch of surface, so edges between kinds of block stay sharp.
uniform sampler2D uScene;
uniform sampler2D uDepth;
uniform mat4 uInvProj;
uniform vec4 uAmount;   // near amount, far amount, distance the far amount starts and is reached
uniform vec4 uKernel;   // radius in blocks, tolerance, pixels per block at distance 1, pixel cap

in vec2 vUv;
out vec4 fragColor;

vec3 viewAt(vec2 uv, float depth) {
    vec4 view = uInvProj * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return view.xyz / view.w;
}

void main() {
    vec2 size = vec2(textureSize(uScene, 0));
    float depth = texture(uDepth, vUv).r;
    if (depth >= 1.0) discard;
    vec3 here = viewAt(vUv, depth);
    float dist = length(here);
    float amount = mix(uAmount.x, uAmount.y, smoothstep(uAmount.z, uAmount.w, dist));
    float radius = min(uKernel.x * uKernel.z / max(-here.z, 0.05), uKernel.w);
    if (amount <= 0.0 || radius < 1.0) discard;

    vec3 center = texture(uScene, vUv).rgb;
    vec3 sum = center;
    float total = 1.0;
    for (int y = -2; y <= 2; y++) {
        for (int x = -2; x <= 2; x++) {
            vec2 uv = vUv + vec2(x, y) * radius * 0.5 / size;
            float d = texture(uDepth, uv).r;
            if (d >= 1.0 || (x == 0 && y == 0)) continue;
            vec3 c = texture(uScene, uv).rgb;
            float w = clamp(1.0 - distance(c, center) / uKernel.y, 0.0, 1.0)
                    * (1.0 - smoothstep(uKernel.x, uKernel.x * 1.5, distance(viewAt(uv, d), here)));
            sum += c * w;
            total += w;
        }
    }
    fragColor = vec4(mix(center, sum / total, amount), 1.0);
}
