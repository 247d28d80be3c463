package net.minecraft.world.level.levelgen;

/** Stand-in for Minecraft's WorldDimensions: the dimensions a new world gets; here only whether its overworld is flat. */
public record WorldDimensions(boolean flat) {
}
