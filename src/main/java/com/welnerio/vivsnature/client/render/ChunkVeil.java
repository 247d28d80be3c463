/*
 * Hides not-yet-ready chunks in two steps that must run in order each frame. prepare clears a 64 ×
 * 64 byte mask and has GrassRenderer.veil fill it around the camera's chunk. It then uploads the
 * mask as a single-channel texture, blits the main target's color into the sky target and sets
 * veiling. render consumes that flag once: it binds the mask, the sky copy and the SceneCopy depth
 * texture to three units, draws three vertices with the loaded program, and restores the GL state
 * it changed.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Hides chunks that are not ready yet. A per-chunk mask around the camera is filled each frame and,
 * together with a copy of the frame taken in {@link #prepare}, drawn over the scene in {@link #render}.
 */
public final class ChunkVeil {
    /**
     * Mask side in cells. The buffer holds SIZE × SIZE = 4096 bytes, and the same value goes to
     * GrassRenderer.veil and sets the texture size.
     */
    private static final int SIZE = 64;
    /**
     * render binds these units in the order mask, sky, depth, so unit 0 is left active.
     */
    private static final int DEPTH_UNIT = 0, SKY_UNIT = 1, MASK_UNIT = 2;

    private static GlProgram program;
    /**
     * Created lazily on the first draw. It has no vertex attributes, so the three drawn vertices
     * receive no buffer data.
     */
    private static int emptyVertexArray;
    /**
     * Zero until the first prepare that passes all its checks creates the texture.
     */
    private static int maskTexture;
    /**
     * Zero-filled off-heap buffer, reused every frame and handed directly to glTexImage2D.
     */
    private static final ByteBuffer MASK = MemoryUtil.memCalloc(SIZE * SIZE);

    /** Copy of the main target taken in prepare; resized when the main target's size changes. */
    private static TextureTarget sky;

    /** Only true when the mask is worth drawing, so we never bind a texture we didn't fill. */
    private static boolean veiling;

    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

    private ChunkVeil() {}

    /**
     * Closes the previous program before replacing it. After a null, both prepare and render
     * return early.
     */
    static void setProgram(GlProgram loaded) {
        if (program != null) program.close();
        program = loaded;
    }

    /** Build the chunk mask and copy the frame it was built against. */
    public static void prepare(ClientLevel level, Vec3 cameraPos) {
        // Cleared first, so any early return below leaves render with nothing to draw.
        veiling = false;
        Minecraft mc = Minecraft.m_91087_();
        if (program == null || !NatureConfig.isLoaded() || !NatureConfig.HIDE_UNREADY_CHUNKS.get()) return;
        if (ShaderPackCompat.isShaderPackInUse() || Minecraft.m_91085_()) return;

        // Zero the whole mask so cells from the previous frame do not stay veiled.
        MemoryUtil.memSet(MASK, 0);
        // Floor and then shift right by 4 round toward negative infinity: x = -0.5 gives -1 >> 4 =
        // -1, and x = 31.9 gives 31 >> 4 = 1. A zero return means there is nothing to hide.
        int veiled = GrassRenderer.veil(
                level,
                Mth.m_14107_(cameraPos.f_82479_) >> 4,
                Mth.m_14107_(cameraPos.f_82481_) >> 4,
                MASK,
                SIZE);
        if (veiled == 0) return;

        RenderTarget main = mc.m_91385_();
        if (main.f_83915_ <= 0 || main.f_83916_ <= 0) return;

        // Nearest filtering keeps each cell's edge sharp. A max level of 0 makes the single level
        // complete without mipmaps.
        if (maskTexture == 0) {
            maskTexture = GL11C.glGenTextures();
            RenderSystem.bindTexture(maskTexture);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        } else RenderSystem.bindTexture(maskTexture);
        // The rows are byte-packed with no row length or skips, so unpack settings left by other
        // code cannot shift the upload. Alignment goes back to 4 afterwards.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GL11C.glTexImage2D(
                GL11C.GL_TEXTURE_2D,
                0,
                GL30C.GL_R8,
                SIZE,
                SIZE,
                0,
                GL11C.GL_RED,
                GL11C.GL_UNSIGNED_BYTE,
                MASK);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
        RenderSystem.bindTexture(0);

        // Copy the current color buffer of the main target into the sky target.
        if (sky == null) {
            // Created on first use, then resized whenever its f_83915_ or f_83916_ differs from
            // the main target's.
            sky = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
        } else if (sky.f_83915_ != main.f_83915_ || sky.f_83916_ != main.f_83916_) {
            sky.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        // Saved so that after the blit the caller's draw and read framebuffers are bound as
        // before.
        int previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, sky.f_83920_);
        GlStateManager._glBlitFrameBuffer(
                0,
                0,
                main.f_83915_,
                main.f_83916_,
                0,
                0,
                main.f_83915_,
                main.f_83916_,
                GL30C.GL_COLOR_BUFFER_BIT,
                GL11C.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);

        // Set only after both the mask upload and the copy have happened in this call.
        veiling = true;
    }

    /** Draws the veil. Does nothing unless prepare filled the mask this frame. */
    public static void render(Matrix4f modelView, Matrix4f projection, Vec3 cameraPos) {
        if (!veiling) return;
        // Reset at once, so a second render in the same frame draws nothing, even if the capture
        // below fails.
        veiling = false;
        if (program == null || !SceneCopy.capture(false)) return;

        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        if (emptyVertexArray == 0) emptyVertexArray = GL30C.glGenVertexArrays();

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_ALWAYS); // every fragment passes the fixed-function depth test
        // With the test forced to pass and depth writes on, whatever depth this pass outputs
        // replaces the stored depth.
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        // Alpha is left untouched.
        RenderSystem.colorMask(true, true, true, false);

        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + MASK_UNIT);
        RenderSystem.bindTexture(maskTexture);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + SKY_UNIT);
        RenderSystem.bindTexture(sky.m_83975_());
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        RenderSystem.bindTexture(SceneCopy.depthTextureId());

        GlProgram p = program;
        GlStateManager._glUseProgram(p.id);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer mat = stack.mallocFloat(16);
            // One 16-float buffer holds both matrices in turn. Each upload reads it before the
            // next get overwrites it.
            GL20C.glUniformMatrix4fv(p.uniform("uInvProj"), false, INVERSE_PROJECTION
                    .set(projection)
                    .invert()
                    .get(mat));
            GL20C.glUniformMatrix4fv(p.uniform("uModelView"), false, modelView.get(mat));
        }
        // Camera position with x and z wrapped to a 1024-block period.
        double modulus = 1024.0;
        // Wrapping keeps x and z in [0, 1024), so float precision holds far from the origin. For
        // example, x = -10 gives -10 - (-1 × 1024) = 1014. Y is passed unwrapped.
        GL20C.glUniform3f(
                p.uniform("uCameraMod"),
                (float) (cameraPos.f_82479_ - Math.floor(cameraPos.f_82479_ / modulus) * modulus),
                (float) cameraPos.f_82480_,
                (float) (cameraPos.f_82481_ - Math.floor(cameraPos.f_82481_ / modulus) * modulus));

        GL30C.glBindVertexArray(emptyVertexArray);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        GL30C.glBindVertexArray(0);
        BufferUploader.m_231208_();
        GlStateManager._glUseProgram(previousProgram);

        // Unbinds the mask and the sky copy. The depth unit stays bound and active, depth testing
        // stays enabled, and the depth function returns to LEQUAL.
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + MASK_UNIT);
        RenderSystem.bindTexture(0);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + SKY_UNIT);
        RenderSystem.bindTexture(0);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        RenderSystem.enableCull();
    }
}
