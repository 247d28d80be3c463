package net.minecraft.client.color.block;

import java.util.Set;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's BlockColors: the biome tint of grass-coloured, foliage-coloured and water blocks. */
public class BlockColors {
    private static final Set<Block> GRASS = Set.of(Blocks.f_50440_, Blocks.f_50034_, Blocks.FERN, Blocks.TALL_GRASS,
            Blocks.LARGE_FERN, Blocks.SUGAR_CANE);
    private static final Set<Block> FOLIAGE = Set.of(Blocks.f_50050_);

    /** The tint colour for the block at pos (no level: the plains colour), or -1 for an untinted block. */
    public int m_92577_(BlockState state, Level level, BlockPos pos, int tintIndex) {
        Block block = state.m_60734_();
        if (GRASS.contains(block)) return level == null || pos == null ? 0xFF91BD59 : BiomeColors.m_108793_(level, pos);
        if (FOLIAGE.contains(block)) return level == null || pos == null ? 0xFF77AB2F : BiomeColors.foliage(level, pos);
        if (block == Blocks.WATER) return level == null || pos == null ? 0xFF3F76E4 : BiomeColors.m_108811_(level, pos);
        return -1;
    }
}
