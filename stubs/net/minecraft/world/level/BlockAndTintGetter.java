package net.minecraft.world.level;

/**
 * Stand-in for Minecraft's BlockAndTintGetter: the blocks, light and tints a block is meshed
 * against. The host's levels are the only ones, and the mesher reads them as levels.
 */
public interface BlockAndTintGetter {
}
