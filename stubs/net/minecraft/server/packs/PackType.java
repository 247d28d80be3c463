package net.minecraft.server.packs;

/** Stand-in for Minecraft's PackType: client resources (assets/) or server data (data/). */
public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
