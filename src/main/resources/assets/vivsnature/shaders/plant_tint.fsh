#version 150

// Flowers and sugar cane: where the scene shows a plant listed in the mask, its green pixels take
// the biome's grass green at their own lightness; petals and other colours stay.
uniform sampler2D uScene;
uniform sampler2D uDepth;
uniform usampler2D uPlants;  // per block, x and z & 1023: y+2048, run height, grass rg, grass b
uniform mat4 uInvProj;
uniform mat4 uModelView;
uniform vec3 uCameraMod;     // camera x and z mod 1024, y as is
uniform vec4 uTint;          // strength, brightness, distance

in vec2 vUv;
out vec4 fragColor;

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    float depth = texelFetch(uDepth, pixel, 0).r;
    if (depth >= 1.0) discard;
    vec4 view = uInvProj * vec4(vec3(vUv, depth) * 2.0 - 1.0, 1.0);
    vec3 rel = (inverse(uModelView) * vec4(view.xyz / view.w, 1.0)).xyz;
    float dist = length(rel);
    // A hair towards the camera, so a point on the face of a cell reads the cell it is seen in.
    ivec3 block = ivec3(floor(uCameraMod + rel * (1.0 - 0.001 / max(dist, 0.001))));
    uvec4 note = texelFetch(uPlants, block.xz & 1023, 0);
    int bottom = int(note.x) - 2048;
    if (note.y == 0u || block.y < bottom || block.y >= bottom + int(note.y)) discard;

    vec3 color = texelFetch(uScene, pixel, 0).rgb;
    vec3 grass = vec3(float(note.z >> 8), float(note.z & 255u), float(note.w & 255u)) / 255.0;
    // How green the pixel is: green above both red and blue.
    float green = clamp((color.g - max(color.r, color.b)) / max(color.g, 0.001) * 4.0, 0.0, 1.0);
    const vec3 LUMA = vec3(0.299, 0.587, 0.114);
    vec3 target = grass * dot(color, LUMA) / max(dot(grass, LUMA), 0.001) * uTint.y;
    float amount = uTint.x * green * (1.0 - smoothstep(uTint.z * 0.75, uTint.z, dist));
    fragColor = vec4(mix(color, clamp(target, 0.0, 1.0), amount), 1.0);
}
