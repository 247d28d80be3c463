package net.minecraft.world.level.dimension;

/**
 * Stand-in for Minecraft's DimensionType: whether the dimension has sky light, its build range
 * (lowest y and height, a multiple of 16) and its sea level.
 */
public record DimensionType(boolean f_223549_, int minY, int height, int seaLevel) {
}
