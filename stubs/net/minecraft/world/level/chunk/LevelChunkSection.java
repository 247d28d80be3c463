package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of block states and a count of the non-air ones. */
public class LevelChunkSection {
    private final PalettedContainer states;
    private int nonAir;

    /** Host: a section filled with one state. */
    public LevelChunkSection(BlockState fill) {
        states = new PalettedContainer(fill);
        nonAir = fill.m_60795_() ? 0 : 4096;
    }

    public boolean m_188008_() {
        return nonAir == 0;
    }

    /** The state at local x, y, z (0-15 each). */
    public BlockState m_62982_(int x, int y, int z) {
        return states.get((y << 8) | (z << 4) | x);
    }

    /** Host: puts a state at local x, y, z and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int index = (y << 8) | (z << 4) | x;
        BlockState old = states.get(index);
        if (old == state) return old;
        states.set(index, state);
        if (old.m_60795_() != state.m_60795_()) nonAir += state.m_60795_() ? -1 : 1;
        return old;
    }

    /** Whether any state ever in this section passes the test. */
    public boolean m_63002_(Predicate<BlockState> test) {
        return states.m_63109_(test);
    }

    public PalettedContainer m_63019_() {
        return states;
    }

    /** Host: an all-air section. */
    public static LevelChunkSection empty() {
        return new LevelChunkSection(Blocks.f_50016_.m_49966_());
    }
}
