package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.welnerio.vivsnature.NatureConfig;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

/**
 * Pushes the wind and sway parameters to the terrain shaders that declare them, and binds the
 * noise texture they sample.
 */
public final class TerrainSway {
    /** The unit the noise texture sits on for the terrain shaders. */
    private static final int NOISE_SAMPLER = 3;
    /** World tile of the noise texture, in blocks. */
    private static final float NOISE_TILE = 32f;

    /** True when the checked terrain shaders took the sway uniforms on the last apply. */
    private static boolean available;

    private TerrainSway() {}

    /** Whether the terrain shaders declare and received the sway uniforms. */
    public static boolean isAvailable() {
        return available;
    }

    /**
     * Computes the sway amounts, pushes them and the wind state to the terrain shaders, and
     * records whether they took them. The amounts are 0 when the noise is missing, the config is
     * not loaded, a shader pack is active or the option is off.
     */
    public static void apply(Vec3 cameraPos) {
        int noise = GrassRenderer.noiseTextureId();
        boolean enabled = noise != 0
                && NatureConfig.isLoaded() && !ShaderPackCompat.isShaderPackInUse();
        float plants = enabled && NatureConfig.SWAY_PLANTS.get()
                ? NatureConfig.PLANT_SWAY.get().floatValue() : 0f;
        float leaves = enabled && NatureConfig.SWAY_LEAVES.get()
                ? NatureConfig.LEAF_SWAY.get().floatValue() : 0f;

        // Every shader is set, no short-circuit; only the first and last decide availability.
        boolean loaded = set(GameRenderer.m_172646_(), cameraPos, plants, leaves);
        set(GameRenderer.m_172640_(), cameraPos, plants, leaves);
        loaded &= set(GameRenderer.m_172643_(), cameraPos, plants, leaves);

        available = loaded;
        // Without noise the sampler is left as it is, and sway is already 0.
        if (noise != 0) {
            RenderSystem.setShaderTexture(NOISE_SAMPLER, noise);
        }
    }

    private static boolean set(ShaderInstance shader, Vec3 cameraPos, float plants, float leaves) {
        if (shader == null) {
            return false;
        }
        Uniform wind = shader.m_173348_("VivsWind");
        Uniform sway = shader.m_173348_("VivsSway");
        Uniform camera = shader.m_173348_("VivsCamera");
        Uniform gust = shader.m_173348_("VivsGust");
        // All four uniforms are required. A shader missing any of them reports false and gets no
        // values.
        if (wind == null || sway == null || camera == null || gust == null) {
            return false;
        }
        wind.m_5805_(WindState.directionX, WindState.directionZ, WindState.strength, WindState.flutterPhase);
        sway.m_5805_(plants, leaves, WindState.scrollX, WindState.scrollZ);
        gust.m_5805_(WindState.gust, WindState.frontX, WindState.frontZ, 0f);

        // Camera position wrapped to the noise tile, keeping float precision far from the origin.
        camera.m_5889_(mod(cameraPos.f_82479_), mod(cameraPos.f_82480_), mod(cameraPos.f_82481_));
        return true;
    }

    private static float mod(double value) {
        return (float)(value - Math.floor(value / NOISE_TILE) * NOISE_TILE);
    }
}
