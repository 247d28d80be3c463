package net.minecraft.core;

/** Stand-in for Minecraft's SectionPos: the position of a 16-block cube section, in section units. */
public record SectionPos(int x, int y, int z) {
    public static SectionPos m_123173_(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }
}
