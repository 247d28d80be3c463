package net.minecraft.world.level.chunk;

import java.util.Arrays;

/**
 * Stand-in for Minecraft's DataLayer: one light level (0-15) per block of a 16x16x16 section, two
 * to a byte (index y*256 + z*16 + x, even x in the low nibble). A layer with one level everywhere
 * keeps no array.
 */
public class DataLayer {
    private byte[] data;
    private final int uniform;

    /** Host: a layer with the same level everywhere. */
    public DataLayer(int uniform) {
        this.uniform = uniform;
    }

    /** Host: a layer over the given 2048 nibble bytes. */
    public DataLayer(byte[] data) {
        this.data = data;
        this.uniform = 0;
    }

    /** Whether the layer is known to hold one level everywhere. */
    public boolean m_280098_() {
        return data == null;
    }

    public int m_62560_(int x, int y, int z) {
        if (data == null) return uniform;
        int index = (y << 8) | (z << 4) | x;
        return (data[index >> 1] >> ((index & 1) << 2)) & 0xF;
    }

    /** The nibble array; a uniform layer hands out a filled copy. */
    public byte[] m_7877_() {
        if (data != null) return data;
        byte[] filled = new byte[2048];
        Arrays.fill(filled, (byte) (uniform | (uniform << 4)));
        return filled;
    }
}
