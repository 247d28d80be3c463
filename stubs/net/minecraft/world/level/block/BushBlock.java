package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for Minecraft's BushBlock: a small plant (grass, fern, flowers, mushrooms). */
public class BushBlock extends Block {
    public BushBlock(Property<?>... properties) {
        super(Kind.PLANT, properties);
    }
}
