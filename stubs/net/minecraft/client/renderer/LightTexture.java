package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

/**
 * Stand-in for Minecraft's LightTexture: the lightmap, block light by sky light. The stand-in
 * computes no lighting, so it is a 16x16 placeholder of one flat colour (white: every light
 * level fully lit).
 */
public class LightTexture {

    private static final int SIZE = 16;

    private int texture;

    /** Puts the lightmap in shader texture slot 2, where lit shaders read it. */
    public void m_109896_() {
        if (texture == 0) {
            texture = TextureUtil.generateTextureId();
            TextureUtil.prepareImage(texture, SIZE, SIZE);
            NativeImage image = new NativeImage(SIZE, SIZE);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    image.setPixel(x, y, 0xFFFFFFFF);
                }
            }
            // Linear and clamped, as light levels are looked up between texel centres.
            image.m_85013_(0, 0, 0, 0, 0, SIZE, SIZE, true, true, false, true);
            GlStateManager._bindTexture(0);
        }
        RenderSystem.setShaderTexture(2, texture);
    }
}
