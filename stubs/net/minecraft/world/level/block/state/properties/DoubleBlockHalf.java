package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's DoubleBlockHalf: which half of a two-block plant a block is. */
public enum DoubleBlockHalf {
    LOWER, UPPER
}
