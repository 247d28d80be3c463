package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/** Stand-in for Minecraft's LevelSettings: what a new world is created with. */
public record LevelSettings(String name, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
