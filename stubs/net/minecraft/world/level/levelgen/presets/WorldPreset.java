package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

/** Stand-in for Minecraft's WorldPreset: a kind of new world (normal or flat). */
public record WorldPreset(boolean flat) {
    /** The dimensions a world made with this preset gets. */
    public WorldDimensions m_247748_() {
        return new WorldDimensions(flat);
    }
}
