/*
 * Adds warm lava light to the finished scene in one full-screen pass. It first refreshes the lava
 * and block light volumes around the camera and copies the scene's color and depth. Those
 * textures, the optional sky volume and the lightmap are then bound to fixed units, the uniforms
 * are set, one triangle is drawn and GL state is put back. The pass does nothing unless a program
 * is set, the config is loaded, no shader pack is active, the strength is positive, both volumes
 * have textures of equal height and the scene copy succeeds.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

/**
 * Warm light from lava: a full-screen pass over a copy of the scene that
 * reconstructs positions from the copied depth and lights them from the lava,
 * sky and block light volumes. Skipped while a shader pack is in use.
 *
 * <p>Samplers: 0 scene depth, 1 lava volume, 2 sky light volume, 3 scene color,
 * 4 block light volume, 5 lightmap, 6 the lava volume's owned texture.</p>
 */
public final class LavaLight {

    private static final int DEPTH_UNIT = 0;
    private static final int LAVA_UNIT = 1;
    private static final int SKY_UNIT = 2;
    private static final int SCENE_UNIT = 3;
    private static final int BLOCK_UNIT = 4;
    private static final int LIGHTMAP_UNIT = 5;
    private static final int OWNED_UNIT = 6;
    /** Far end of the light range in blocks. */
    private static final float NORMAL_RANGE = 192.0f;
    /**
     * RGB tints sent as uNear and uFar; both favour red, and the far tint has much less green and
     * blue.
     */
    private static final float[] NEAR = {1.45f, 1.15f, 0.55f};
    private static final float[] FAR = {1.35f, 0.42f, 0.16f};
    /**
     * Set through setProgram; while it is null, render returns at once.
     */
    private static GlProgram program;
    /**
     * Created on the first render and reused, since the triangle's corners come from the vertex
     * shader and need no attributes.
     */
    private static int emptyVertexArray;
    /**
     * Reused each frame to hold the inverted projection matrix.
     */
    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

    private LavaLight() {
    }

    /**
     * Takes over the loaded program and closes the one it replaces; passing null turns the pass
     * off.
     */
    static void setProgram(GlProgram loaded) {
        if (program != null) {
            program.close();
        }
        program = loaded;
    }

    public static void render(ClientLevel level, Matrix4f modelView, Matrix4f projection, Vec3 cameraPos) {
        if (program == null || level == null || !NatureConfig.isLoaded()
                || ShaderPackCompat.isShaderPackInUse()) {
            return;
        }

        float strength = NatureConfig.LAVA_WARM_LIGHT.get().floatValue();
        if (strength <= 0.0f) {
            return;
        }
        LavaLightVolume.update(level, cameraPos);
        BlockLightVolume.update(level, cameraPos);
        // Both volumes are sampled with the single uVolume size built from the lava volume, so
        // their heights must match.
        if (LavaLightVolume.textureId() == 0 || BlockLightVolume.textureId() == 0
                || BlockLightVolume.height() != LavaLightVolume.height()) {
            return;
        }
        if (!SceneCopy.capture(true)) {
            return;
        }

        // The sky volume is only used when it covers the same vertical range.
        boolean sky = level.m_6042_().f_223549_()
                && SkyLightVolume.textureId() != 0
                && SkyLightVolume.height() == LavaLightVolume.height()
                && SkyLightVolume.minY() == LavaLightVolume.minY();
        // Saved so the program that was active before can be restored after the draw.
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        if (emptyVertexArray == 0) {
            emptyVertexArray = GL30C.glGenVertexArrays();
        }
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // Alpha is left untouched.
        RenderSystem.colorMask(true, true, true, false);
        RenderSystem.disableBlend();

        // The 3D volumes are bound with raw GL calls to the 3D target, while the 2D textures below
        // go through RenderSystem.
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + LAVA_UNIT);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, LavaLightVolume.textureId());
        if (sky) {
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + SKY_UNIT);
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, SkyLightVolume.textureId());
        }
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + BLOCK_UNIT);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, BlockLightVolume.textureId());
        // Makes the lightmap the shader texture in slot 2.
        Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
        // Read back after the call above so the lightmap can be moved onto unit 5.
        int lightmap = RenderSystem.getShaderTexture(2);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + OWNED_UNIT);
        RenderSystem.bindTexture(LavaLightVolume.ownedTextureId());
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + LIGHTMAP_UNIT);
        RenderSystem.bindTexture(lightmap);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + SCENE_UNIT);
        RenderSystem.bindTexture(SceneCopy.colorTextureId());
        // Unit 0 is bound last, so it is the active unit when the draw happens.
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        RenderSystem.bindTexture(SceneCopy.depthTextureId());

        GlProgram p = program;
        GlStateManager._glUseProgram(p.id);
        // One stack buffer serves both matrices, because each upload reads it before it is
        // overwritten.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(p.uniform("uModelView"), false, modelView.get(matrix));
            GL20C.glUniformMatrix4fv(p.uniform("uInvProj"), false,
                    INVERSE_PROJECTION.set(projection).invert().get(matrix));
        }
        // X and z are wrapped into the volume's horizontal period, and y is measured from the
        // volume's bottom.
        GL20C.glUniform3f(p.uniform("uCameraMod"),
                wrap(cameraPos.f_82479_, LavaLightVolume.SIZE), (float) (cameraPos.f_82480_ - LavaLightVolume.minY()),
                wrap(cameraPos.f_82481_, LavaLightVolume.SIZE));
        GL20C.glUniform3f(p.uniform("uVolume"), LavaLightVolume.SIZE, LavaLightVolume.height(), LavaLightVolume.SIZE);
        // With NORMAL_RANGE at 192, uRange becomes (96, 192, 0, 0).
        float volumeReach = NORMAL_RANGE / 2.0f;
        GL20C.glUniform4f(p.uniform("uRange"), volumeReach, NORMAL_RANGE, 0.0f, 0.0f);
        // Packs strength, a daylight factor (0.85 times daylight, or 0 without sky), the lava
        // reach, and a 1 or 0 sky flag.
        GL20C.glUniform4f(p.uniform("uWarm"), strength,
                sky ? 0.85f * SkyLighting.daylight : 0.0f, LavaLightVolume.REACH, sky ? 1.0f : 0.0f);
        GL20C.glUniform3f(p.uniform("uNear"), NEAR[0], NEAR[1], NEAR[2]);
        GL20C.glUniform3f(p.uniform("uFar"), FAR[0], FAR[1], FAR[2]);
        float[] fogColor = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(p.uniform("uFogColor"), fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        GL20C.glUniform2f(p.uniform("uFogRange"),
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
        GL20C.glUniform1i(p.uniform("uFogShape"), RenderSystem.getShaderFogShape().m_202324_());
        // Full-screen triangle generated in the vertex shader.
        GL30C.glBindVertexArray(emptyVertexArray);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        GL30C.glBindVertexArray(0);

        BufferUploader.m_231208_();
        GlStateManager._glUseProgram(previousProgram);
        // Only the 3D targets are cleared; the 2D units keep their bindings.
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + LAVA_UNIT);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + BLOCK_UNIT);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
        if (sky) {
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + SKY_UNIT);
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
        }
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        // Masks, depth test and culling are set back to enabled, whatever their state was before
        // the pass.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    /**
     * Floored modulo that stays in [0, period) for negative input; for example wrap(-5, 64) gives
     * -5 - (-1 * 64) = 59.
     */
    private static float wrap(double value, double period) {
        return (float) (value - Math.floor(value / period) * period);
    }
}
