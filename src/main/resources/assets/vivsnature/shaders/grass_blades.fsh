#version 150
// Grass blades: the colour worked out per vertex, under the fog. In a shader pack's program the
// pack's own fragment code colours them (PackProgram.join renames its main to vivs_pack_main).
in vec3 vColor;
in float vFog;

uniform vec4 uFogColor;

#ifndef VIVS_PACK
out vec4 fragColor;
#endif

void main() {
#ifdef VIVS_PACK
    vivs_pack_main();
#else
    fragColor = vec4(mix(vColor, uFogColor.rgb, vFog), 1.0);
#endif
}
