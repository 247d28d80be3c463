package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;

/**
 * Stand-in for blaze3d's RenderTarget: a framebuffer with an RGBA8 colour texture and,
 * optionally, a 24-bit depth texture. The host's main target is one of these, sized with the
 * window.
 */
public class RenderTarget {

    /** Width in pixels. */
    public int f_83915_;
    /** Height in pixels. */
    public int f_83916_;
    /** GL framebuffer name, -1 before the first allocation. */
    public int f_83920_ = -1;

    private final boolean useDepth;
    private int colorTexture = -1;
    private int depthTexture = -1;

    protected RenderTarget(int width, int height, boolean useDepth) {
        this.useDepth = useDepth;
        m_83941_(width, height, false);
    }

    /** Host: the main target, with depth, which the frame is drawn into. */
    public static RenderTarget main(int width, int height) {
        return new RenderTarget(width, height, true);
    }

    /** Host: the main target follows the window's framebuffer size. */
    public void resize(int width, int height) {
        m_83941_(width, height, false);
    }

    /**
     * Reallocates everything at the new size; the previous contents are lost.
     *
     * @param clearError read and drop a pending GL error afterwards
     */
    public void m_83941_(int width, int height, boolean clearError) {
        destroy();
        f_83915_ = width;
        f_83916_ = height;
        // The caller's framebuffer binding is kept, as resizing happens mid-frame too.
        int previous = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        f_83920_ = GL30C.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, f_83920_);

        colorTexture = TextureUtil.generateTextureId();
        allocate(colorTexture, GL11C.GL_RGBA8, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, width, height);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
            GL11C.GL_TEXTURE_2D, colorTexture, 0);
        if (useDepth) {
            depthTexture = TextureUtil.generateTextureId();
            allocate(depthTexture, GL14C.GL_DEPTH_COMPONENT24, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, width, height);
            // Sampled as plain depth values, not compared.
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, GL11C.GL_NONE);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT,
                GL11C.GL_TEXTURE_2D, depthTexture, 0);
        }
        int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, previous);
        GlStateManager._bindTexture(0);
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        if (clearError) {
            GL11C.glGetError();
        }
    }

    /** Binds the framebuffer for drawing, and sets the viewport to it when asked. */
    public void m_83947_(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) {
            GL11C.glViewport(0, 0, f_83915_, f_83916_);
        }
    }

    /** The colour texture's GL name. */
    public int m_83975_() {
        return colorTexture;
    }

    /** Host: copies the colour to the window's framebuffer at the given size. */
    public void blitToScreen(int width, int height) {
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, f_83920_);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, 0);
        GlStateManager._glBlitFrameBuffer(0, 0, f_83915_, f_83916_, 0, 0, width, height,
            GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
    }

    /** Host: frees the GL objects. */
    public void destroy() {
        if (f_83920_ >= 0) {
            GL30C.glDeleteFramebuffers(f_83920_);
            f_83920_ = -1;
        }
        if (colorTexture >= 0) {
            TextureUtil.releaseTextureId(colorTexture);
            colorTexture = -1;
        }
        if (depthTexture >= 0) {
            TextureUtil.releaseTextureId(depthTexture);
            depthTexture = -1;
        }
    }

    private static void allocate(int texture, int internalFormat, int format, int type, int width, int height) {
        GlStateManager._bindTexture(texture);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, 0L);
    }
}
