package net.minecraft.world.level.block;

/** Stand-in for Minecraft's VineBlock: foliage hanging on a wall, swayed like leaves. */
public class VineBlock extends Block {
    public VineBlock() {
        super(Kind.PLANT);
    }
}
