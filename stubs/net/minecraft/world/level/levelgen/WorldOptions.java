package net.minecraft.world.level.levelgen;

/** Stand-in for Minecraft's WorldOptions: the seed (the stand-in generator's rule takes it) and structure flags. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
