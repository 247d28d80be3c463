package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.StandInGenerator;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Stand-in for Minecraft's ServerLevel: the integrated server's side of a dimension. It holds every
 * chunk that exists (making missing ones with the generator when they are read or written; a
 * chunk no one has changed is dropped again once the client lets it go) and advances time and
 * weather. Block changes and explosions in chunks the client has loaded are passed to its level.
 */
public class ServerLevel extends Level {
    private final IntegratedServer server;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    /** The client's level of this dimension while the player is in it. */
    private volatile ClientLevel view;

    public ServerLevel(IntegratedServer server, ResourceKey<Level> dimension, DimensionType type, StandInGenerator generator) {
        super(dimension, type, generator, new Data());
        this.server = server;
    }

    public IntegratedServer server() {
        return server;
    }

    @Override
    public boolean m_5776_() {
        return false;
    }

    @Override
    public LevelChunk chunkAt(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** Host: the chunk at chunk x, z, made and lit first when it does not exist yet. */
    public LevelChunk chunk(int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, chunkX, chunkZ);
            generator.fill(chunk);
            LevelLightEngine.relight(chunk);
            LevelChunk raced = chunks.putIfAbsent(key, chunk);
            if (raced != null) chunk = raced;
        }
        return chunk;
    }

    @Override
    protected LevelChunk chunkForAccess(int chunkX, int chunkZ) {
        return chunk(chunkX, chunkZ);
    }

    /** Host: the client no longer holds this chunk; one nobody changed is dropped, to be made again when needed. */
    public void release(int chunkX, int chunkZ) {
        LevelChunk chunk = chunkAt(chunkX, chunkZ);
        if (chunk != null && !chunk.isChanged()) chunks.remove(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public void setView(ClientLevel view) {
        this.view = view;
    }

    public ClientLevel view() {
        return view;
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState before, BlockState after) {
        ClientLevel client = view;
        if (client != null) client.serverBlockChanged(pos, before, after);
    }

    /** Sets off an explosion; with ExplosionInteraction.NONE no block is broken, and the client sees the blast. */
    public void m_254849_(Entity source, double x, double y, double z, float power, ExplosionInteraction interaction) {
        ClientLevel client = view;
        if (client != null) client.exploded(x, y, z, power);
    }

    /** Sets the weather: clear for clearTime ticks, or rain for rainTime ticks. Thunder is not modelled. */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        data.clearTime = clearTime;
        data.rainTime = rainTime;
        data.raining = raining;
    }

    public void m_8615_(long dayTime) {
        data.dayTime = dayTime;
    }

    /**
     * The biome nearest to origin that passes the test, searching squares of growing size in steps
     * of horizontalStep blocks out to radius; biomes here do not change with height, so the found
     * position keeps origin's y. Null when none is found.
     */
    public Pair<BlockPos, Holder<Biome>> m_215069_(Predicate<Holder<Biome>> test, BlockPos origin, int radius,
                                                   int horizontalStep, int verticalStep) {
        int ox = origin.m_123341_();
        int oz = origin.m_123343_();
        for (int ring = 0; ring * horizontalStep <= radius; ring++) {
            BlockPos best = null;
            Holder<Biome> bestBiome = null;
            long bestDistance = Long.MAX_VALUE;
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int x = ox + dx * horizontalStep;
                    int z = oz + dz * horizontalStep;
                    Holder<Biome> biome = generator.biome(x, z);
                    long distance = (long) dx * dx + (long) dz * dz;
                    if (distance < bestDistance && test.test(biome)) {
                        best = new BlockPos(x, origin.m_123342_(), z);
                        bestBiome = biome;
                        bestDistance = distance;
                    }
                }
            }
            if (best != null) return new Pair<>(best, bestBiome);
        }
        return null;
    }

    /** Host: one server tick of time and weather, then the light of changed chunks. */
    public void tick() {
        data.gameTime++;
        data.dayTime++;
        if (data.raining) {
            if (data.rainTime > 0 && --data.rainTime == 0) data.raining = false;
        } else if (data.clearTime > 0) {
            data.clearTime--;
        }
        data.rainBefore = data.rain;
        data.rain = Math.max(0f, Math.min(1f, data.rain + (data.raining ? 0.01f : -0.01f)));
        relightChanged();
    }
}
