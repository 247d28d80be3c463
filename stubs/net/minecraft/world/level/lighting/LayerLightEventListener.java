package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Minecraft's LayerLightEventListener: reads one light layer of the level's loaded chunks. */
public class LayerLightEventListener {
    private final Level level;
    private final LightLayer layer;

    LayerLightEventListener(Level level, LightLayer layer) {
        this.level = level;
        this.layer = layer;
    }

    /** The section's light, or null when its chunk is not loaded or not lit yet. */
    public DataLayer m_8079_(SectionPos pos) {
        LevelChunk chunk = level.chunkAt(pos.x(), pos.z());
        return chunk == null ? null : chunk.light(layer, pos.y() - level.m_151560_());
    }
}
