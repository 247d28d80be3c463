package net.minecraft.client.resources.metadata.animation;

/**
 * Stand-in for Minecraft's FrameSize: the size of one animation frame.
 *
 * @param f_244129_ width in pixels
 * @param f_244503_ height in pixels
 */
public record FrameSize(int f_244129_, int f_244503_) {
}
