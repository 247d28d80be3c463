#version 150
// One layer of a blast (ExplosionFx): instanced quads with no vertex data, each placed from
// gl_InstanceID, the blast's seed and its age. uBoom.w picks the layer: 0 fireball puffs,
// 1 sparks, 2 flash, 3 ground ring, 4 streaks.

uniform mat4 uModelView;
uniform mat4 uProj;
uniform vec3 uCenter;   // blast centre, relative to the camera
uniform vec4 uBoom;     // radius, age in seconds, seed, layer
uniform vec2 uFogRange;
uniform int uFogShape;

out vec2 vCorner;
out vec3 vColor;
out float vHeat;
out float vFog;

float rnd(int k) {
    uint h = uint(gl_InstanceID) * 747796405u + uint(k) * 2891336453u + uint(uBoom.z * 977.0);
    h ^= h >> 16; h *= 0x7feb352du; h ^= h >> 15; h *= 0x846ca68bu; h ^= h >> 16;
    return float(h) / 4294967295.0;
}

vec3 fire(float heat) {
    // white, yellow, orange, ember, smoke as the heat drops
    vec3 c = mix(vec3(0.3, 0.28, 0.27), vec3(0.45, 0.14, 0.05), smoothstep(0.0, 0.25, heat));
    c = mix(c, vec3(1.0, 0.45, 0.1), smoothstep(0.2, 0.5, heat));
    c = mix(c, vec3(1.0, 0.82, 0.35), smoothstep(0.5, 0.75, heat));
    return mix(c, vec3(1.0, 0.97, 0.88), smoothstep(0.75, 1.0, heat));
}

void main() {
    vec2 corner = vec2(gl_VertexID & 1, gl_VertexID >> 1) * 2.0 - 1.0;
    float radius = uBoom.x;
    float t = uBoom.y;
    int mode = int(uBoom.w + 0.5);
    float grow = 1.0 - exp(-t * 6.0);
    vec3 offset = vec3(0.0);   // from the centre, in world axes
    vec2 quad = corner;        // billboard extent in view space
    float size = 0.0;
    vHeat = 1.0;

    if (mode == 0) {
        vec3 dir = normalize(vec3(rnd(0), rnd(1), rnd(2)) * 2.0 - 1.0 + 1e-4);
        dir.y = abs(dir.y) * 0.8 + 0.1;   // a dome over the ground
        float reach = sqrt(rnd(3));
        offset = dir * radius * reach * (0.3 + 0.7 * grow);
        offset.y += t * t * 0.12 * radius;   // the smoke rises
        vHeat = clamp(1.0 - t * (0.45 + 0.55 * reach) - rnd(4) * 0.2, 0.0, 1.0);
        vColor = fire(vHeat);
        size = radius * (0.14 + 0.14 * rnd(5)) * (0.5 + 0.8 * grow)
            * (1.0 - smoothstep(2.4, 4.0, t + rnd(6) * 0.6));
    } else if (mode == 1) {
        vec3 dir = normalize(vec3(rnd(0), rnd(1), rnd(2)) * 2.0 - 1.0 + 1e-4);
        dir.y = abs(dir.y) + 0.3;
        float life = 0.7 + rnd(3);
        offset = dir * radius * (1.6 + 2.0 * rnd(4)) * t - vec3(0.0, 4.0 * t * t, 0.0);
        vColor = vec3(1.0, 0.68, 0.28) * 2.0 * max(0.0, 1.0 - t / life);
        size = 0.1 + 0.05 * radius / 5.0;
    } else if (mode == 2) {
        vColor = vec3(1.0, 0.92, 0.75) * 1.6 * exp(-t * 6.0);
        size = radius * 2.2 * (0.6 + 0.6 * grow);
    } else if (mode == 3) {
        float ring = radius * (0.4 + 2.0 * (1.0 - exp(-t * 2.5)));
        offset = vec3(corner.x, 0.05, corner.y) * ring;
        vColor = vec3(1.0, 0.72, 0.42) * 1.3 * exp(-t * 2.0);
    } else {
        float angle = (float(gl_InstanceID) + rnd(0) * 0.6) * 0.785398;
        vec2 axis = vec2(cos(angle), sin(angle));
        float len = radius * (0.9 + 1.3 * grow) * (0.7 + 0.6 * rnd(1));
        quad = axis * (corner.x * 0.5 + 0.5) * len + vec2(-axis.y, axis.x) * corner.y * radius * 0.05;
        vColor = vec3(1.0, 0.9, 0.7) * 1.4 * exp(-t * 5.0);
        size = 1.0;
    }

    vec3 world = uCenter + offset;
    vec4 view = uModelView * vec4(world, 1.0);
    view.xy += quad * size;   // a billboard facing the camera; the ring (size 0) lies flat
    gl_Position = uProj * view;
    vCorner = corner;

    float dist = uFogShape == 0 ? length(world) : max(length(world.xz), abs(world.y));
    vFog = clamp((dist - uFogRange.x) / max(uFogRange.y - uFogRange.x, 1e-3), 0.0, 1.0);
}
