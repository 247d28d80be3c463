package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;

/** Stand-in for blaze3d's TextureUtil: GL texture names and their first allocation. */
public class TextureUtil {

    private TextureUtil() {}

    public static int generateTextureId() {
        return GL11C.glGenTextures();
    }

    public static void releaseTextureId(int id) {
        GL11C.glDeleteTextures(id);
    }

    /**
     * Binds the texture and allocates one RGBA8 level of the given size; the pixels come later
     * through {@link NativeImage#m_85013_}.
     */
    public static void prepareImage(int id, int width, int height) {
        GlStateManager._bindTexture(id);
        // A single level keeps the texture complete without mipmaps.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0,
            GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
    }
}
