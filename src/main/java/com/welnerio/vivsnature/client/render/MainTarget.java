package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * Binds the main render target when the game draws to layered targets, and restores the
 * previously bound framebuffer afterwards.
 */
public final class MainTarget {

    private MainTarget() {}

    /**
     * Binds the main render target, without changing the viewport, when layered targets
     * are in use.
     *
     * @return the framebuffer to restore, or -1 when nothing was bound.
     */
    public static int bindIfLayered() {
        // When layered targets are not in use, nothing is bound and -1 is returned, so restore
        // does nothing.
        if (!Minecraft.m_91085_()) {
            return -1;
        }
        int previous = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        // The false argument leaves the viewport as it is.
        Minecraft.m_91087_().m_91385_().m_83947_(false);
        return previous;
    }

    /** Restores the framebuffer returned by {@link #bindIfLayered()}. */
    public static void restore(int previous) {
        if (previous >= 0) {
            GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, previous);
        }
    }
}
