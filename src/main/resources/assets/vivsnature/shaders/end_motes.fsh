#version 150
// A mote: a bright core with a violet halo, added onto the frame.

uniform vec4 uMotes;  // seconds, size, glow, brightness

in vec2 vCorner;
in float vLight;

out vec4 fragColor;

void main() {
    float d = length(vCorner) * (1.0 + 2.5 * uMotes.z);  // in core radii
    float core = 1.0 - smoothstep(0.4, 1.0, d);
    float halo = uMotes.z * 0.4 * exp(-d * d * 0.4) * (1.0 - smoothstep(0.8, 1.0, length(vCorner)));
    vec3 color = vec3(0.9, 0.78, 1.0) * core + vec3(0.55, 0.3, 0.9) * halo;
    fragColor = vec4(color * uMotes.w * vLight, 1.0);
}
