package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;

import org.joml.Matrix4f;

/**
 * The overworld's sky effects with this mod's clouds and weather: vanilla's overworld effects,
 * whose cloud and weather hooks hand the drawing to {@link CloudRenderer} and {@link WeatherFx}.
 * Each hook answers whether it drew, so the game keeps its own wherever the mod's are off.
 */
public final class NatureSkyEffects extends DimensionSpecialEffects.OverworldEffects {

    /** The effects id of the overworld's dimension type. */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("overworld");

    private NatureSkyEffects() {}

    public static void onRegisterDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(OVERWORLD, new NatureSkyEffects());
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                double camX, double camY, double camZ, Matrix4f projectionMatrix) {
        return CloudRenderer.render(poseStack.m_85850_().m_252922_(), projectionMatrix, partialTick, camX, camY, camZ);
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return WeatherFx.render(partialTick, camX, camY, camZ);
    }
}
