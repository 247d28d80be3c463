package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Minecraft's ClientChunkCache: the client level's loaded chunks. */
public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The loaded chunk at chunk x, z, or null; the client never makes chunks, so load is ignored. */
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return level.chunkAt(x, z);
    }
}
