package net.minecraft.client.gui.narration;

/** Stand-in for Minecraft's NarratableEntry: marks what a screen reader could narrate (the stand-in narrates nothing). */
public interface NarratableEntry {
}
