#version 150

// Multiplied onto the scene (dst * 2 * out): 0.5 leaves a pixel as it is. Cloud shadows, faces
// towards the sun brighter and away darker, warm sun and cool shade, all only where the sky is open.
uniform sampler2D uDepth;
uniform sampler2D uLightmap;
uniform sampler2D uCloudCover;  // the cloud pattern, one texel per 12-block cell
uniform sampler3D uSkyVolume;   // sky light, x and z mod 256, y above the level's bottom
uniform mat4 uModelView;
uniform mat4 uInvProj;
uniform vec3 uCameraMod;
uniform vec3 uVolume;
uniform vec4 uRange;            // x: reach of the volume, y: reach of the surface normals
uniform vec4 uSkyShadow;        // cloud shadow, sun direction, warmth
uniform vec4 uSkySun;           // towards the sun, daylight
uniform vec4 uSkyCloud;         // pattern position in cells, cloud base above the camera
uniform vec2 uFogRange;
uniform int uFogShape;

in vec2 vUv;
out vec4 fragColor;

void main() {
    float depth = texture(uDepth, vUv).r;
    vec4 view = uInvProj * vec4(vec3(vUv, depth) * 2.0 - 1.0, 1.0);
    vec3 rel = (inverse(uModelView) * vec4(view.xyz / view.w, 1.0)).xyz;
    // The surface normal from the slope of the position, taken before any pixel leaves.
    vec3 n = normalize(cross(dFdx(rel), dFdy(rel)));
    if (dot(n, rel) > 0.0) n = -n;
    float dist = length(rel);
    if (depth >= 1.0) discard;
    n = normalize(mix(n, vec3(0.0, 1.0, 0.0), smoothstep(uRange.y * 0.7, uRange.y, dist)));

    // Open sky just off the surface; beyond the volume the sky is taken as open.
    float sky = texture(uSkyVolume, (uCameraMod + rel + n * 0.6) / uVolume).r;
    sky = mix(sky, 1.0, smoothstep(uRange.x * 0.85, uRange.x, length(rel.xz)));
    float open = smoothstep(0.5, 1.0, sky)
            * dot(texture(uLightmap, vec2(0.5, sky * 15.0 + 0.5) / 16.0).rgb, vec3(0.3, 0.59, 0.11));

    // The cloud between this point and the sun, below the cloud layer only.
    vec3 sun = uSkySun.xyz;
    vec2 hit = rel.xz + sun.xz * (uSkyCloud.z - rel.y) / max(sun.y, 0.25);
    float cover = texture(uCloudCover, fract((uSkyCloud.xy + hit / 12.0) / 256.0)).a
            * step(rel.y, uSkyCloud.z);

    float facing = dot(n, sun);
    float direct = open * (1.0 - cover) * smoothstep(-0.1, 0.3, facing);
    vec3 tint = mix(vec3(-0.035, 0.0, 0.05), vec3(0.05, 0.005, -0.06), direct);
    vec3 light = (1.0 - uSkyShadow.x * cover * open)
            * (1.0 + uSkyShadow.y * clamp(facing, -1.0, 1.0) * open)
            * (1.0 + uSkyShadow.z * open * tint);

    float fogDist = uFogShape == 0 ? dist : max(length(rel.xz), abs(rel.y));
    light = mix(light, vec3(1.0), smoothstep(uFogRange.x, uFogRange.y, fogDist));
    fragColor = vec4(clamp(light * 0.5, 0.0, 1.0), 1.0);
}
