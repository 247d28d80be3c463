package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's ClientLevel: the client's view of one dimension of the integrated
 * server's world. It holds the chunks loaded around the player (the server level's own chunk
 * objects, so server changes show at once), the entities to draw, and passes block changes and
 * explosions on to the host's listener.
 */
public class ClientLevel extends Level {
    /** Host: what the client loop hears about changes in this level. */
    public interface Listener {
        void blockChanged(BlockPos pos, BlockState before, BlockState after);

        void exploded(double x, double y, double z, float power);
    }

    private final ServerLevel source;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile Listener listener;
    /** The sky effects: clouds at 192 where there is a sky, none elsewhere, until the host sets the registered ones. */
    private DimensionSpecialEffects effects;
    /** A plain animal that walks a small circle in the spawn's grass, for the grass to bend around. */
    private Entity animal;
    private int ticks;

    public ClientLevel(ServerLevel source) {
        super(source.m_46472_(), source.m_6042_(), source.generator(), source.data());
        this.source = source;
        effects = new DimensionSpecialEffects(m_6042_().f_223549_() ? 192f : Float.NaN);
        if (m_46472_() == OVERWORLD) {
            animal = new Entity(this, new UUID(0L, 1L), 0.9f, 1.2f);
            walkAnimal();
            animal.moveTo(animal.m_20185_(), animal.m_20186_(), animal.m_20189_(), 0, 0);
            entities.add(animal);
        }
    }

    public ServerLevel source() {
        return source;
    }

    @Override
    public boolean m_5776_() {
        return true;
    }

    @Override
    public LevelChunk chunkAt(int chunkX, int chunkZ) {
        return loaded.get(key(chunkX, chunkZ));
    }

    /**
     * The map key of a chunk: its packed position times an odd constant, still one key per chunk,
     * since a packed position's own hash (x ^ z) puts whole diagonals of chunks in one bucket.
     */
    private static long key(int chunkX, int chunkZ) {
        return ChunkPos.m_45589_(chunkX, chunkZ) * 0x9E3779B97F4A7C15L;
    }

    /** Host: the chunks loaded here, for the level renderer's rebuild. */
    public Iterable<LevelChunk> loadedChunks() {
        return loaded.values();
    }

    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionSpecialEffects m_104583_() {
        return effects;
    }

    /** Host: the effects registered for this dimension (RegisterDimensionSpecialEffectsEvent). */
    public void setEffects(DimensionSpecialEffects effects) {
        this.effects = effects;
    }

    /** The entities to draw, the player among them. */
    public Iterable<Entity> m_104735_() {
        return entities;
    }

    /** The sky's colour at a position: blue by day, near black at night, greyer in rain; the biome's fog colour without a sky. */
    public Vec3 m_171660_(Vec3 pos, float partialTick) {
        if (!m_6042_().f_223549_()) {
            int fog = m_204166_(BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_)).m_203334_().fogColor;
            return new Vec3((fog >> 16 & 255) / 255.0, (fog >> 8 & 255) / 255.0, (fog & 255) / 255.0);
        }
        float day = daylight(partialTick);
        double r = 0.47 * day + 0.01;
        double g = 0.65 * day + 0.01;
        double b = 1.0 * day + 0.03;
        return greyed(r, g, b, m_46722_(partialTick) * 0.75);
    }

    /** The clouds' colour: white by day, dim at night, greyer in rain. */
    public Vec3 m_104808_(float partialTick) {
        double light = daylight(partialTick) * 0.9 + 0.1;
        return greyed(light, light, light * 0.98 + 0.02, m_46722_(partialTick) * 0.95);
    }

    /** 1 from some time after sunrise to before sunset, 0 at night, smooth between. */
    private float daylight(float partialTick) {
        double c = Math.cos(m_46942_(partialTick) * Math.PI * 2) * 2 + 0.5;
        return (float) Math.max(0, Math.min(1, c));
    }

    private static Vec3 greyed(double r, double g, double b, double amount) {
        double grey = (r * 0.3 + g * 0.59 + b * 0.11) * 0.6;
        return new Vec3(r + (grey - r) * amount, g + (grey - g) * amount, b + (grey - b) * amount);
    }

    // ------------------------------------------------------------------ host ----

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener listener() {
        return listener;
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState before, BlockState after) {
        Listener to = listener;
        if (to != null) to.blockChanged(pos, before, after);
    }

    /** A block changed on the server; heard only where the chunk is loaded here. */
    public void serverBlockChanged(BlockPos pos, BlockState before, BlockState after) {
        if (chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null) blockChanged(pos, before, after);
    }

    /** An explosion went off on the server. */
    public void exploded(double x, double y, double z, float power) {
        Listener to = listener;
        if (to != null) to.exploded(x, y, z, power);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** One client tick: every entity moves, the animal walks on, changed chunks get their light again. */
    public void tick() {
        ticks++;
        for (Entity entity : entities) entity.tick();
        if (animal != null) walkAnimal();
        relightChanged();
    }

    private void walkAnimal() {
        double angle = ticks * 0.02;
        double x = 4.5 + Math.cos(angle) * 2.5;
        double z = 5.5 + Math.sin(angle) * 2.5;
        animal.m_6034_(x, generator.surface((int) Math.floor(x), (int) Math.floor(z)) + 1, z);
        animal.m_146922_((float) Math.toDegrees(angle));
    }

    /**
     * Loads the chunks within radius (in chunks) of chunk x, z that are not loaded yet, nearest
     * first and at most maxLoads of them, and unloads those more than a chunk beyond the radius.
     * The chunks are added to the lists, so the caller can post Forge's chunk events.
     */
    public void loadAround(int chunkX, int chunkZ, int radius, int maxLoads,
                           List<LevelChunk> newlyLoaded, List<LevelChunk> unloaded) {
        int keep = (radius + 1) * (radius + 1) + radius + 1;
        for (LevelChunk chunk : loaded.values()) {
            int dx = chunk.m_7697_().f_45578_ - chunkX;
            int dz = chunk.m_7697_().f_45579_ - chunkZ;
            if (dx * dx + dz * dz > keep) unload(chunk, unloaded);
        }
        List<long[]> wanted = new ArrayList<>();
        int inside = radius * radius + radius;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx * dx + dz * dz <= inside && chunkAt(chunkX + dx, chunkZ + dz) == null) {
                    wanted.add(new long[] {dx * dx + dz * dz, chunkX + dx, chunkZ + dz});
                }
            }
        }
        wanted.sort(Comparator.comparingLong(w -> w[0]));
        for (int i = 0; i < wanted.size() && i < maxLoads; i++) {
            LevelChunk chunk = source.chunk((int) wanted.get(i)[1], (int) wanted.get(i)[2]);
            loaded.put(key(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_), chunk);
            newlyLoaded.add(chunk);
        }
    }

    /** Unloads every chunk (leaving the level), adding them to the list. */
    public void unloadAll(List<LevelChunk> unloaded) {
        for (LevelChunk chunk : loaded.values()) unload(chunk, unloaded);
    }

    private void unload(LevelChunk chunk, List<LevelChunk> unloaded) {
        int x = chunk.m_7697_().f_45578_;
        int z = chunk.m_7697_().f_45579_;
        loaded.remove(key(x, z));
        source.release(x, z);
        unloaded.add(chunk);
    }
}
