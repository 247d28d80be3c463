package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's BlockStateProperties: the shared properties the host's blocks carry. */
public class BlockStateProperties {
    /** Ground under snow. */
    public static final Property<Boolean> SNOWY = Property.bool("snowy");
    /** Snow layers, 1 to 8 eighths of a block. */
    public static final Property<Integer> LAYERS = Property.range("layers", 1, 8);
    /** Fluid level: 0 a source, 1-7 flowing ever thinner, 8 and up falling. */
    public static final Property<Integer> LEVEL = Property.range("level", 0, 15);
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = Property.of("half", DoubleBlockHalf.class);
}
