package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's PalettedContainer: the 4096 block states of a section as indices into a
 * palette of the states that were ever put there. A single-state container keeps no index array.
 * Written on the game thread; the mod's scan threads read it, so the palette and index array are
 * replaced, never changed in place where a reader could see half of it.
 */
public class PalettedContainer {
    private volatile BlockState[] palette;
    private volatile short[] indices;

    PalettedContainer(BlockState fill) {
        palette = new BlockState[] {fill};
    }

    BlockState get(int index) {
        short[] at = indices;
        return at == null ? palette[0] : palette[at[index]];
    }

    void set(int index, BlockState state) {
        BlockState[] current = palette;
        int id = -1;
        for (int i = 0; i < current.length; i++) {
            if (current[i] == state) {
                id = i;
                break;
            }
        }
        if (id < 0) {
            if (indices == null && current.length == 1) {
                // The index array starts all zero, pointing at the old single state.
                indices = new short[4096];
            }
            BlockState[] grown = java.util.Arrays.copyOf(current, current.length + 1);
            grown[current.length] = state;
            palette = grown;
            id = current.length;
        }
        if (indices == null) return;
        indices[index] = (short) id;
    }

    /** Whether any palette state passes; true may mean the state is no longer there. */
    public boolean m_63109_(Predicate<BlockState> test) {
        for (BlockState state : palette) {
            if (test.test(state)) return true;
        }
        return false;
    }
}
