package net.minecraft.world;

/** Stand-in for Minecraft's Difficulty: how hard the world is; the stand-in's worlds have no mobs, so it is only kept. */
public enum Difficulty {
    PEACEFUL
}
