#version 150

uniform vec4 uWeather;  // snow, opacity, seconds, size

in vec2 vCorner;
in float vAlpha;
in vec3 vLight;
out vec4 fragColor;

void main() {
    // A round flake, or a thin streak fading towards its tail.
    float a = uWeather.x > 0.5
            ? 1.0 - smoothstep(0.3, 1.0, length(vCorner))
            : (1.0 - abs(vCorner.x)) * (0.6 + 0.4 * vCorner.y);
    vec3 color = uWeather.x > 0.5 ? vec3(1.0) : vec3(0.72, 0.8, 0.95);
    fragColor = vec4(color * vLight, a * vAlpha);
}
