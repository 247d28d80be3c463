#version 150

// Terrain with foliage sway. FoliageTagger scales a vertex's normal by a mark: 1 (left alone),
// 0.3 for leaves, 0.95 at a plant's root falling to 0.5 at its top.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2; // lightmap, 16 x 16 by block and sky light
uniform sampler2D Sampler3; // wind noise, one repeat per 32 blocks
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform vec4 VivsWind;   // direction x, z, strength, flutter clock
uniform vec4 VivsSway;   // plant amount, leaf amount, noise scroll x, z
uniform vec3 VivsCamera; // camera position wrapped to the noise tile
uniform vec4 VivsGust;   // gust, gust front offset x, z

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    vec3 pos = Position + ChunkOffset; // relative to the camera
    float mark = length(Normal);
    if (mark < 0.98) {
        vec2 tile = (pos.xz + VivsCamera.xz) / 32.0;
        float n = textureLod(Sampler3, tile + VivsSway.zw, 0.0).r;
        // A broad noise swept along the wind faster than the scroll carries the gusts across.
        float front = textureLod(Sampler3, tile * 0.25 + VivsGust.yz, 0.0).r;
        float push = VivsWind.z * (0.5 + n) * (1.0 + VivsGust.x * front);
        float flutter = sin(VivsWind.w * 2.0 + n * 6.2832 + pos.y);
        vec2 across = vec2(-VivsWind.y, VivsWind.x);
        if (mark < 0.4) {
            // Leaves shiver as a whole, mostly across the wind.
            vec2 shift = VivsWind.xy * push * 0.5 + across * flutter;
            pos += vec3(shift.x, flutter * 0.5, shift.y) * VivsSway.y * 0.03;
        } else {
            // 0 at the root to 1 at the top; squared so the root stays put and the halves of a
            // double plant meet.
            float w = clamp((0.95 - mark) / 0.45, 0.0, 1.0);
            vec2 bend = (VivsWind.xy * push * 0.12 + across * flutter * 0.03) * VivsSway.x * w * w;
            pos += vec3(bend.x, -0.5 * dot(bend, bend), bend.y);
        }
    }
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexDistance = length(pos);
    vertexColor = Color * texelFetch(Sampler2, clamp(UV2 / 16, 0, 15), 0);
    texCoord0 = UV0;
}
