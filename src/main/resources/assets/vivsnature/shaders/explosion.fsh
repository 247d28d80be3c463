#version 150
// Shades one layer of a blast: opaque round puffs (lit unless hot), or additive glows.

uniform vec4 uBoom;
uniform vec4 uFogColor;

in vec2 vCorner;
in vec3 vColor;
in float vHeat;
in float vFog;

out vec4 fragColor;

void main() {
    int mode = int(uBoom.w + 0.5);
    float r2 = dot(vCorner, vCorner);
    if (mode == 0) {
        if (r2 > 1.0) discard;
        vec3 normal = vec3(vCorner, sqrt(1.0 - r2));
        float light = 0.5 + 0.5 * max(dot(normal, normalize(vec3(-0.3, 0.7, 0.6))), 0.0);
        vec3 color = vColor * mix(light, 1.0, vHeat);
        fragColor = vec4(mix(color, uFogColor.rgb, vFog * uFogColor.a), 1.0);
        return;
    }
    float k;
    if (mode == 1) {
        k = max(0.0, 1.0 - r2);
        k *= k;
    } else if (mode == 2) {
        k = exp(-r2 * 4.0);
    } else if (mode == 3) {
        float d = sqrt(r2);
        k = d > 1.0 ? 0.0 : exp(-pow((d - 0.88) / 0.07, 2.0)) + 0.12 * (1.0 - d);
    } else {
        k = pow(0.5 - 0.5 * vCorner.x, 1.5) * (1.0 - vCorner.y * vCorner.y);
    }
    fragColor = vec4(vColor * k * (1.0 - vFog), 1.0);
}
