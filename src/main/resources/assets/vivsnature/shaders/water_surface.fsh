#version 150

// The water surface over a copy of the scene behind it: the bed refracted and dimmed with depth,
// the sky, clouds, sun and (reflectScene) the scene reflected, ripples carried by the flow field,
// foam on banks, in fast water and along the shore.
in vec3 vPos;
in vec3 vWorld;
in vec2 vLocal;
in vec3 vNormal;
flat in vec3 vTint;
flat in vec2 vLight;
flat in int vDir;
flat in uint vBanks;

uniform sampler2D uNoise;
uniform sampler2D uSceneColor;
uniform sampler2D uLightmap;
uniform sampler2D uSceneDepth;
uniform sampler2D uFlow;
uniform sampler2D uCloudCover;

uniform mat4 uModelView;
uniform mat4 uProj;
uniform mat4 uInvProj;
uniform vec2 uScreenSize;
uniform vec4 uPack;
uniform vec4 uFogColor;
uniform vec2 uFogRange;
uniform int uFogShape;
uniform float uSoften;
uniform vec4 uWater;     // flow range, absorption per block, refraction, reflection
uniform vec4 uWaves;     // ripple strength, flow cycle phase, blocks per cycle, foam
uniform vec4 uDrift;     // wind drift of the two ripple layers, wrapped to the noise tile
uniform vec4 uSwell;     // swell height, reflect scene, gust, flow debug
uniform vec4 uFoam;      // shore foam, phase (2 pi), fleck drift (32 blocks)
uniform vec4 uCameraMod; // camera mod 512, falling phase (8)
uniform vec4 uSun;       // towards the sun (or moon), its strength
uniform vec4 uSky;       // sky colour, camera under water
uniform vec4 uSkyShadow; // cloud shadow strength
uniform vec4 uSkySun;    // sun direction, daylight
uniform vec4 uSkyCloud;  // cloud pattern position in cells, cloud base above the camera

out vec4 fragColor;

// The noise texture's red channel, p in blocks (32 to a tile).
float noise(vec2 p) {
    return texture(uNoise, p / 32.0).r;
}

float ripples(vec2 p) {
    return noise(p + uDrift.xy) * 0.6 + noise(p * 2.0 + uDrift.zw) * 0.4;
}

vec2 slope(vec2 p) {
    float h = ripples(p);
    return vec2(ripples(p + vec2(0.2, 0.0)) - h, ripples(p + vec2(0.0, 0.2)) - h) / 0.2;
}

vec3 viewAt(vec2 uv, float depth) {
    vec4 v = uInvProj * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return v.xyz / v.w;
}

// Distance to the nearest solid neighbour's edge or corner within the block.
float bankDistance() {
    float d = 9.0;
    vec2 l = vLocal;
    if ((vBanks & 1u) != 0u) d = min(d, l.y);
    if ((vBanks & 2u) != 0u) d = min(d, 1.0 - l.y);
    if ((vBanks & 4u) != 0u) d = min(d, l.x);
    if ((vBanks & 8u) != 0u) d = min(d, 1.0 - l.x);
    if ((vBanks & 16u) != 0u) d = min(d, length(l));
    if ((vBanks & 32u) != 0u) d = min(d, length(l - vec2(1.0, 0.0)));
    if ((vBanks & 64u) != 0u) d = min(d, length(l - vec2(0.0, 1.0)));
    if ((vBanks & 128u) != 0u) d = min(d, length(l - vec2(1.0)));
    return d;
}

// Screen-space march of the reflected ray against the scene depth; alpha tells a hit.
vec4 sceneReflection(vec3 dir) {
    vec3 p = (uModelView * vec4(vPos, 1.0)).xyz;
    vec3 r = mat3(uModelView) * dir;
    float stride = 0.5 + length(vPos) * 0.04;
    for (int i = 0; i < 8; i++) {
        p += r * stride;
        stride *= 1.6;
        vec4 clip = uProj * vec4(p, 1.0);
        vec2 uv = clip.xy / clip.w * 0.5 + 0.5;
        if (clip.w <= 0.0 || any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) break;
        float depth = texture(uSceneDepth, uv).r;
        if (depth >= 1.0) continue;
        // View depth of the scene there, straight from the projection.
        float behind = -uProj[3][2] / (depth * 2.0 - 1.0 + uProj[2][2]) - p.z;
        if (behind > 0.0 && behind < stride * 2.0 + 0.5) {
            vec2 edge = min(uv, 1.0 - uv);
            return vec4(texture(uSceneColor, uv).rgb, clamp(min(edge.x, edge.y) * 10.0, 0.0, 1.0));
        }
    }
    return vec4(0.0);
}

// Cloud cover where a ray from p along dir meets the cloud base.
float cloudAlong(vec3 p, vec3 dir) {
    if (dir.y < 0.02 || uSkyCloud.z < p.y) return 0.0;
    float t = (uSkyCloud.z - p.y) / dir.y;
    vec2 cell = uSkyCloud.xy + (p.xz + dir.xz * t) / 12.0;
    return texture(uCloudCover, cell / 256.0).a * (1.0 - smoothstep(600.0, 1500.0, t));
}

void main() {
    float dist = length(vPos);
    vec4 flow = texture(uFlow, vWorld.xz / 512.0);
    vec2 current = (flow.rg * 255.0 - 128.0) / 127.0;
    // The field covers uWater.x blocks around the camera; past that it holds other places.
    current *= 1.0 - smoothstep(uWater.x * 0.8, uWater.x, length(vPos.xz));
    float speed = length(current);
    if (uSwell.w > 0.5) {
        fragColor = vec4(current * 0.5 + 0.5, flow.b, 1.0);
        return;
    }

    // Two layers of ripples, each carried along by the current for one cycle and restarted
    // while the other one shows.
    float phase = uWaves.y;
    vec2 carry = current * uWaves.z;
    float w = abs(fract(phase) * 2.0 - 1.0);
    vec2 p = vWorld.xz;
    if (vDir != 0) p = vec2(vWorld.x + vWorld.z, vWorld.y * 0.5);
    // Still water (most of it) has both layers in the same place: one is enough.
    vec2 g = slope(p - carry * fract(phase));
    if (speed > 0.005) g = mix(g, slope(p - carry * fract(phase + 0.5) + 7.3), w);
    float strength = uWaves.x * (0.25 + 0.1 * uSwell.z) * (vDir == 0 ? 1.0 : 0.4);
    vec3 n = normalize(vNormal + vec3(-g.x, 0.0, -g.y) * strength);
    vec3 view = vPos / max(dist, 1e-4);
    // Seen from below (the camera under water), the surface is lit from its other side.
    if (dot(view, n) > 0.0) n = -n;
    bool below = uSky.w > 0.5 || dot(view, vNormal) > 0.0;

    vec3 light = texture(uLightmap, (vLight * 15.0 + 0.5) / 16.0).rgb;
    float shade = 1.0;
    if (uSkyShadow.x > 0.0 && uSkySun.y > 0.05) {
        shade -= uSkyShadow.x * 0.6 * cloudAlong(vPos, normalize(uSkySun.xyz));
    }

    // What lies under the surface, bent by the ripples and dimmed by the water crossed.
    vec2 screen = gl_FragCoord.xy / uScreenSize;
    vec2 bent = screen + n.xz * uWater.z * 0.025 / (1.0 + dist * 0.05);
    if (texture(uSceneDepth, bent).r < gl_FragCoord.z) bent = screen;
    float bedDepth = texture(uSceneDepth, bent).r;
    // From below, what lies beyond the surface is the air above it.
    float thickness = below ? 0.0 : bedDepth >= 1.0 ? 64.0 : max(length(viewAt(bent, bedDepth)) - dist, 0.0);
    vec3 bed = texture(uSceneColor, bent).rgb;
    if (uSoften > 0.0) {
        float blocks = uSoften * 0.5 * clamp(thickness / 3.0, 0.0, 1.0);
        vec2 r = blocks * uProj[1][1] * 0.5 / max(dist, 0.5) * vec2(uScreenSize.y / uScreenSize.x, 1.0);
        bed = (bed + texture(uSceneColor, bent + r).rgb + texture(uSceneColor, bent - r).rgb
             + texture(uSceneColor, bent + vec2(r.x, -r.y)).rgb
             + texture(uSceneColor, bent - vec2(r.x, -r.y)).rgb) / 5.0;
    }
    vec3 absorb = uWater.y * (1.6 - vTint);
    vec3 through = exp(-absorb * thickness);
    // Light scattered back by the water itself, a little brighter on ripples facing the sun.
    vec3 deep = vTint * light * shade * (0.5 + 0.15 * dot(n, normalize(uSun.xyz + vec3(0.0, 0.5, 0.0))));
    vec3 color = bed * through + deep * (1.0 - through);

    // The sky, its clouds and the sun mirrored, and the scene on screen where the ray finds it.
    vec3 r = reflect(view, n);
    float facing = clamp(-dot(view, n), 0.0, 1.0);
    float fresnel = clamp((0.02 + 0.98 * pow(1.0 - facing, 5.0)) * uWater.w, 0.0, 1.0);
    vec3 sky = mix(uFogColor.rgb, uSky.rgb, smoothstep(0.0, 0.35, r.y));
    sky = mix(sky, vec3(max(max(uSky.r, uSky.g), uSky.b) * 1.1), cloudAlong(vPos, r) * 0.7);
    float sun = pow(max(dot(r, normalize(uSun.xyz)), 0.0), 400.0) * uSun.w * shade;
    vec3 mirror = sky * mix(0.1, 1.0, vLight.y) + vec3(1.0, 0.95, 0.85) * sun * 4.0 * vLight.y;
    if (uSwell.y > 0.5 && !below && fresnel > 0.04) {
        vec4 hit = sceneReflection(r);
        mirror = mix(mirror, hit.rgb, hit.a);
    }
    if (!below) color = mix(color, mirror, fresnel);
    // Past the critical angle, seen from below, the surface mirrors the water.
    else color = mix(color, deep, smoothstep(0.6, 0.75, 1.0 - facing));

    // Foam: banks and fast water, a veil along the shore that swells and shrinks, drifting flecks.
    float shore = min(vDir == 0 ? bankDistance() : 9.0, flow.b * 8.0);
    float grain = noise(vWorld.xz * 4.0);
    float foam = (1.0 - smoothstep(0.0, 0.25 + 0.25 * grain, shore)) * 0.6;
    foam += smoothstep(0.35, 0.9, speed) * smoothstep(0.55, 0.75,
            noise(p * 1.5 - carry * fract(phase) * 1.5) * (1.0 - w) + noise(p * 1.5 - carry * fract(phase + 0.5) * 1.5 + 3.1) * w);
    if (vDir != 0) {
        float fall = noise(vec2((vWorld.x + vWorld.z) * 2.0, (vWorld.y + uCameraMod.w) * 4.0));
        foam = 0.25 + 0.6 * smoothstep(0.45, 0.75, fall);
    }
    foam *= uWaves.w;
    float width = 0.45 * (0.65 + 0.35 * sin(uFoam.y + noise(vWorld.xz * 0.25) * 12.0));
    float veil = (1.0 - smoothstep(0.0, width, shore)) * (0.45 + 0.55 * grain);
    float flecks = smoothstep(0.72, 0.8, noise(vWorld.xz * 3.0 + uFoam.z)) * (1.0 - smoothstep(0.4, 1.6, shore));
    foam += (veil * 0.7 + flecks * 0.6) * uFoam.x;
    color = mix(color, light * shade * 0.92, clamp(foam, 0.0, 1.0));

    if (uPack.x < 0.5) {
        float fogDistance = uFogShape == 0 ? dist : max(length(vPos.xz), abs(vPos.y));
        float fog = fogDistance <= uFogRange.x ? 0.0 : fogDistance >= uFogRange.y ? 1.0
                  : smoothstep(uFogRange.x, uFogRange.y, fogDistance);
        color = mix(color, uFogColor.rgb, fog * uFogColor.a);
    }
    fragColor = vec4(color, 1.0);
}
