package net.minecraft.world.level.levelgen;

import java.util.Arrays;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's Heightmap: for each column of a chunk, one above the highest block of
 * the kind the type counts (the chunk's lowest y when there is none).
 */
public class Heightmap {
    public enum Types {
        /** Any block but air. */
        WORLD_SURFACE,
        /** Blocks that stop movement, and fluids. */
        MOTION_BLOCKING;

        /** Host: whether the type counts this state. */
        public boolean counts(BlockState state) {
            return this == WORLD_SURFACE ? !state.m_60795_() : state.m_280296_() || !state.m_60819_().m_76178_();
        }
    }

    private final Types type;
    private final int[] heights = new int[256];

    /** Host: a heightmap whose columns all start at minY. */
    public Heightmap(Types type, int minY) {
        this.type = type;
        Arrays.fill(heights, minY);
    }

    /** Host: one above the top counted block of local column x, z. */
    public int get(int x, int z) {
        return heights[z * 16 + x];
    }

    /**
     * Host: follows a block change at local x, y, z. Returns false when a removed top block needs
     * a rescan of the column, which the chunk does with set.
     */
    public boolean update(int x, int y, int z, BlockState state) {
        int top = heights[z * 16 + x];
        if (type.counts(state)) {
            if (y >= top) heights[z * 16 + x] = y + 1;
            return true;
        }
        return y != top - 1;
    }

    /** Host: sets the column's value. */
    public void set(int x, int z, int height) {
        heights[z * 16 + x] = height;
    }

    public Types type() {
        return type;
    }
}
