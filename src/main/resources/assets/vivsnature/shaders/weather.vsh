#version 150

// Each instance is one drop or flake in a 24-block box that wraps around the camera; four strip
// vertices make its quad. No vertex buffer: everything comes from the instance and vertex ids.
uniform sampler3D uSkyVolume;
uniform sampler2D uLightmap;
uniform mat4 uModelView;
uniform mat4 uProj;
uniform vec3 uCamera;    // camera mod 24
uniform vec3 uTravel;    // distance the weather has moved, mod 96
uniform vec3 uVelocity;  // blocks a second, wind included
uniform vec4 uWeather;   // snow, opacity, seconds, size
uniform vec3 uCameraMod;
uniform vec3 uVolume;    // zero without a volume

out vec2 vCorner;
out float vAlpha;
out vec3 vLight;

float hash(float n) {
    return fract(sin(n) * 43758.5453);
}

void main() {
    float id = float(gl_InstanceID);
    vec3 seed = vec3(hash(id * 1.31 + 0.17), hash(id * 2.17 + 3.71), hash(id * 0.73 + 7.93));
    bool snow = uWeather.x > 0.5;
    vec3 rel = mod(seed * 24.0 + uTravel - uCamera, 24.0) - 12.0;
    if (snow) rel.xz += 0.3 * sin(uWeather.z * vec2(1.3, 1.7) + seed.xy * 6.283);

    vCorner = vec2(gl_VertexID & 1, gl_VertexID >> 1) * 2.0 - 1.0;
    vec3 toCamera = normalize(-rel + vec3(0.0, 1e-4, 0.0));
    float dist = length(rel);
    vec3 axis, side;
    if (snow) {
        side = normalize(cross(toCamera, vec3(0.0, 1.0, 0.0)));
        axis = cross(side, toCamera);
        side *= 0.05 * uWeather.w + 0.002 * dist;
        axis *= 0.05 * uWeather.w + 0.002 * dist;
    } else {
        axis = normalize(uVelocity);
        side = normalize(cross(axis, toCamera)) * (0.012 * uWeather.w + 0.0025 * dist);
        axis *= 0.35 * uWeather.w;
    }
    gl_Position = uProj * uModelView * vec4(rel + side * vCorner.x + axis * vCorner.y, 1.0);

    // Nothing falls where the sky is not open above.
    float sky = uVolume.x > 0.0 ? texture(uSkyVolume, (uCameraMod + rel) / uVolume).r : 1.0;
    vAlpha = uWeather.y * smoothstep(0.95, 1.0, sky)
            * smoothstep(0.4, 1.5, dist) * (1.0 - smoothstep(9.0, 12.0, dist));
    vLight = texture(uLightmap, vec2(0.5, sky * 15.0 + 0.5) / 16.0).rgb;
}
