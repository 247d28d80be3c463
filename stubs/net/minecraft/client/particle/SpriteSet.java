package net.minecraft.client.particle;

/**
 * Stand-in for Minecraft's SpriteSet: the frames of a particle's animation. The stand-in draws no
 * particle sprites, so a set holds nothing; providers are only handed one.
 */
public interface SpriteSet {
}
