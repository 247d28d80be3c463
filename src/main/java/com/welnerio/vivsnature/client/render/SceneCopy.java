package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;

/**
 * A copy of the main render target's depth, and of its colour when asked, for full-screen and
 * surface passes that sample the scene they draw over. The textures follow the main target's
 * size.
 */
public final class SceneCopy {
    private static int framebuffer;
    private static int colorTexture;
    private static int depthTexture;
    private static int width;
    private static int height;

    private SceneCopy() {}

    static int colorTextureId() {
        return colorTexture;
    }

    static int depthTextureId() {
        return depthTexture;
    }

    static int height() {
        return height;
    }

    /**
     * Copies the main target as it is now. Every call copies again, since passes earlier in the
     * frame may have drawn over what the last copy saw.
     *
     * @param withColor also copy the colour; depth is always copied.
     * @return false, with no GL state changed, when there is no main target to copy.
     */
    static boolean capture(boolean withColor) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) {
            return false;
        }
        ensure(main.f_83915_, main.f_83916_);

        // Both bindings are saved so the caller keeps drawing where it was.
        int previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.f_83920_);
        if (withColor) {
            // The copy framebuffer holds only the colour texture, so the blit moves colour alone.
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
            GlStateManager._glBlitFrameBuffer(0, 0, width, height, 0, 0, width, height,
                GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST);
        }
        // Depth is copied with a texture copy rather than a blit, which would need the main
        // target's depth format to match ours exactly.
        RenderSystem.bindTexture(depthTexture);
        GL11C.glCopyTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        RenderSystem.bindTexture(0);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);
        return true;
    }

    /** Creates the textures on first use and reallocates them, same ids, when the size changes. */
    private static void ensure(int w, int h) {
        if (colorTexture != 0 && w == width && h == height) {
            return;
        }
        if (colorTexture == 0) {
            colorTexture = TextureUtil.generateTextureId();
            depthTexture = TextureUtil.generateTextureId();
            framebuffer = GL30C.glGenFramebuffers();
        }
        width = w;
        height = h;
        // Linear colour, so refraction and blur offsets sample smoothly between pixels.
        allocate(colorTexture, GL11C.GL_RGBA8, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, GL11C.GL_LINEAR);
        allocate(depthTexture, GL14C.GL_DEPTH_COMPONENT24, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, GL11C.GL_NEAREST);
        // Read as plain depth values, not compared.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, GL11C.GL_NONE);
        RenderSystem.bindTexture(0);

        int previous = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
            GL11C.GL_TEXTURE_2D, colorTexture, 0);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previous);
    }

    private static void allocate(int texture, int internalFormat, int format, int type, int filter) {
        RenderSystem.bindTexture(texture);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, 0L);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, filter);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, filter);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        // One level only, so the texture is complete without mipmaps.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
    }
}
