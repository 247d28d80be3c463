package com.welnerio.vivsnature.client.render;

import net.minecraftforge.fml.ModList;

/**
 * Read-only observations about the renderers sharing the frame.
 */
public final class RendererCompat {

    private static String terrainRenderer;

    private RendererCompat() {
    }

    /** Name of the terrain renderer in use, detected once from the loaded mods. */
    public static String terrainRendererName() {
        // Sodium is checked first, so it is reported when both are loaded; the result is cached
        // for the session.
        if (terrainRenderer == null) {
            ModList mods = ModList.get();
            if (mods.isLoaded("sodium")) {
                terrainRenderer = "Sodium";
            } else if (mods.isLoaded("embeddium")) {
                terrainRenderer = "Embeddium";
            } else {
                terrainRenderer = "vanilla";
            }
        }
        return terrainRenderer;
    }

    public static boolean vanillaTerrain() {
        return "vanilla".equals(terrainRendererName());
    }

    /** Whether a shader pack is in use. */
    public static boolean shaderPackInUse() {
        return ShaderPackCompat.isShaderPackInUse();
    }
}
