#version 150

// The cloud layer as a slab of the cloud pattern, followed along each view ray up to the terrain.
uniform sampler2D uDepth;
uniform sampler2D uClouds;      // one texel per 12-block cell; alpha is cloud
uniform sampler3D uSkyVolume;   // sky light, x and z mod 256, y above the level's bottom
uniform mat4 uModelView;
uniform mat4 uInvProj;
uniform vec4 uSlab;             // base above the camera, thickness, reach, steps
uniform vec4 uCloud;            // pattern position in cells, corner rounding, opacity
uniform vec3 uColor;
uniform vec4 uSun;              // light direction, strength
uniform vec3 uCameraMod;
uniform vec4 uVolume;           // volume size, reach; all zero without a volume
uniform vec4 uFogColor;
uniform vec2 uFogRange;

in vec2 vUv;
out vec4 fragColor;

// How much cloud the pattern has at pattern position x (in cells, less half a cell): squares,
// their corners rounded by uCloud.z.
float cover(vec2 x) {
    vec2 t = smoothstep(0.5 - uCloud.z - 0.001, 0.5 + uCloud.z + 0.001, fract(x));
    return texture(uClouds, (floor(x) + t + 0.5) / 256.0).a;
}

void main() {
    float depth = texture(uDepth, vUv).r;
    vec4 view = uInvProj * vec4(vec3(vUv, depth) * 2.0 - 1.0, 1.0);
    vec3 rel = (inverse(uModelView) * vec4(view.xyz / view.w, 1.0)).xyz;
    vec3 dir = normalize(rel);
    float far = depth < 1.0 ? min(length(rel), uSlab.z) : uSlab.z;

    // Where the ray enters and leaves the slab.
    float lo = uSlab.x, hi = uSlab.x + uSlab.y;
    float y = abs(dir.y) < 1e-5 ? 1e-5 : dir.y;
    float t0 = max(min(lo / y, hi / y), 0.0);
    float t1 = min(max(lo / y, hi / y), far);
    if (t1 <= t0) discard;

    // uSlab.w steps along the part of the ray inside the slab, but none shorter than half a block.
    int steps = max(1, min(int(uSlab.w), int(ceil((t1 - t0) * 2.0))));
    float dt = (t1 - t0) / float(steps);
    float absorb = 1.0 - exp(-dt * 0.4);
    float alpha = 0.0, first = t1;
    vec3 color = vec3(0.0);
    float t = t0 + 0.5 * dt;
    for (int n = 0; n <= steps && t < t1 && alpha < 0.98; n++) {
        vec3 p = dir * t;
        vec2 x = uCloud.xy + p.xz / 12.0 - 0.5;
        vec2 cell = floor(x);
        // Between texels the pattern is the average of all four: when that is clear, so is the
        // whole square they span, and the ray goes on to its first step past the square.
        if (texture(uClouds, (cell + 1.0) / 256.0).a <= 0.0) {
            vec2 bound = (cell + step(0.0, dir.xz) - uCloud.xy + 0.5) * 12.0;
            vec2 exits = mix(vec2(1e9), bound / dir.xz, greaterThan(abs(dir.xz), vec2(1e-6)));
            t = max(t + dt, t0 + (ceil((min(exits.x, exits.y) - t0) / dt - 0.5) + 0.5) * dt);
            continue;
        }
        float h = clamp((p.y - lo) / uSlab.y, 0.0, 1.0);
        // The edge moves in near the top and bottom, so the rims come out rounded.
        float e = (2.0 * h - 1.0) * (2.0 * h - 1.0);
        float d = smoothstep(0.46 + 0.45 * e * e, 0.54 + 0.45 * e * e, cover(x));
        float near = length(p.xz);
        if (uVolume.x > 0.0 && d > 0.0 && near < uVolume.w) {
            float open = smoothstep(0.9, 1.0, texture(uSkyVolume, (uCameraMod + p) / uVolume.xyz).r);
            d *= mix(open, 1.0, smoothstep(uVolume.w * 0.8, uVolume.w, near));
        }
        if (d > 0.0) {
            first = min(first, t);
            float a = d * absorb;
            float shade = mix(0.7, 1.0, h) * (0.9 + 0.1 * uSun.w * max(uSun.y, 0.0));
            color += (1.0 - alpha) * a * uColor * shade;
            alpha += (1.0 - alpha) * a;
        }
        t += dt;
    }
    if (alpha <= 0.0) discard;
    float fog = smoothstep(uFogRange.x, uFogRange.y, first);
    color = mix(color / alpha, uFogColor.rgb, fog * 0.5);
    fragColor = vec4(color, alpha * uCloud.w * (1.0 - fog));
}
