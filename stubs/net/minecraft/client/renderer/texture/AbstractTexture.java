package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import org.lwjgl.opengl.GL11C;

/** Stand-in for Minecraft's AbstractTexture: a GL texture whose name is made on first use. */
public abstract class AbstractTexture {

    protected int id = -1;

    /** The GL texture name, generated the first time it is asked for. */
    public int m_117963_() {
        if (id == -1) {
            id = TextureUtil.generateTextureId();
        }
        return id;
    }

    /**
     * Binds the texture on the active unit and sets its filtering.
     *
     * @param blur   linear instead of nearest
     * @param mipmap sample across mip levels when minifying
     */
    public void m_117960_(boolean blur, boolean mipmap) {
        GlStateManager._bindTexture(m_117963_());
        int min = blur ? (mipmap ? GL11C.GL_LINEAR_MIPMAP_LINEAR : GL11C.GL_LINEAR)
                : (mipmap ? GL11C.GL_NEAREST_MIPMAP_LINEAR : GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, min);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, blur ? GL11C.GL_LINEAR : GL11C.GL_NEAREST);
    }
}
