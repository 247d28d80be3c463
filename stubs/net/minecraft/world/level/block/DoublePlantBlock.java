package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for Minecraft's DoublePlantBlock: a plant two blocks tall, one state per half. */
public class DoublePlantBlock extends BushBlock {
    public static final Property<DoubleBlockHalf> f_52858_ = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoublePlantBlock() {
        super(f_52858_);
    }

    /** Places the plant with its lower half at pos and its upper half above. */
    public static void m_153173_(Level level, BlockState state, BlockPos pos, int flags) {
        level.m_7731_(pos, state.setValue(f_52858_, DoubleBlockHalf.LOWER), flags);
        level.m_7731_(pos.m_7494_(), state.setValue(f_52858_, DoubleBlockHalf.UPPER), flags);
    }
}
