package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;

/**
 * Stand-in for blaze3d's RenderSystem. GL state calls go straight to OpenGL; the shader state
 * (textures per sampler slot, fog, matrices) is what the host sets for the frame and what the
 * mod and {@link net.minecraft.client.renderer.ShaderInstance#m_173363_()} read back.
 */
public class RenderSystem {

    /** Shader texture slots, as many as the core shaders name (Sampler0 .. Sampler11). */
    public static final int SHADER_TEXTURES = 12;

    private static final int[] shaderTextures = new int[SHADER_TEXTURES];
    private static final float[] fogColor = {0f, 0f, 0f, 0f};
    private static float fogStart;
    // Far fog until the host sets the frame's, so nothing is fogged by accident.
    private static float fogEnd = 1024f;
    private static FogShape fogShape = FogShape.SPHERE;
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4f modelViewMatrix = new Matrix4f();

    private RenderSystem() {}

    public static void activeTexture(int unit) {
        GL13C.glActiveTexture(unit);
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static void enableBlend() {
        GL11C.glEnable(GL11C.GL_BLEND);
    }

    public static void disableBlend() {
        GL11C.glDisable(GL11C.GL_BLEND);
    }

    public static void blendFunc(int source, int dest) {
        GL11C.glBlendFunc(source, dest);
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        GL11C.glBlendFunc(source.value, dest.value);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceRgb, GlStateManager.DestFactor destRgb,
                                         GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
        GL14C.glBlendFuncSeparate(sourceRgb.value, destRgb.value, sourceAlpha.value, destAlpha.value);
    }

    /** Plain alpha blending, which is what the mod restores after its own blend modes. */
    public static void defaultBlendFunc() {
        GL14C.glBlendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ZERO);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11C.glColorMask(red, green, blue, alpha);
    }

    public static void enableDepthTest() {
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL11C.glDisable(GL11C.GL_DEPTH_TEST);
    }

    public static void depthFunc(int func) {
        GL11C.glDepthFunc(func);
    }

    public static void depthMask(boolean write) {
        GL11C.glDepthMask(write);
    }

    public static void enableCull() {
        GL11C.glEnable(GL11C.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL11C.glDisable(GL11C.GL_CULL_FACE);
    }

    public static void enablePolygonOffset() {
        GL11C.glEnable(GL11C.GL_POLYGON_OFFSET_FILL);
    }

    public static void disablePolygonOffset() {
        GL11C.glDisable(GL11C.GL_POLYGON_OFFSET_FILL);
    }

    public static void polygonOffset(float factor, float units) {
        GL11C.glPolygonOffset(factor, units);
    }

    /** Puts a texture in a shader slot; shaders read it as Sampler{slot} when applied. */
    public static void setShaderTexture(int slot, int texture) {
        if (slot >= 0 && slot < SHADER_TEXTURES) {
            shaderTextures[slot] = texture;
        }
    }

    /** Puts a texture the texture manager knows in a shader slot; unknown ones leave it empty. */
    public static void setShaderTexture(int slot, ResourceLocation location) {
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(location);
        setShaderTexture(slot, texture != null ? texture.m_117963_() : 0);
    }

    public static int getShaderTexture(int slot) {
        return slot >= 0 && slot < SHADER_TEXTURES ? shaderTextures[slot] : 0;
    }

    /** Host: the frame's fog, set before the level is drawn. */
    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        fogColor[0] = red;
        fogColor[1] = green;
        fogColor[2] = blue;
        fogColor[3] = alpha;
    }

    /** Host: opaque fog of the given colour. */
    public static void setShaderFogColor(float red, float green, float blue) {
        setShaderFogColor(red, green, blue, 1f);
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static void setShaderFogShape(FogShape shape) {
        fogShape = shape;
    }

    /** The live array, as callers only read it. */
    public static float[] getShaderFogColor() {
        return fogColor;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static FogShape getShaderFogShape() {
        return fogShape;
    }

    /** Host: the frame's matrices, copied so later changes by the caller don't leak in. */
    public static void setProjectionMatrix(Matrix4f projection) {
        projectionMatrix.set(projection);
    }

    public static void setModelViewMatrix(Matrix4f modelView) {
        modelViewMatrix.set(modelView);
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }
}
