package net.minecraft.world.level.block;

/** Stand-in for Minecraft's LeavesBlock: a see-through full block of foliage. */
public class LeavesBlock extends Block {
    public LeavesBlock() {
        super(Kind.LEAVES);
    }
}
