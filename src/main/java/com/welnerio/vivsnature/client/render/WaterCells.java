package com.welnerio.vivsnature.client.render;

import java.util.Arrays;

/**
 * Per-column water data for a 16x16 block area, one entry per column.
 */
final class WaterCells {

    /** Surface Y of an empty cell. */
    static final short NONE = Short.MIN_VALUE;
    /** Flag bits stored in {@link #flags}. */
    static final byte OCEAN = 1;
    static final byte FLOWING = 2;
    static final byte RIVER = 4;

    /**
     * Surface Y per column, NONE until set. 256 entries cover 16 x 16 columns.
     */
    final short[] surfaceY = new short[256];
    /** {@link #OCEAN} {@link #FLOWING} {@link #RIVER}. */
    final byte[] flags = new byte[256];
    /** Flow direction along X and Z per cell. */
    final byte[] flowX = new byte[256];
    final byte[] flowZ = new byte[256];

    WaterCells() {
        // Flags and flow start at 0, while the surface starts as NONE, which marks an empty cell.
        Arrays.fill(surfaceY, NONE);
    }
}
