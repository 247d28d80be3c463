package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/**
 * Stand-in for blaze3d's GlStateManager: the raw GL calls the mod makes through it, forwarded
 * to OpenGL. Nothing is cached, so the mod's own direct GL calls can never leave it stale.
 */
public class GlStateManager {

    private GlStateManager() {}

    public static void _glUseProgram(int program) {
        GL20C.glUseProgram(program);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30C.glBindFramebuffer(target, framebuffer);
    }

    public static void _bindTexture(int texture) {
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1,
                                          int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
        GL30C.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
    }

    /** Source blend factors, each carrying its GL enum. */
    public enum SourceFactor {
        ONE(GL11C.GL_ONE),
        ONE_MINUS_DST_COLOR(GL11C.GL_ONE_MINUS_DST_COLOR),
        SRC_ALPHA(GL11C.GL_SRC_ALPHA);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    /** Destination blend factors, each carrying its GL enum. */
    public enum DestFactor {
        ONE(GL11C.GL_ONE),
        ONE_MINUS_SRC_ALPHA(GL11C.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
