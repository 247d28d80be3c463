package net.minecraft.world.level.material;

/** Stand-in for Minecraft's FogType: what the camera is inside of. */
public enum FogType {
    NONE, WATER, LAVA
}
