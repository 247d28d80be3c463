package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Stand-in for Minecraft's BakedQuad: one textured quad of a block model. The vertex data holds
 * four vertices of 8 ints each: x, y, z (float bits), packed colour, u, v (float bits, atlas
 * coordinates), packed light, packed normal.
 */
public class BakedQuad {

    private final int[] vertices;
    private final int tintIndex;
    private final TextureAtlasSprite sprite;

    /** Host: a quad; a tint index of -1 means untinted. */
    public BakedQuad(int[] vertices, int tintIndex, TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.sprite = sprite;
    }

    /** The vertex data, laid out as the class comment says. */
    public int[] m_111303_() {
        return vertices;
    }

    /** Whether the quad takes a block colour. */
    public boolean m_111304_() {
        return tintIndex != -1;
    }

    /** Which of the block's colours tints it. */
    public int m_111305_() {
        return tintIndex;
    }

    public TextureAtlasSprite m_173410_() {
        return sprite;
    }
}
