package net.minecraft.world.level;

/** Stand-in for Minecraft's GameType: the player's game mode. */
public enum GameType {
    CREATIVE, SPECTATOR
}
