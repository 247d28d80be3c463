package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Stand-in for Minecraft's chunk generator: a plain deterministic rule from the seed and the block
 * column, so a chunk comes out the same whenever it is made and the world goes on as far as one
 * travels. The overworld keeps a fixed showcase around the spawn (0, 0): a plains field of grass,
 * flowers and sugar cane with a tree, moss carpet, a still pond fed by a stream running down
 * grass steps, a lava pool, a snowy patch to the west, forest to the north, a river to the east
 * and the ocean beyond it. Outside it, value noise picks oceans, rivers, snow, forests and hills.
 * The nether is netherrack over a lava sea under a roof; the end is islands of end stone over the void.
 */
public class StandInGenerator {
    /** Which world the rule makes. */
    public enum Kind {
        OVERWORLD, FLAT, NETHER, END
    }

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState STONE = Blocks.STONE.m_49966_();
    private static final BlockState DIRT = Blocks.DIRT.m_49966_();
    private static final BlockState GRASS_BLOCK = Blocks.f_50440_.m_49966_();
    private static final BlockState SNOWY_GRASS = GRASS_BLOCK.setValue(BlockStateProperties.SNOWY, true);
    private static final BlockState SAND = Blocks.SAND.m_49966_();
    private static final BlockState WATER = Blocks.WATER.m_49966_();
    private static final BlockState LAVA = Blocks.f_49991_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50034_.m_49966_();
    private static final BlockState LOG = Blocks.OAK_LOG.m_49966_();
    private static final BlockState LEAVES = Blocks.f_50050_.m_49966_();
    private static final BlockState CANE = Blocks.SUGAR_CANE.m_49966_();
    private static final BlockState MOSS = Blocks.MOSS_CARPET.m_49966_();
    private static final BlockState NETHERRACK = Blocks.f_50134_.m_49966_();
    private static final BlockState END_STONE = Blocks.END_STONE.m_49966_();
    private static final BlockState[] FLOWERS = {Blocks.DANDELION.m_49966_(), Blocks.POPPY.m_49966_()};

    /** Half the width of the hand-made showcase around the spawn. */
    private static final int SHOWCASE = 128;
    private static final int SEA = 62;

    private final long seed;
    private final Kind kind;

    public StandInGenerator(long seed, Kind kind) {
        this.seed = seed;
        this.kind = kind;
    }

    // ------------------------------------------------------------------ noise ----

    private long hash(long a, long b, long salt) {
        long h = seed ^ (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0x165667B19E3779F9L);
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return h;
    }

    /** A number in [0, 1) fixed for the cell and salt. */
    private double random(long a, long b, long salt) {
        return (hash(a, b, salt) >>> 11) * 0x1.0p-53;
    }

    /** Smooth value noise in [-1, 1] with a cell of `scale` blocks. */
    private double noise(double x, double z, double scale, long salt) {
        double fx = x / scale;
        double fz = z / scale;
        long cx = (long) Math.floor(fx);
        long cz = (long) Math.floor(fz);
        double tx = fx - cx;
        double tz = fz - cz;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = random(cx, cz, salt);
        double b = random(cx + 1, cz, salt);
        double c = random(cx, cz + 1, salt);
        double d = random(cx + 1, cz + 1, salt);
        double top = a + (b - a) * tx;
        double bottom = c + (d - c) * tx;
        return (top + (bottom - top) * tz) * 2 - 1;
    }

    /** Three octaves of value noise, about [-1, 1]. */
    private double fbm(double x, double z, double scale, long salt) {
        return (noise(x, z, scale, salt) * 0.57 + noise(x, z, scale / 2, salt + 1) * 0.29
                + noise(x, z, scale / 4, salt + 2) * 0.14);
    }

    // ----------------------------------------------------------------- biomes ----

    /** The biome of the column at x, z (biomes do not change with height). */
    public Holder<Biome> biome(int x, int z) {
        switch (kind) {
            case NETHER:
                return Biomes.NETHER_WASTES;
            case END:
                return Biomes.THE_END;
            case FLAT:
                return Biomes.PLAINS;
            default:
                break;
        }
        if (x >= 96 && inBay(x, z)) return Biomes.OCEAN;
        if (Math.abs(x) < SHOWCASE && Math.abs(z) < SHOWCASE) {
            if (x >= 42 && x <= 54) return Biomes.RIVER;
            if (x <= -20 && Math.abs(z) <= 40) return Biomes.SNOWY_PLAINS;
            if (z <= -28) return Biomes.FOREST;
            return Biomes.PLAINS;
        }
        if (continent(x, z) < -0.2) return Biomes.OCEAN;
        if (river(x, z) < 0.04) return Biomes.RIVER;
        if (fbm(x, z, 500, 30) < -0.3) return Biomes.SNOWY_PLAINS;
        if (fbm(x, z, 220, 40) > 0.12) return Biomes.FOREST;
        return Biomes.PLAINS;
    }

    /** The showcase's ocean, which reaches on east past the showcase so its far shore is out of sight. */
    private static boolean inBay(int x, int z) {
        return x >= 88 && x < 480 && Math.abs(z) < 240;
    }

    private double continent(int x, int z) {
        return fbm(x, z, 640, 10);
    }

    /** Distance-like value that is small along the rivers' winding lines. */
    private double river(int x, int z) {
        return Math.abs(fbm(x, z, 360, 20));
    }

    // ----------------------------------------------------------------- terrain ----

    /** What one overworld column holds: its top solid block, the fluid above it and the top decoration. */
    private static final class Column {
        int ground;
        BlockState top = GRASS_BLOCK;
        BlockState under = DIRT;
        /** The fluid fills above the ground up to this y (inclusive); below ground+1 for none. */
        int fluidTop = Integer.MIN_VALUE;
        BlockState fluid = WATER;
        boolean snowy;
        boolean forest;
        /** Showcase feature that replaces the random plants. */
        boolean noPlants;
        boolean moss;
    }

    private Column column(int x, int z) {
        Column c = new Column();
        Holder<Biome> biome = biome(x, z);
        c.snowy = biome == Biomes.SNOWY_PLAINS;
        c.forest = biome == Biomes.FOREST;
        if (inBay(x, z) || Math.abs(x) < SHOWCASE && Math.abs(z) < SHOWCASE) {
            showcase(c, x, z);
        } else {
            wild(c, x, z, biome);
        }
        if (c.snowy && c.top == GRASS_BLOCK) c.top = SNOWY_GRASS;
        return c;
    }

    /** The hand-made ground around the spawn; flat at 64 except where a feature is. */
    private void showcase(Column c, int x, int z) {
        c.ground = 64;
        if (x >= 96) {
            // Ocean: a beach, then the floor falls away to 46.
            c.ground = Math.max(46, 64 - (x - 92) / 2);
            c.top = c.under = SAND;
            c.fluidTop = SEA;
            c.noPlants = true;
            return;
        }
        if (x >= 88) {
            c.ground = 63;
            c.top = c.under = SAND;
            c.noPlants = true;
            return;
        }
        if (x >= 42 && x <= 54) {
            // River: a bed at 56 in the middle rising to grass banks at 63.
            int d = Math.abs(x - 48);
            if (d < 6) {
                c.ground = 56 + d;
                c.top = c.under = d < 4 ? SAND : DIRT;
                c.fluidTop = SEA;
                c.noPlants = true;
            } else {
                c.ground = 63;
            }
            return;
        }
        // Grass steps: up one block every four from x 14 to 30, and down again to 41.
        if (x >= 14 && x <= 41 && z >= -12 && z <= 30) {
            int up = Math.min(4, (x - 14) / 4 + 1);
            int down = Math.max(0, (41 - x) / 3);
            c.ground = 64 + Math.min(up, down);
        }
        // The stream runs down the steps along z 13 to 15 into the pond, a block below each step's top.
        if (x >= 12 && x <= 29 && z >= 13 && z <= 15) {
            c.fluidTop = c.ground - 1;
            c.ground -= 2;
            c.top = c.under = SAND;
            c.noPlants = true;
        }
        // The still pond: two deep, its surface a block below the grass.
        double pond = Math.hypot(x - 8, (z - 14) * 1.2);
        if (pond < 4.6) {
            c.ground = pond < 3 ? 61 : 62;
            c.top = c.under = pond < 3 ? DIRT : SAND;
            c.fluidTop = 63;
            c.noPlants = true;
        }
        // The lava pool: one deep in stone, west of the spawn.
        double pool = Math.hypot(x + 12, z - 2);
        if (pool < 2.6) {
            c.ground = 62;
            c.top = c.under = STONE;
            c.fluid = LAVA;
            c.fluidTop = 63;
            c.noPlants = true;
        } else if (pool < 3.6) {
            c.top = STONE;
            c.noPlants = true;
        }
        if (x >= -3 && x <= 0 && z >= 4 && z <= 7) c.moss = true;
        // Leave the spawn column itself bare.
        if (x == 0 && z == 0) c.noPlants = true;
    }

    /** Noise-made ground outside the showcase, its hills fading in over 64 blocks from its edge. */
    private void wild(Column c, int x, int z, Holder<Biome> biome) {
        double fade = Math.min(1, (Math.max(Math.abs(x), Math.abs(z)) - SHOWCASE) / 64.0);
        double hills = fbm(x, z, 96, 50) * 9 * fade;
        if (biome == Biomes.OCEAN) {
            double depth = Math.min(18, (-0.2 - continent(x, z)) * 90 + 2);
            c.ground = (int) Math.round(SEA - depth);
            c.top = c.under = c.ground > SEA - 6 ? SAND : DIRT;
            c.fluidTop = SEA;
            c.noPlants = true;
        } else if (biome == Biomes.RIVER) {
            double t = river(x, z) / 0.04;
            c.ground = (int) Math.round(57 + t * 6);
            if (c.ground <= SEA) {
                c.top = c.under = t < 0.5 ? SAND : DIRT;
                c.fluidTop = SEA;
                c.noPlants = true;
            }
        } else {
            c.ground = (int) Math.round(65 + Math.max(-1, hills));
            // Beaches where the land meets the ocean.
            if (continent(x, z) < -0.17) {
                c.ground = Math.min(c.ground, 63);
                c.top = c.under = SAND;
                c.noPlants = true;
            }
        }
    }

    /** Host: the y of the top solid block of the column, for placing a player. */
    public int surface(int x, int z) {
        return switch (kind) {
            case FLAT -> -61;
            case NETHER -> netherFloor(x, z);
            case END -> endIsland(x, z)[1];
            default -> {
                Column c = column(x, z);
                yield Math.max(c.ground, c.fluidTop);
            }
        };
    }

    // -------------------------------------------------------------------- fill ----

    /** Fills a new (all air) chunk with this rule's blocks and biomes. */
    public void fill(LevelChunk chunk) {
        int originX = chunk.m_7697_().m_45604_();
        int originZ = chunk.m_7697_().m_45605_();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                chunk.setBiome(x, z, biome(originX + x, originZ + z));
            }
        }
        switch (kind) {
            case FLAT -> fillFlat(chunk);
            case NETHER -> fillNether(chunk, originX, originZ);
            case END -> fillEnd(chunk, originX, originZ);
            default -> fillOverworld(chunk, originX, originZ);
        }
    }

    private void fillFlat(LevelChunk chunk) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                chunk.setBlockState(x, -64, z, STONE);
                chunk.setBlockState(x, -63, z, DIRT);
                chunk.setBlockState(x, -62, z, DIRT);
                chunk.setBlockState(x, -61, z, GRASS_BLOCK);
            }
        }
    }

    /**
     * Fills the sections wholly below `below` with one state and returns the y the column fill
     * starts at, so deep rock costs one section object rather than 4096 block writes.
     */
    private static int fillBelow(LevelChunk chunk, int below, BlockState state) {
        int minY = chunk.level().m_141937_();
        int whole = Math.max(0, Math.floorDiv(below - minY, 16));
        for (int i = 0; i < whole && i < chunk.m_7103_().length; i++) chunk.fillSection(i, state);
        return minY + whole * 16;
    }

    private void fillOverworld(LevelChunk chunk, int originX, int originZ) {
        Column[] columns = new Column[256];
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < 256; i++) {
            columns[i] = column(originX + (i & 15), originZ + (i >> 4));
            lowest = Math.min(lowest, columns[i].ground - 3);
        }
        int from = fillBelow(chunk, lowest, STONE);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = originX + x;
                int wz = originZ + z;
                Column c = columns[z * 16 + x];
                for (int y = from; y <= c.ground - 4; y++) chunk.setBlockState(x, y, z, STONE);
                for (int y = c.ground - 3; y < c.ground; y++) chunk.setBlockState(x, y, z, c.under);
                chunk.setBlockState(x, c.ground, z, c.top);
                for (int y = c.ground + 1; y <= c.fluidTop; y++) chunk.setBlockState(x, y, z, c.fluid);
                if (c.fluidTop < c.ground + 1 && !c.noPlants) decorate(chunk, c, x, z, wx, wz);
            }
        }
        flowStream(chunk, originX, originZ);
        plantTrees(chunk, originX, originZ);
    }

    /** Plants on a dry grass column: snow, moss, sugar cane by the pond, flowers, short and tall grass. */
    private void decorate(LevelChunk chunk, Column c, int x, int z, int wx, int wz) {
        int y = c.ground + 1;
        if (c.snowy) {
            int layers = 1 + (int) (random(wx, wz, 5) * 2);
            chunk.setBlockState(x, y, z, Blocks.SNOW.m_49966_().setValue(BlockStateProperties.LAYERS, layers));
            return;
        }
        if (c.moss) {
            chunk.setBlockState(x, y, z, MOSS);
            return;
        }
        double pond = Math.hypot(wx - 8, (wz - 14) * 1.2);
        double roll = random(wx, wz, 7);
        if (pond >= 4.6 && pond < 5.8 && roll < 0.45) {
            int height = 2 + (int) (random(wx, wz, 8) * 2);
            for (int i = 0; i < height; i++) chunk.setBlockState(x, y + i, z, CANE);
            return;
        }
        double grassy = c.forest ? 0.35 : 0.6;
        if (roll < 0.04) {
            chunk.setBlockState(x, y, z, FLOWERS[(int) (random(wx, wz, 9) * FLOWERS.length)]);
        } else if (roll < 0.12) {
            BlockState tall = Blocks.TALL_GRASS.m_49966_();
            chunk.setBlockState(x, y, z, tall.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
            chunk.setBlockState(x, y + 1, z, tall.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        } else if (roll < grassy) {
            chunk.setBlockState(x, y, z, GRASS);
        }
    }

    /**
     * Makes the stream's water run: along each step, the water thins by one level per block
     * downstream (towards -x), so it flows down the steps into the pond.
     */
    private void flowStream(LevelChunk chunk, int originX, int originZ) {
        for (int wx = Math.max(originX, 13); wx <= Math.min(originX + 15, 29); wx++) {
            for (int wz = Math.max(originZ, 13); wz <= Math.min(originZ + 15, 15); wz++) {
                Column here = column(wx, wz);
                // How far this block is from the upper end of its step: 0 is the step's source.
                int run = 0;
                for (int ux = wx + 1; ux <= 29 && column(ux, wz).fluidTop == here.fluidTop; ux++) run++;
                if (run == 0) continue;
                chunk.setBlockState(wx, here.fluidTop, wz, WATER.setValue(BlockStateProperties.LEVEL, Math.min(7, run)));
            }
        }
    }

    /** Trees: one in the showcase field, and on a jittered 7-block grid in forests. */
    private void plantTrees(LevelChunk chunk, int originX, int originZ) {
        tree(chunk, originX, originZ, -6, 9);
        for (int cz = Math.floorDiv(originZ - 3, 7); cz <= Math.floorDiv(originZ + 18, 7); cz++) {
            for (int cx = Math.floorDiv(originX - 3, 7); cx <= Math.floorDiv(originX + 18, 7); cx++) {
                int tx = cx * 7 + (int) (random(cx, cz, 11) * 5);
                int tz = cz * 7 + (int) (random(cx, cz, 12) * 5);
                if (biome(tx, tz) == Biomes.FOREST && random(cx, cz, 13) < 0.8) tree(chunk, originX, originZ, tx, tz);
            }
        }
    }

    /** An oak at tx, tz, placing the part of it that falls inside the chunk. */
    private void tree(LevelChunk chunk, int originX, int originZ, int tx, int tz) {
        if (tx < originX - 2 || tx > originX + 17 || tz < originZ - 2 || tz > originZ + 17) return;
        Column c = column(tx, tz);
        if (c.fluidTop >= c.ground + 1 || c.top != GRASS_BLOCK) return;
        int base = c.ground + 1;
        int height = 5 + (int) (random(tx, tz, 14) * 2);
        for (int dy = height - 3; dy <= height; dy++) {
            int radius = dy >= height - 1 ? 1 : 2;
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Round the corners of the wide layers a little.
                    if (radius == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2 && random(tx + dx, tz + dz, dy) < 0.6) continue;
                    setIn(chunk, originX, originZ, tx + dx, base + dy, tz + dz, LEAVES);
                }
            }
        }
        for (int dy = 0; dy < height; dy++) setIn(chunk, originX, originZ, tx, base + dy, tz, LOG);
        // No plant is left standing under the trunk.
        setIn(chunk, originX, originZ, tx, base - 1, tz, DIRT);
    }

    private static void setIn(LevelChunk chunk, int originX, int originZ, int x, int y, int z, BlockState state) {
        if (x >= originX && x < originX + 16 && z >= originZ && z < originZ + 16) chunk.setBlockState(x, y, z, state);
    }

    // ------------------------------------------------------------------ nether ----

    private int netherFloor(int x, int z) {
        double n = fbm(x, z, 48, 60);
        int floor = (int) Math.round(26 + n * 8);
        // Netherrack hills rising out of the lava sea.
        if (n > 0.35) floor += (int) ((n - 0.35) * 40);
        // Keep the arrival spot open.
        if (Math.abs(x - 8) < 6 && Math.abs(z - 8) < 6) floor = Math.min(floor, 30);
        return floor;
    }

    private void fillNether(LevelChunk chunk, int originX, int originZ) {
        int lowest = Integer.MAX_VALUE;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) lowest = Math.min(lowest, netherFloor(originX + x, originZ + z) + 1);
        }
        int from = fillBelow(chunk, lowest, NETHERRACK);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = originX + x;
                int wz = originZ + z;
                int floor = netherFloor(wx, wz);
                int roof = (int) Math.round(100 + fbm(wx, wz, 40, 70) * 12);
                for (int y = from; y < 128; y++) {
                    if (y <= floor || y >= roof) chunk.setBlockState(x, y, z, NETHERRACK);
                    else if (y <= 31) chunk.setBlockState(x, y, z, LAVA);
                }
            }
        }
    }

    // --------------------------------------------------------------------- end ----

    /** The island under column x, z as {bottom, top}, or {1, 0} for the void. */
    private int[] endIsland(int x, int z) {
        double r = Math.hypot(x, z) / (40 + noise(x, z, 24, 80) * 6);
        if (r < 1) {
            return new int[] {(int) Math.round(60 - (1 - r) * 28), (int) Math.round(60 + (1 - r) * 4)};
        }
        // Small islands, one at most per 80-block cell, and two fixed ones in view east of the main island.
        int[][] fixed = {{90, 0, 10, 62}, {130, -30, 7, 70}};
        for (int[] island : fixed) {
            int[] got = islandAt(x, z, island[0], island[1], island[2], island[3]);
            if (got != null) return got;
        }
        long cellX = Math.floorDiv(x, 80);
        long cellZ = Math.floorDiv(z, 80);
        if (Math.abs(cellX) > 1 || Math.abs(cellZ) > 1) {
            if (random(cellX, cellZ, 81) < 0.6) {
                int cx = (int) (cellX * 80 + 20 + random(cellX, cellZ, 82) * 40);
                int cz = (int) (cellZ * 80 + 20 + random(cellX, cellZ, 83) * 40);
                int radius = 6 + (int) (random(cellX, cellZ, 84) * 9);
                int top = 52 + (int) (random(cellX, cellZ, 85) * 24);
                int[] got = islandAt(x, z, cx, cz, radius, top);
                if (got != null) return got;
            }
        }
        return new int[] {1, 0};
    }

    private int[] islandAt(int x, int z, int cx, int cz, int radius, int top) {
        double r = Math.hypot(x - cx, z - cz) / radius;
        if (r >= 1) return null;
        return new int[] {(int) Math.round(top - (1 - r) * radius * 1.2), top};
    }

    private void fillEnd(LevelChunk chunk, int originX, int originZ) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int[] island = endIsland(originX + x, originZ + z);
                for (int y = island[0]; y <= island[1]; y++) chunk.setBlockState(x, y, z, END_STONE);
            }
        }
    }
}
