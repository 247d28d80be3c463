/*
 * Keeps a private framebuffer whose color texture, plus a separate depth texture, receives a copy
 * of the currently bound texture-backed draw target, so a later pass can sample the scene while
 * still drawing into it. capture reads the live bindings, sizes the copies through ensure, blits
 * color, copies depth, puts the read and draw bindings back and rebuilds the color mipmaps. The
 * accessors report the ids and size of the latest allocation. restrict and end bracket such a
 * pass: restrict saves up to eight draw buffers and narrows output to the first, and end restores
 * the saved list.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/** A copy of the bound framebuffer's first color target and depth, for sampling while drawing to it. */
final class PackScene {
    /**
     * Has only the color texture attached, as attachment 0; the depth texture is filled by
     * copying, not by attachment.
     */
    private static int framebuffer;
    private static int texture;
    private static int depthTexture;
    private static int width;
    private static int height;
    /**
     * Holds DRAW_BUFFER0 to DRAW_BUFFER7 as read by restrict; savedCount is how many leading
     * entries end restores, 0 meaning nothing is saved.
     */
    private static final int[] SAVED_BUFFERS = new int[8];
    private static int savedCount;

    private PackScene() {
    }

    static int textureId() {
        return texture;
    }

    static int depthTextureId() {
        return depthTexture;
    }

    static int width() {
        return width;
    }

    static int height() {
        return height;
    }

    static boolean capture() {
        int source = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        // Binding 0 is the default framebuffer, which has no attachment to query, so capture only
        // proceeds on a framebuffer object.
        if (source == 0) {
            return false;
        }
        int attachment = GL11C.glGetInteger(GL20C.GL_DRAW_BUFFER0);
        // Draw buffer 0 may be GL_NONE or another non-attachment value, which the attachment query
        // below cannot take.
        if (attachment < GL30C.GL_COLOR_ATTACHMENT0 || attachment > GL30C.GL_COLOR_ATTACHMENT15) {
            return false;
        }
        int objectType = GL30C.glGetFramebufferAttachmentParameteri(
            GL30C.GL_DRAW_FRAMEBUFFER, attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        if (objectType != GL11C.GL_TEXTURE) {
            // Only texture-backed targets are copied.
            return false;
        }
        // The copy spans the viewport's width and height from the origin; the viewport's x and y
        // offset is not applied.
        int[] viewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        int captureWidth = viewport[2];
        int captureHeight = viewport[3];
        if (captureWidth <= 0 || captureHeight <= 0) {
            return false;
        }
        ensure(captureWidth, captureHeight);

        // Both the blit and the depth copy read from source through GL_READ_FRAMEBUFFER, so the
        // caller's read binding is saved and put back.
        int sourceRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, source);
        // The read buffer is per-framebuffer state, so it is read after source is bound for
        // reading and restored before the old read binding returns.
        int readBuffer = GL11C.glGetInteger(GL11C.GL_READ_BUFFER);
        GL11C.glReadBuffer(attachment);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30C.glBlitFramebuffer(0, 0, captureWidth, captureHeight,
            0, 0, captureWidth, captureHeight, GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST);
        // A copy into a depth-format texture reads the read framebuffer's depth buffer, still
        // source here, into depthTexture on the active unit.
        RenderSystem.bindTexture(depthTexture);
        GL11C.glCopyTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, 0, 0, captureWidth, captureHeight);
        GL11C.glReadBuffer(readBuffer);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, sourceRead);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, source);
        // The blit writes level 0 only, so the color mipmaps are rebuilt after each copy; the
        // color texture stays bound on the active texture unit afterwards.
        RenderSystem.bindTexture(texture);
        GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
        return true;
    }

    /**
     * Limits drawing to the first active draw buffer, saving the current set
     * so {@link #end()} can restore it.
     */
    static void restrict() {
        // Example: saved buffers [attachment 0, attachment 1, NONE, attachment 3, NONE...] give
        // savedCount 4, keeping the inner GL_NONE so the order is restored exactly.
        int colorBuffer = GL11C.glGetInteger(GL20C.GL_DRAW_BUFFER0);
        savedCount = 0;
        for (int buffer = 0; buffer < SAVED_BUFFERS.length; buffer++) {
            SAVED_BUFFERS[buffer] = GL11C.glGetInteger(GL20C.GL_DRAW_BUFFER0 + buffer);
            if (SAVED_BUFFERS[buffer] != GL11C.GL_NONE) {
                savedCount = buffer + 1;
            }
        }
        // A second restrict before end overwrites the saved set with the narrowed one.
        GL20C.glDrawBuffers(colorBuffer);
    }

    static void end() {
        // Zeroing savedCount makes a repeated end, or an end without restrict, do nothing.
        if (savedCount > 0) {
            int[] buffers = new int[savedCount];
            System.arraycopy(SAVED_BUFFERS, 0, buffers, 0, savedCount);
            GL20C.glDrawBuffers(buffers);
            savedCount = 0;
        }
    }

    private static void ensure(int w, int h) {
        // Reallocates only on a size change; the first call also creates the texture, depth
        // texture and framebuffer ids.
        if (texture != 0 && w == width && h == height) {
            return;
        }
        if (texture == 0) {
            texture = TextureUtil.generateTextureId();
            depthTexture = TextureUtil.generateTextureId();
            framebuffer = GL30C.glGenFramebuffers();
        }
        width = w;
        height = h;
        RenderSystem.bindTexture(texture);
        // Half-float RGBA keeps values above 1 from a high-range source target.
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA16F, w, h, 0, GL11C.GL_RGBA, GL11C.GL_FLOAT, 0L);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR_MIPMAP_LINEAR);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_BASE_LEVEL, 0);
        // A high max level lets glGenerateMipmap build the whole chain down to 1x1; for 1920x1080
        // that is levels 0 to 10.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 1000);
        GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);

        RenderSystem.bindTexture(depthTexture);
        // The depth texture has one level and nearest filtering, with compare mode off so it
        // samples as plain depth values.
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL14C.GL_DEPTH_COMPONENT24, w, h, 0,
            GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, 0L);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, GL11C.GL_NONE);

        // Attaching needs the copy framebuffer bound for drawing, so the caller's draw binding is
        // saved and restored around it.
        int previous = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
            GL11C.GL_TEXTURE_2D, texture, 0);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previous);
    }
}
