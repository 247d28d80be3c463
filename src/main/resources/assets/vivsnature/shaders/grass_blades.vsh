#version 150
// Grass blades. One instance per grass ground block or grass plant (GrassColumnBuilder.emit):
// x: local x | z << 4 | (y + 2048) << 8 | block light << 20 | sky light << 24 | kind << 28,
// y: biome tint rgb | shape palette << 24, z: packed sprite (atlas x, atlas y, size tier, soil bit).
// Each blade is a strip of uSegments rows, 2 * uSegments + 4 vertices with the first and last
// repeated, so the blades of one instance join into a single triangle strip.
in uvec3 aBlock;

uniform mat4 uModelView;
uniform mat4 uProj;
uniform vec3 uCamFrac;
uniform ivec3 uColumnRel;
uniform ivec2 uColumnWorld;
uniform vec2 uAtlasSize;
uniform sampler2D uAtlas;
uniform sampler2D uLightmap;
uniform sampler2D uNoise;
uniform sampler2D uCloudCover;
uniform vec4 uWind;
uniform vec2 uWindScroll;
uniform vec4 uGust;
uniform vec4 uSkyShadow;
uniform vec4 uSkySun;
uniform vec4 uSkyCloud;
uniform vec4 uFogColor;
uniform vec2 uFogRange;
uniform int uFogShape;
uniform vec4 uPack;
uniform float uBladeCount;
uniform float uColorNoise;
uniform vec4 uCalm;
uniform vec4 uDensity;
uniform vec4 uBlade;
uniform vec4 uKinds;
uniform vec4 uForms[18];
uniform vec4 uShape;
uniform vec4 uGradient;
uniform vec4 uPushers[16];
uniform int uSegments;
uniform int uPusherCount;

out vec3 vColor;
out float vFog;

// Per shape, in GrassShapes order (wavy, curl, wheat, bushy, frond, clover, broad) then the
// straight blade: width, height, lean, bulge (0 tapers to a point, 1 is leaf shaped).
const vec4 SHAPE[8] = vec4[8](vec4(1.0, 1.3, 0.3, 0.0), vec4(1.3, 1.1, 1.3, 0.2),
    vec4(1.2, 1.8, 0.1, 0.5), vec4(2.0, 1.0, 0.9, 0.4), vec4(2.6, 1.4, 0.8, 0.7),
    vec4(4.0, 0.6, 0.1, 1.0), vec4(4.5, 1.2, 0.5, 0.6), vec4(1.0, 1.0, 0.2, 0.0));
// Colour of each shape relative to the turf: grain straw yellow, curls fresh, fronds and tufts dark.
const vec3 SHAPE_TINT[8] = vec3[8](vec3(1.05, 1.1, 0.9), vec3(1.05, 1.25, 0.8),
    vec3(2.0, 1.15, 0.9), vec3(0.7, 0.8, 0.7), vec3(0.6, 0.75, 0.6),
    vec3(0.8, 1.0, 0.85), vec3(0.6, 0.72, 0.6), vec3(1.0));

uint hash(uint x) {
    x ^= x >> 16; x *= 0x7feb352du; x ^= x >> 15; x *= 0x846ca68bu; x ^= x >> 16;
    return x;
}

float rnd(inout uint seed) {
    seed = hash(seed);
    return float(seed >> 8) / 16777216.0;
}

// Cloud shadow, sun direction and warmth of SkyLighting, weighted by the sky light here.
vec3 skyLight(vec3 p, vec3 n, float sky) {
    float lit = sky / 15.0;
    vec3 sun = uSkySun.xyz;
    vec2 cloud = p.xz + sun.xz * (uSkyCloud.z - p.y) / max(sun.y, 0.2);
    float cover = textureLod(uCloudCover, (uSkyCloud.xy + cloud / 12.0) / 256.0, 0.0).a;
    float f = (1.0 - uSkyShadow.x * cover * lit) * (1.0 + uSkyShadow.y * lit * (max(dot(n, sun), 0.0) - 0.5) * 0.4);
    return f * mix(vec3(1.0), vec3(1.08, 1.0, 0.88), uSkyShadow.z * lit);
}

float fogOf(vec3 p) {
    float d = uFogShape == 0 ? length(p) : max(length(p.xz), abs(p.y));
    return clamp((d - uFogRange.x) / max(uFogRange.y - uFogRange.x, 0.001), 0.0, 1.0) * uFogColor.a;
}

void main() {
    uint a = aBlock.x;
    ivec3 cell = ivec3(int(a & 15u), int((a >> 8) & 4095u) - 2048, int((a >> 4) & 15u));
    vec2 light = vec2(float((a >> 20) & 15u), float((a >> 24) & 15u));
    uint kind = a >> 28;
    ivec2 world = uColumnWorld + cell.xz;
    // Camera-relative corner of the block the blades stand in; integers first, so it stays exact.
    vec3 base = vec3(uColumnRel + cell) - uCamFrac;

    int per = 2 * uSegments + 4;
    int blade = gl_VertexID / per;
    int j = clamp(gl_VertexID - blade * per - 1, 0, per - 3);
    float t = float(j / 2) / float(uSegments);
    float side = float(j & 1) - 0.5;
    uint seed = hash(uint(world.x) ^ hash(uint(world.y) ^ hash(uint(cell.y) ^ hash(uint(blade)))));

    // Thinned by distance as DensityCurve counts: the last blade kept shrinks with the fraction,
    // and the blades kept widen to cover for those dropped.
    float d = length(base + vec3(0.5, 0.0, 0.5));
    float need = d >= uDensity.z ? 0.0 : uBladeCount * (d <= uDensity.x ? 1.0 : pow(uDensity.x / d, uDensity.y))
        * (uDensity.z > uDensity.w ? 1.0 - smoothstep(uDensity.w, uDensity.z, d) : 1.0);
    float keep = clamp(need - float(blade), 0.0, 1.0);
    float widen = min(uBlade.w, uBladeCount / max(need, 1.0));

    vec2 root;
    float h;
    vec2 wxz = vec2(world & 1023);
    vec4 noise = textureLod(uNoise, (wxz + 0.5) / 32.0, 0.0);
    if (kind == 0u) {
        root = vec2(rnd(seed), rnd(seed));
        // Poor patches crop the field; heightVariation spreads the blades below the full height.
        h = uBlade.x * (1.0 - uKinds.z * (1.0 - noise.r)) / (1.0 + uBlade.z * rnd(seed));
    } else {
        // A tuft: blades gather round the plant's stem, tallest in the middle.
        float r = sqrt(rnd(seed)) * 0.5;
        float angle = rnd(seed) * 6.2832;
        root = 0.5 + r * vec2(cos(angle), sin(angle));
        float top = kind == 1u ? uKinds.x : uKinds.y;
        h = mix(uBlade.x, top, 1.0 - r * 1.6) * (0.7 + 0.3 * rnd(seed));
    }

    // Shape from the biome's palette; with clumping the clump's own number decides, so one shape
    // grows in patches.
    int palette = int(aBlock.y >> 24);
    vec4 fa = uForms[palette * 2];
    vec4 fb = uForms[palette * 2 + 1];
    float pick = rnd(seed) < uShape.x ? noise.g : rnd(seed);
    float limits[7] = float[7](fa.x, fa.y, fa.z, fa.w, fb.x, fb.z, fb.w);
    int shape = 7;
    for (int i = 6; i >= 0; i--) {
        if (kind != 2u && pick < limits[i]) shape = i;
    }
    vec4 form = SHAPE[shape];
    h *= fb.y * (1.0 + (form.y - 1.0) * uShape.z) * keep;
    float halfWidth = uBlade.y * form.x * widen * keep * mix(1.0 - t, sin(3.1416 * t) * 0.8, form.w);
#ifdef VIVS_PACK
    halfWidth *= uPack.y;
#endif

    // Facing, lean, wind (a scrolling field plus gusts riding their front) and flutter.
    float facing = rnd(seed) * 6.2832;
    vec2 across = vec2(cos(facing), sin(facing));
    vec2 lean = vec2(-across.y, across.x) * (form.z * 0.4 + rnd(seed) * 0.2);
    vec2 at = wxz + root;
    float field = textureLod(uNoise, at / 32.0 + uWindScroll, 0.0).r;
    float gust = uGust.x * textureLod(uNoise, at / 128.0 + uGust.yz, 0.0).r;
    float sway = uWind.z * ((0.2 + 0.5 * field) * (1.0 + gust) + 0.12 * sin(uWind.w * 2.0 + rnd(seed) * 6.2832));
    vec2 bend = lean + uWind.xy * sway;
    vec3 foot = base + vec3(root.x, 0.0, root.y);
    for (int i = 0; i < uPusherCount; i++) {
        vec3 away = foot - uPushers[i].xyz;
        float reach = 1.0 - length(away.xz) / uPushers[i].w;
        if (reach > 0.0 && away.y > -1.5 && away.y < 1.0) bend += normalize(away.xz + 0.001) * reach * 1.5;
    }
    float amount = min(length(bend), 0.95);
    bend = amount > 0.0 ? normalize(bend) * amount : vec2(0.0);

    vec3 p = foot + vec3(across.x, 0.0, across.y) * side * 2.0 * halfWidth
        + vec3(bend.x * t * t, t * sqrt(1.0 - amount * amount * 0.6), bend.y * t * t) * h;
    if (shape == 0) p.xz += across * sin(t * 9.0 + facing) * 0.08 * h * t;
    vec3 n = normalize(vec3(-across.y, 1.0, across.x));

    // Colour: the blade's own pixel of the ground texture, or its average, by colorNoise (calmed
    // near and far as the denoiser calms textures); a soil-and-grass texture looks for a grass pixel.
    uint s = aBlock.z;
    vec2 sprite = vec2(float(s & 16383u), float((s >> 14) & 16383u));
    float edge = float(16u << ((s >> 28) & 7u));
    float calm = clamp(mix(uCalm.x, uCalm.y, smoothstep(uCalm.z, uCalm.w, d)), 0.0, 1.0);
    vec2 texel = floor(mix(vec2(edge * 0.5), min(root * edge, edge - 1.0), uColorNoise * (1.0 - calm))) + 0.5;
    vec3 tex = textureLod(uAtlas, (sprite + texel) / uAtlasSize, 0.0).rgb;
    vec3 avg = textureLod(uAtlas, (sprite + edge * 0.5) / uAtlasSize, log2(edge)).rgb;
    for (int i = 0; i < 4 && (s >> 31) != 0u; i++) {
        float hi = max(tex.r, max(tex.g, tex.b));
        if (hi > 0.0 && hi - min(tex.r, min(tex.g, tex.b)) >= 0.56 * hi) break;
        texel = floor(vec2(rnd(seed), rnd(seed)) * edge) + 0.5;
        tex = textureLod(uAtlas, (sprite + texel) / uAtlasSize, 0.0).rgb;
        avg = tex;
    }
    vec3 tint = vec3(uvec3(aBlock.y >> 16, aBlock.y >> 8, aBlock.y) & 255u) / 255.0;
    vec3 shade = tint * mix(vec3(1.0), SHAPE_TINT[shape], uShape.y)
        * uGradient.w * mix(uGradient.x, uGradient.y, pow(t, uGradient.z));
    vColor = mix(avg, tex, uColorNoise * (1.0 - calm)) * shade
        * textureLod(uLightmap, (light + 0.5) / 16.0, 0.0).rgb * skyLight(p, n, light.y);
    vFog = fogOf(p);
#ifdef VIVS_PACK
    vivs_packEmit(p, vec4(shade, 1.0), (sprite + texel) / uAtlasSize, ivec2(light * 16.0), n,
        (sprite + edge * 0.5) / uAtlasSize, uPack.x);
#else
    gl_Position = uProj * uModelView * vec4(p, 1.0);
#endif
}
