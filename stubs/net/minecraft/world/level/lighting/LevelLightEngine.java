package net.minecraft.world.level.lighting;

import java.util.Arrays;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Stand-in for Minecraft's LevelLightEngine: the level's sky and block light. A chunk is lit as a
 * whole when it is made and again after each change in it: sky light falls straight down from
 * the top and spreads one level less per block (more through leaves and water), block light
 * spreads from lava the same way, and light from already-lit neighbouring chunks is carried in
 * across the chunk's sides.
 */
public class LevelLightEngine {
    private final LayerLightEventListener sky;
    private final LayerLightEventListener block;

    public LevelLightEngine(Level level) {
        sky = new LayerLightEventListener(level, LightLayer.SKY);
        block = new LayerLightEventListener(level, LightLayer.BLOCK);
    }

    public LayerLightEventListener m_75814_(LightLayer layer) {
        return layer == LightLayer.SKY ? sky : block;
    }

    /** How much light a block takes away as light passes through it (15 stops it). */
    static int opacity(BlockState state) {
        return switch (state.m_60734_().kind()) {
            case CUBE -> 15;
            case LEAVES, FLUID -> 1;
            default -> 0;
        };
    }

    static boolean emits(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    /** Host: works out both light layers of the chunk, reading neighbours from the chunk's level. */
    public static void relight(LevelChunk chunk) {
        Level level = chunk.level();
        LevelChunkSection[] sections = chunk.m_7103_();
        int minY = level.m_141937_();
        // Sections wholly of opaque cubes at the bottom hold no light: start above them.
        int first = 0;
        while (first < sections.length && !sections[first].m_63002_(s -> opacity(s) < 15)) first++;
        int top = minY;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                top = Math.max(top, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z) + 1);
            }
        }
        // Light can climb 15 blocks above the top block; the sections above that are uniform.
        int end = Math.min(sections.length, ((top + 15 - minY) >> 4) + 1);
        if (first >= end) first = end;
        int lo = minY + (first << 4);
        int hi = minY + (end << 4);
        boolean hasSky = level.m_6042_().f_223549_();
        for (LightLayer layer : LightLayer.values()) {
            boolean skyLayer = layer == LightLayer.SKY;
            byte[] light = new byte[256 * (hi - lo)];
            if (skyLayer && hasSky) {
                fallFromSky(chunk, light, lo, hi);
            } else if (!skyLayer) {
                for (int y = lo; y < hi; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            if (emits(chunk.getBlockState(x, y, z))) light[((y - lo) * 16 + z) * 16 + x] = 15;
                        }
                    }
                }
            }
            if (!skyLayer || hasSky) spread(chunk, layer, light, lo, hi);
            int above = skyLayer && hasSky ? 15 : 0;
            for (int i = 0; i < sections.length; i++) {
                DataLayer data;
                if (i < first) data = new DataLayer(0);
                else if (i >= end) data = new DataLayer(above);
                else data = pack(light, (i - first) << 12);
                chunk.setLight(layer, i, data);
            }
        }
    }

    private static void fallFromSky(LevelChunk chunk, byte[] light, int lo, int hi) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int level = 15;
                for (int y = hi - 1; y >= lo && level > 0; y--) {
                    int opacity = opacity(chunk.getBlockState(x, y, z));
                    level = opacity >= 15 ? 0 : Math.max(0, level - opacity);
                    light[((y - lo) * 16 + z) * 16 + x] = (byte) level;
                }
            }
        }
    }

    /** Spreads the levels already set (and those coming in from lit neighbours) through the chunk, breadth first. */
    private static void spread(LevelChunk chunk, LightLayer layer, byte[] light, int lo, int hi) {
        int height = hi - lo;
        int[] queue = new int[Math.max(64, light.length)];
        int head = 0;
        int tail = 0;
        for (int i = 0; i < light.length; i++) {
            if (light[i] > 1) queue[tail++] = i;
        }
        // Light from lit neighbours, one step in across each side.
        int chunkX = chunk.m_7697_().f_45578_;
        int chunkZ = chunk.m_7697_().f_45579_;
        int[][] sides = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] side : sides) {
            LevelChunk next = chunk.level().chunkAt(chunkX + side[0], chunkZ + side[1]);
            if (next == null || next.light(layer, 0) == null) continue;
            for (int y = lo; y < hi; y++) {
                for (int k = 0; k < 16; k++) {
                    int x = side[0] < 0 ? 0 : side[0] > 0 ? 15 : k;
                    int z = side[1] < 0 ? 0 : side[1] > 0 ? 15 : k;
                    int outside = next.lightAt(layer, x - side[0] * 15, y, z - side[1] * 15);
                    int here = ((y - lo) * 16 + z) * 16 + x;
                    int opacity = opacity(chunk.getBlockState(x, y, z));
                    int level = opacity >= 15 ? 0 : outside - Math.max(1, opacity);
                    if (level > light[here]) {
                        if (tail == queue.length) queue = Arrays.copyOf(queue, queue.length * 2);
                        queue[tail++] = here;
                        light[here] = (byte) level;
                    }
                }
            }
        }
        while (head < tail) {
            int at = queue[head++];
            int level = light[at];
            if (level <= 1) continue;
            int x = at & 15;
            int z = (at >> 4) & 15;
            int y = at >> 8;
            for (int d = 0; d < 6; d++) {
                int nx = x + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int ny = y + (d == 2 ? -1 : d == 3 ? 1 : 0);
                int nz = z + (d == 4 ? -1 : d == 5 ? 1 : 0);
                if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || ny < 0 || ny >= height) continue;
                int opacity = opacity(chunk.getBlockState(nx, lo + ny, nz));
                if (opacity >= 15) continue;
                int next = level - Math.max(1, opacity);
                int index = (ny * 16 + nz) * 16 + nx;
                if (next > light[index]) {
                    light[index] = (byte) next;
                    if (tail == queue.length) {
                        // Drop the used front of the queue, growing it only when that frees too little.
                        System.arraycopy(queue, head, queue, 0, tail - head);
                        tail -= head;
                        head = 0;
                        if (tail > queue.length / 2) queue = Arrays.copyOf(queue, queue.length * 2);
                    }
                    queue[tail++] = index;
                }
            }
        }
    }

    /** One section's 4096 levels from the working array, as a layer (uniform when they are all the same). */
    private static DataLayer pack(byte[] light, int offset) {
        byte level = light[offset];
        boolean uniform = true;
        for (int i = 1; i < 4096 && uniform; i++) uniform = light[offset + i] == level;
        if (uniform) return new DataLayer(level);
        byte[] nibbles = new byte[2048];
        for (int i = 0; i < 4096; i += 2) {
            nibbles[i >> 1] = (byte) ((light[offset + i] & 0xF) | ((light[offset + i + 1] & 0xF) << 4));
        }
        return new DataLayer(nibbles);
    }
}
