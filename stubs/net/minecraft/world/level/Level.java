package net.minecraft.world.level;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.StandInGenerator;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/**
 * Stand-in for Minecraft's Level: one dimension's blocks, biomes, light, time and weather. The
 * integrated server's level and the client's level of a dimension share its chunks (the client
 * sees the ones it has loaded), its generator and its {@link Data}.
 */
public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /** How an explosion treats blocks; NONE leaves them standing. */
    public enum ExplosionInteraction {
        NONE
    }

    /** Host: time and weather of a dimension, advanced by the server level's tick. */
    public static final class Data {
        public volatile long gameTime;
        public volatile long dayTime;
        public volatile float rain;
        public volatile float rainBefore;
        public volatile boolean raining;
        public volatile int rainTime;
        public volatile int clearTime;
    }

    protected final ResourceKey<Level> dimension;
    protected final DimensionType type;
    protected final StandInGenerator generator;
    protected final Data data;
    private final LevelLightEngine light = new LevelLightEngine(this);
    /** Chunks whose light is out of date after a change, lit again at the next tick. */
    private final Set<LevelChunk> unlit = ConcurrentHashMap.newKeySet();

    protected Level(ResourceKey<Level> dimension, DimensionType type, StandInGenerator generator, Data data) {
        this.dimension = dimension;
        this.type = type;
        this.generator = generator;
        this.data = data;
    }

    private static ResourceKey<Level> key(String path) {
        return new ResourceKey<>(new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", path));
    }

    /** Host: the chunk at chunk x, z if this level has it, else null (nothing is made). */
    public abstract LevelChunk chunkAt(int chunkX, int chunkZ);

    /** The chunk block reads and writes go to: the client only sees loaded ones, the server makes missing ones. */
    protected LevelChunk chunkForAccess(int chunkX, int chunkZ) {
        return chunkAt(chunkX, chunkZ);
    }

    /** Host: called after a block changed, with the state before and after. */
    protected abstract void blockChanged(BlockPos pos, BlockState before, BlockState after);

    public abstract boolean m_5776_();

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public DimensionType m_6042_() {
        return type;
    }

    public int m_141937_() {
        return type.minY();
    }

    public int m_141928_() {
        return type.height();
    }

    public int m_151560_() {
        return type.minY() >> 4;
    }

    public int m_5736_() {
        return type.seaLevel();
    }

    public LevelLightEngine m_5518_() {
        return light;
    }

    public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = chunkForAccess(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? AIR : chunk.getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** One above the top block the heightmap type counts in column x, z. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunkForAccess(x >> 4, z >> 4);
        return chunk == null ? m_141937_() : chunk.m_5885_(type, x, z) + 1;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk != null ? chunk.biome(pos.m_123341_(), pos.m_123343_())
                : generator.biome(pos.m_123341_(), pos.m_123343_());
    }

    /** Host: the light level of a layer at a block (0 where no chunk is loaded). */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        LevelChunk chunk = chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? 0 : chunk.lightAt(layer, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** Puts a state at pos; the flags (block updates, client sync) have no further effect in the stand-in. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int y = pos.m_123342_();
        if (y < m_141937_() || y >= m_141937_() + m_141928_()) return false;
        LevelChunk chunk = chunkForAccess(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return false;
        BlockState before = chunk.setBlockState(pos.m_123341_(), y, pos.m_123343_(), state);
        if (before == state) return false;
        chunk.markChanged();
        unlit.add(chunk);
        blockChanged(pos.m_7918_(0, 0, 0), before, state);
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** Host: lights the chunks changed since the last call, then their neighbours so light crosses back. */
    public void relightChanged() {
        if (unlit.isEmpty()) return;
        LevelChunk[] changed = unlit.toArray(new LevelChunk[0]);
        unlit.clear();
        Set<LevelChunk> around = new java.util.HashSet<>();
        for (LevelChunk chunk : changed) {
            LevelLightEngine.relight(chunk);
            int x = chunk.m_7697_().f_45578_;
            int z = chunk.m_7697_().f_45579_;
            for (int[] side : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                LevelChunk next = chunkAt(x + side[0], z + side[1]);
                if (next != null) around.add(next);
            }
        }
        for (LevelChunk chunk : around) LevelLightEngine.relight(chunk);
    }

    public long m_46467_() {
        return data.gameTime;
    }

    public long m_46468_() {
        return data.dayTime;
    }

    /** Where the sun is: 0 at noon, 0.25 at sunset, 0.5 at midnight. */
    public float m_46942_(float partialTick) {
        double days = (data.dayTime - 6000L + partialTick) / 24000.0;
        return (float) (days - Math.floor(days));
    }

    /** The moon's brightness over its eight phases: 1 at full moon, 0 at new moon. */
    public float m_46940_() {
        long phase = Math.floorMod(data.dayTime / 24000L, 8L);
        return Math.abs(4 - phase) / 4f;
    }

    public float m_46722_(float partialTick) {
        return data.rainBefore + (data.rain - data.rainBefore) * partialTick;
    }

    public StandInGenerator generator() {
        return generator;
    }

    public Data data() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
