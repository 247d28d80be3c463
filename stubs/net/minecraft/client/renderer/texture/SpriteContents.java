package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Stand-in for Minecraft's SpriteContents: a sprite's own pixels, one frame. */
public class SpriteContents {

    private final NativeImage image;

    /** Host: the contents of one sprite. */
    public SpriteContents(NativeImage image) {
        this.image = image;
    }

    /** Width in pixels. */
    public int m_246492_() {
        return image.m_84982_();
    }

    /** Height in pixels. */
    public int m_245330_() {
        return image.m_85084_();
    }

    NativeImage image() {
        return image;
    }
}
