package net.minecraft.world.level;

/** Stand-in for Minecraft's GameRules: the stand-in world has no rules to set, so a fresh set holds nothing. */
public class GameRules {
}
