package net.minecraft.client;

/** Stand-in for Minecraft's CloudStatus: the clouds option's three settings. */
public enum CloudStatus {
    OFF, FAST, FANCY
}
