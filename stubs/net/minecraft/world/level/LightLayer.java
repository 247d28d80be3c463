package net.minecraft.world.level;

/** Stand-in for Minecraft's LightLayer: the two kinds of light, from the sky and from blocks. */
public enum LightLayer {
    SKY, BLOCK
}
