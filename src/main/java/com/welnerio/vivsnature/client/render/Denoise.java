/*
 * Runs one fullscreen smoothing pass over the scene color when enabled. render checks the config
 * and shader-pack state and skips when both near and far amounts are at most zero. Otherwise it
 * captures with SceneCopy.capture(true), binds the color and depth copies, and draws three
 * vertices that write RGB only. amounts() reports the same settings to other code, with zero
 * amounts whenever the pass is inactive.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

/**
 * Spatial denoiser. Smooths the scene color over a depth-aware kernel whose strength goes from a near
 * amount to a far amount with distance. Skipped while a shader pack is in use.
 */
public final class Denoise {
    private static final int SCENE_UNIT = 0;
    private static final int DEPTH_UNIT = 1;

    /** Upper bound on the kernel radius in pixels. */
    private static final float MAX_RADIUS_PIXELS = 20f;

    private static GlProgram program;
    private static int emptyVertexArray;

    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

    private Denoise() {}

    static void setProgram(GlProgram loaded) {
        if (program != null) program.close();
        program = loaded;
    }

    private static boolean active() {
        return program != null && NatureConfig.isLoaded()
                && NatureConfig.DENOISE_ENABLED.get() && !ShaderPackCompat.isShaderPackInUse();
    }

    /** {@code [near, far, farStart, farStart * 3]}, with zero amounts when the denoiser is off. */
    static float[] amounts() {
        // Inactive values: zero near and far amounts with a placeholder range of 1 and 2.
        if (!active()) return new float[] {0, 0, 1, 2};
        // A farStart of 32 gives {near, far, 32, 96}, the same layout render uploads as uAmount.
        float farStart = NatureConfig.DENOISE_FAR_START.get().floatValue();
        return new float[] {
            NatureConfig.DENOISE_NEAR.get().floatValue(),
            NatureConfig.DENOISE_FAR.get().floatValue(),
            farStart,
            farStart * 3
        };
    }

    public static void render(Matrix4f projection) {
        if (program == null || !NatureConfig.isLoaded() || !NatureConfig.DENOISE_ENABLED.get()) return;
        if (ShaderPackCompat.isShaderPackInUse()) return;
        float near = NatureConfig.DENOISE_NEAR.get().floatValue();
        float far = NatureConfig.DENOISE_FAR.get().floatValue();
        // Nothing to smooth when both amounts are zero or negative. One positive amount is enough
        // to run.
        if (near <= 0 && far <= 0) return;
        // Unlike the cloud and veil passes it captures with true, and it then reads the color copy
        // as well as depth.
        if (!SceneCopy.capture(true)) return;

        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        if (emptyVertexArray == 0) emptyVertexArray = GL30C.glGenVertexArrays();

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        // Alpha stays untouched.
        RenderSystem.colorMask(true, true, true, false);

        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        RenderSystem.bindTexture(SceneCopy.depthTextureId());
        // Scene color is bound last, so unit 0 stays active.
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + SCENE_UNIT);
        RenderSystem.bindTexture(SceneCopy.colorTextureId());

        GlProgram p = program;
        GlStateManager._glUseProgram(p.id);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer mat = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(
                    p.uniform("uInvProj"),
                    false,
                    INVERSE_PROJECTION.set(projection).invert().get(mat));
        }

        float farStart = NatureConfig.DENOISE_FAR_START.get().floatValue();
        GL20C.glUniform4f(p.uniform("uAmount"), near, far, farStart, farStart * 3);

        // Radius, tolerance, pixels per block at unit distance, and the pixel cap on the radius.
        float pixelsPerBlock = projection.m11() * SceneCopy.height() * 0.5f;
        GL20C.glUniform4f(
                p.uniform("uKernel"),
                NatureConfig.DENOISE_RADIUS.get().floatValue(),
                NatureConfig.DENOISE_TOLERANCE.get().floatValue(),
                pixelsPerBlock,
                MAX_RADIUS_PIXELS);

        GL30C.glBindVertexArray(emptyVertexArray);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        GL30C.glBindVertexArray(0);
        BufferUploader.m_231208_();
        GlStateManager._glUseProgram(previousProgram);

        // Blending is left disabled, as it was set above.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }
}
