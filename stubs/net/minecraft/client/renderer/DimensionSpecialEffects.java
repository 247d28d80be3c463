package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's DimensionSpecialEffects with Forge's hooks on it: how a dimension's sky
 * is drawn. The height of its cloud layer (NaN for none), and the hooks through which a mod draws a
 * dimension's clouds and weather itself; each answers whether it drew, and where it did not (as
 * here, the base) the host draws its own.
 */
public class DimensionSpecialEffects {
    private final float cloudLevel;

    public DimensionSpecialEffects(float cloudLevel) {
        this.cloudLevel = cloudLevel;
    }

    /** The y of the cloud layer, or NaN in a dimension without clouds. */
    public float m_108871_() {
        return cloudLevel;
    }

    /** Draws the clouds; true when drawn, false to leave them to the game. */
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                double camX, double camY, double camZ, Matrix4f projectionMatrix) {
        return false;
    }

    /** Draws the rain and snow; true when drawn, false to leave them to the game. */
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return false;
    }

    /** The overworld's effects: clouds at 192. */
    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192f);
        }
    }
}
