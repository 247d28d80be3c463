/*
 * Draws clouds as one fullscreen pass and tells the caller whether it did. render returns false
 * before touching GL state if the program, the level, the config, the SOFT_CLOUDS option,
 * SkyLighting.cloudsOn or a scene copy is missing, so the caller keeps the vanilla layer.
 * Otherwise it derives a step count, slab offset and ray reach, and may refresh SkyLightVolume. It
 * then binds the cloud texture, the volume and the depth copy, uploads uniforms and draws three
 * vertices with blending before restoring state.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.FloatBuffer;

import net.minecraft.client.CloudStatus;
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
 * Soft clouds. Replaces the vanilla cloud layer with a ray-marched slab drawn as a fullscreen pass.
 */
public final class CloudRenderer {
    static final int DEPTH_UNIT = 0;
    static final int CLOUDS_UNIT = 1;
    static final int VOLUME_UNIT = 2;

    /** Ray-march steps per configured cloud slice. */
    private static final int STEPS_PER_SLICE = 6;

    private static GlProgram program;
    private static int emptyVertexArray;

    /**
     * Linear blend: t = 0 gives a, and t = 1 gives b.
     */
    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

    private CloudRenderer() {}

    static void setProgram(GlProgram loaded) {
        if (program != null) program.close();
        program = loaded;
    }

    /** Draw the clouds, or return false so vanilla keeps them. */
    public static boolean render(
            Matrix4f modelView, Matrix4f projection, float partialTick, double camX, double camY, double camZ) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (program == null || level == null || !NatureConfig.isLoaded()) return false;
        if (!NatureConfig.SOFT_CLOUDS.get()) return false;
        if (!SkyLighting.cloudsOn) return false;
        if (!SceneCopy.capture(false)) return false;

        float thickness = NatureConfig.CLOUD_THICKNESS.get().floatValue();
        // With 8 slices this gives 48 steps, halved to 24 when m_92174_ returns FAST. With 4
        // slices it gives 24, which halves to 12 and is raised to the floor of 16.
        int steps = NatureConfig.CLOUD_SLICES.get().intValue() * STEPS_PER_SLICE;
        if (mc.f_91066_.m_92174_() == CloudStatus.FAST) steps = Math.max(16, steps / 2);

        // Cloud base relative to the camera, negative when the camera is above it. A cloudBase of
        // 192 at camY 70 gives 122.
        float base = SkyLighting.cloudBase - (float) camY;
        // Reach is m_193772_() × 32, at least 384 blocks. A value of 16 gives 512, while 8 gives
        // 256, raised to 384.
        float reach = Math.max(384f, mc.f_91066_.m_193772_() * 32f);

        // In dimensions with a ceiling, the sky light volume keeps clouds out of covered spaces.
        boolean interiors = NatureConfig.CLOUDS_AVOID_INTERIORS.get() && level.m_6042_().f_223549_();
        if (interiors) {
            SkyLightVolume.update(level, new Vec3(camX, camY, camZ));
            // Falls back to no volume when the update left no texture.
            interiors = SkyLightVolume.textureId() != 0;
        }

        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        if (emptyVertexArray == 0) emptyVertexArray = GL30C.glGenVertexArrays();

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Color uses straight alpha blending, while alpha accumulates as ONE /
        // ONE_MINUS_SRC_ALPHA.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        // Depth is bound last, so DEPTH_UNIT is the active unit afterwards.
        SkyLighting.bindCloudTexture(CLOUDS_UNIT);
        if (interiors) {
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + VOLUME_UNIT);
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, SkyLightVolume.textureId());
        }
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        RenderSystem.bindTexture(SceneCopy.depthTextureId());

        GlProgram p = program;
        GlStateManager._glUseProgram(p.id);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer mat = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(p.uniform("uModelView"), false, modelView.get(mat));
            GL20C.glUniformMatrix4fv(p.uniform("uInvProj"), false, INVERSE_PROJECTION
                    .set(projection)
                    .invert()
                    .get(mat));
        }
        // Packs base, thickness, reach and step count, with the step count sent as a float.
        GL20C.glUniform4f(p.uniform("uSlab"), base, thickness, reach, steps);
        // Blockiness 0 sends 0.5, 1 sends 0.0, and 0.25 sends 0.375.
        float blocky = NatureConfig.CLOUD_BLOCKINESS.get().floatValue();
        GL20C.glUniform4f(
                p.uniform("uCloud"),
                SkyLighting.cloudU,
                SkyLighting.cloudV,
                lerp(blocky, 0.5f, 0.0f),
                NatureConfig.CLOUD_OPACITY.get().floatValue());
        Vec3 color = level.m_104808_(partialTick);
        GL20C.glUniform3f(p.uniform("uColor"), (float) color.f_82479_, (float) color.f_82480_, (float) color.f_82481_);
        // Below the horizon the sun direction is flipped to point up and weighted 0.4, so sunY =
        // -0.3 sends (-sunX, 0.3, -sunZ, 0.4).
        boolean day = SkyLighting.sunY >= 0;
        float sign = day ? 1 : -1;
        GL20C.glUniform4f(
                p.uniform("uSun"), SkyLighting.sunX * sign, SkyLighting.sunY * sign, SkyLighting.sunZ * sign, day ? 1 : 0.4f);

        // Camera position relative to the sky light volume, x and z wrapped to its 256-block footprint.
        if (interiors) {
            // Y is made relative to the volume's minY and is not wrapped.
            GL20C.glUniform3f(p.uniform("uCameraMod"), wrap(camX, SkyLightVolume.SIZE), (float) (camY - SkyLightVolume.minY()), wrap(camZ, SkyLightVolume.SIZE));
            // The fourth component is (256 + 32) × 0.35 = 100.8.
            GL20C.glUniform4f(p.uniform("uVolume"), SkyLightVolume.SIZE, SkyLightVolume.height(), SkyLightVolume.SIZE, (256f + 32) * 0.35f);
        } else GL20C.glUniform4f(p.uniform("uVolume"), 0, 0, 0, 0); // all zero: no volume

        float[] fog = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(p.uniform("uFogColor"), fog[0], fog[1], fog[2], fog[3]);
        // Fog starts at 80% of the current shader fog end, so a fogEnd of 192 gives 153.6.
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Fog ends at the reach, so clouds fade out by where the ray stops instead of being cut off
        // there.
        GL20C.glUniform2f(p.uniform("uFogRange"), fogEnd * 0.8f, reach);

        // The profiler marks bracket only the draw call.
        FrameProfiler.mark(FrameProfiler.Mark.CLOUDS_START);
        GL30C.glBindVertexArray(emptyVertexArray);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        FrameProfiler.mark(FrameProfiler.Mark.CLOUDS_END);
        GL30C.glBindVertexArray(0);
        BufferUploader.m_231208_();
        GlStateManager._glUseProgram(previousProgram);

        // Unbinds the 3D volume only when it was bound. The cloud texture unit is not unbound
        // here.
        if (interiors) {
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + VOLUME_UNIT);
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
        }
        // Returns depth, blending and culling to their defaults and leaves DEPTH_UNIT active.
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        return true;
    }

    /** Seamless wrap for a repeating horizontal field. */
    private static float wrap(double v, double period) {
        // The result lies in [0, period): wrap(-1, 256) = 255 and wrap(300, 256) = 44.
        return (float) (v - Math.floor(v / period) * period);
    }
}
