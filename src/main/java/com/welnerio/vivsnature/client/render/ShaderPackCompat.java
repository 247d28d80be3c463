package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.NatureConfig;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.reflect.Method;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Access to the Iris pipeline, reflectively, so Iris stays optional. Every
 * lookup resolves lazily and falls back when Iris is absent.
 */
final class ShaderPackCompat {

    private static boolean resolved;
    private static Object api;
    private static Method inUse;
    private static Method shadowPass;

    private ShaderPackCompat() {
    }

    /** Debug switch that behaves as if a shader pack were in use. */
    private static final boolean ASIDE = Boolean.getBoolean("vivsnature.debug.aside");

    static boolean isShaderPackInUse() {
        if (ASIDE) {
            return true;
        }
        // The Iris lookup runs once; if it fails, every later call answers false without trying
        // again.
        if (!resolved) {
            resolved = true;
            try {
                Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = apiClass.getMethod("getInstance").invoke(null);
                inUse = apiClass.getMethod("isShaderPackInUse");
                shadowPass = apiClass.getMethod("isRenderingShadowPass");
            } catch (ReflectiveOperationException | LinkageError error) {
                api = null;
                inUse = null;
                shadowPass = null;
            }
        }
        if (inUse == null) {
            return false;
        }
        try {
            // Every call asks Iris again, so toggling a pack takes effect at once.
            return (Boolean) inUse.invoke(api);
        } catch (ReflectiveOperationException error) {
            return false;
        }
    }

    /** Whether Iris is currently rendering its shadow pass. */
    static boolean isRenderingShadowPass() {
        // Checking the method first skips the reflective call when Iris is absent.
        if (ASIDE || shadowPass == null || !isShaderPackInUse()) {
            return false;
        }
        try {
            return (Boolean) shadowPass.invoke(api);
        } catch (ReflectiveOperationException error) {
            return false;
        }
    }

    /** Whether the mod's water may render; under a shader pack only when configured. */
    static boolean waterAllowed() {
        if (ASIDE) {
            return false;
        }
        // Without a loaded config, the setting counts as off under a shader pack.
        return !isShaderPackInUse()
            || NatureConfig.isLoaded()
                && NatureConfig.WATER_WITH_SHADER_PACKS.get();
    }

    /** Whether the mod's grass may render; under a shader pack only when configured. */
    static boolean grassAllowed() {
        if (ASIDE) {
            return false;
        }
        return !isShaderPackInUse()
            || NatureConfig.isLoaded()
                && NatureConfig.GRASS_WITH_SHADER_PACKS.get();
    }

    /** The shader pack's id for the state, or -1 when unknown. */
    static int blockId(BlockState state) {
        // This is resolved separately from the API lookup, so it can fail on its own without
        // disabling isShaderPackInUse.
        if (!idsResolved) {
            idsResolved = true;
            try {
                Class<?> settings = Class.forName(
                    "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
                idSettings = settings.getField("INSTANCE").get(null);
                idGetter = settings.getMethod("getBlockStateIds");
            } catch (ReflectiveOperationException | LinkageError noIris) {
                idGetter = null;
            }
        }
        if (idGetter == null) {
            return -1;
        }
        try {
            // The map is fetched on each call, since the pack can replace it; a missing state or
            // wrong type gives -1.
            Object map = idGetter.invoke(idSettings);
            if (!(map instanceof Object2IntMap<?> ids)) {
                return -1;
            }
            return ids.getOrDefault(state, -1);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            return -1;
        }
    }

    private static boolean idsResolved;
    private static Object idSettings;
    private static Method idGetter;
}
