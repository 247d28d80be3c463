package net.minecraft.world.level.chunk;

/** Stand-in for Minecraft's ChunkStatus: the stand-in's chunks are generated whole, so FULL is the only status. */
public final class ChunkStatus {
    public static final ChunkStatus f_62326_ = new ChunkStatus();

    private ChunkStatus() {
    }
}
