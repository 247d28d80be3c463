package com.mojang.blaze3d.vertex;

/**
 * Stand-in for blaze3d's VertexConsumer: where block meshing writes vertices, one attribute at
 * a time and ended by {@link #m_5752_()}. The mod's FoliageTagger wraps one.
 */
public interface VertexConsumer {

    /** Position. */
    VertexConsumer m_5483_(double x, double y, double z);

    /** Colour, 0 to 255 each. */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** Texture coordinates. */
    VertexConsumer m_7421_(float u, float v);

    /** Overlay coordinates. */
    VertexConsumer m_7122_(int u, int v);

    /** Light coordinates (block, sky). */
    VertexConsumer m_7120_(int u, int v);

    /** Normal. */
    VertexConsumer m_5601_(float x, float y, float z);

    /** Ends the current vertex. */
    void m_5752_();

    /** Sets a colour used for every vertex until {@link #m_141991_()}. */
    void m_7404_(int red, int green, int blue, int alpha);

    /** Clears the colour set by {@link #m_7404_}. */
    void m_141991_();

    /** A whole vertex at once, written attribute by attribute. */
    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                         float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        m_5483_(x, y, z);
        m_6122_((int) (red * 255f), (int) (green * 255f), (int) (blue * 255f), (int) (alpha * 255f));
        m_7421_(u, v);
        // Packed coordinates hold u in the low and v in the high 16 bits.
        m_7122_(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
        m_7120_(light & 0xFFFF, light >> 16 & 0xFFFF);
        m_5601_(normalX, normalY, normalZ);
        m_5752_();
    }
}
