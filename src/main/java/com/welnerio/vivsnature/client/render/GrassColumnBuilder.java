/*
 * Scans one chunk section by section and turns grass ground, plants, tall plants, leaves, water
 * and lava into packed three-int elements held in reusable lists, then walks each column down from
 * the surface to record water cells. build() must run first: it resets every list, y range and
 * per-column cache, sets level and chunk for the helper methods, and clears both again at the end,
 * so the accessors return the last build's result and the helpers work only inside a build. All
 * position helpers share one mutable cursor, and several calls read the position that stateAt last
 * left in it. Sprite lookups persist across builds until invalidateSprites() marks them stale.
 */
package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.NatureConfig;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

// Collects per-chunk packed element data for grass blades, grass sides, leaves
// and water and lava faces, plus the surface water cells of the chunk.
final class GrassColumnBuilder {

    // Blade kinds, packed into the top bits of each element.
    static final int KIND_NORMAL = 0;
    /**
     * Kinds reach bits 28-31 of an element's first int through emit's dir argument, so every kind
     * must stay below 16.
     */
    static final int KIND_SHORT = 1;
    static final int KIND_TALL = 2;

    // Added to y before it is packed into 12 bits.
    private static final int Y_BIAS = 2048;

    // Horizontal neighbour offsets in north, south, west, east order.
    private static final int[] SIDE_X = { 0, 0, -1, 1 };
    /**
     * Index i is written as the side element's direction by emitSteps, so this order is the one a
     * reader of the sides list decodes.
     */
    private static final int[] SIDE_Z = { -1, 1, 0, 0 };

    // Offsets to the six face neighbours.
    private static final int[] FACE_X = { -1, 1, 0, 0, 0, 0 };
    /**
     * Face index i becomes bit i of a leaf's open-face mask: 0 and 1 are -x and +x, 2 and 3 are -y
     * and +y, 4 and 5 are -z and +z.
     */
    private static final int[] FACE_Y = { 0, 0, -1, 1, 0, 0 };
    private static final int[] FACE_Z = { 0, 0, 0, 0, -1, 1 };

    // Section palette filters: a section is only scanned if it holds a wanted state.
    private static final Predicate<BlockState> HAS_GRASS =
            state -> GrassBlocks.isGround(state) || GrassBlocks.isAnyPlant(state);
    /**
     * Used as the section filter only while bushy leaves are on; otherwise sections holding only
     * leaves are skipped.
     */
    private static final Predicate<BlockState> HAS_GRASS_OR_LEAVES =
            state -> HAS_GRASS.test(state) || state.m_60734_() instanceof LeavesBlock;
    private static final Predicate<BlockState> HAS_WATER =
            state -> state.m_60819_().m_205070_(FluidTags.f_13131_);
    private static final Predicate<BlockState> HAS_LAVA =
            state -> state.m_60819_().m_205070_(FluidTags.f_13132_);
    /**
     * Joined to the filter only while PlantTint is active, so a section whose only match is a
     * tinted plant is still scanned for notes.
     */
    private static final Predicate<BlockState> HAS_TINTED = BlendBlocks::isTinted;

    /**
     * Every list here holds three ints per element, so a reader walks size() in steps of three and
     * ignores the backing array past size().
     */
    private final IntList blades = new IntList();
    private final IntList sides = new IntList();
    private final IntList leaves = new IntList();
    private final IntList waterFaces = new IntList();
    private final IntList lavaFaces = new IntList();
    /**
     * build assigns this right before each emitWater call; addWaterFace appends to it and compares
     * it with lavaFaces to choose which y range to widen.
     */
    private IntList fluidOut; // target list of addWaterFace
    /**
     * Lava and water y ranges start inverted each build and become 0..0 when their list stays
     * empty.
     */
    private int lavaMinY;
    private int lavaMaxY;
    private int waterMinY;
    private int waterMaxY;

    /**
     * Shared by every lookup; any call that moves it changes what a later call reading the cursor
     * sees.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    // Per-chunk caches as fixed arrays, reset at every build.
    private final int[] palettes = new int[16];                // 4 x 4 coarse cells
    /**
     * -1 marks an unfilled column; stored colors are masked to 24 bits, so a filled entry is never
     * negative.
     */
    private final int[] waterTints = new int[256];             // per (x, z)
    private final int[] grassTints = new int[256];             // per (x, z), keyed by grassTintStates
    /**
     * A note starts at (z * 16 + x) * 4; a run length of 0 means the column has no note.
     */
    private final short[] plantNotes = new short[1024];        // per (x, z): [biased y, run length, grass color x 2]
    /**
     * Lets build skip clearing the 1024-short array when the previous build wrote no note.
     */
    private boolean anyPlantNotes;
    private final int[] leafTints = new int[256];              // per (x, z), keyed by leafTintStates
    /**
     * Nulled every build, so a cached leaf tint is reused only for the same state in the same
     * chunk.
     */
    private final BlockState[] leafTintStates = new BlockState[256];

    // Sprite lookups per state; cleared at the next build after invalidateSprites().
    private final Reference2IntOpenHashMap<BlockState> sprites = new Reference2IntOpenHashMap<>();
    private final Reference2IntOpenHashMap<BlockState> topSprites = new Reference2IntOpenHashMap<>();
    private final BlockState[] grassTintStates = new BlockState[256];
    /**
     * Volatile so a flag set on another thread is seen by the next build, which clears the maps
     * before using them.
     */
    private volatile boolean spritesStale;

    /**
     * Blade, side and leaf ranges follow the same rule as the fluid ranges: inverted at start,
     * widened per emitted element, 0..0 when empty.
     */
    private int bladeMinY;
    private int bladeMaxY;
    private int sideMinY;
    private int sideMaxY;
    private int leafMinY;
    private int leafMaxY;
    /**
     * Replaced at the end of each build by scanWater's result.
     */
    private WaterCells water; // null when no water was found near the surface
    /**
     * level and chunk are set only for the duration of build; helpers called outside it would see
     * null.
     */
    private ClientLevel level;
    private LevelChunk chunk;
    /**
     * World x and z of the chunk's first column; local x and z are added to these.
     */
    private int originX;
    private int originZ;

    GrassColumnBuilder() {
        // A -1 miss lets spriteOf and topSpriteOf test getInt first and call containsKey only when
        // the result is -1.
        sprites.defaultReturnValue(-1);
        topSprites.defaultReturnValue(-1);
    }

    IntList blades() {
        return blades;
    }

    IntList sides() {
        return sides;
    }

    int sideMinY() {
        return sideMinY;
    }

    int sideMaxY() {
        return sideMaxY;
    }

    IntList leaves() {
        return leaves;
    }

    int bladeMinY() {
        return bladeMinY;
    }

    int bladeMaxY() {
        return bladeMaxY;
    }

    int leafMinY() {
        return leafMinY;
    }

    int leafMaxY() {
        return leafMaxY;
    }

    // Column-indexed (z * 16 + x, 4 shorts per cell: [biased y, run length,
    // grass color x 2]), or null when no tinted plant was noted.
    short[] plantNotes() {
        // A copy is returned because the backing array is cleared and refilled by a later build
        // that writes notes.
        return anyPlantNotes ? plantNotes.clone() : null;
    }

    WaterCells water() {
        return water;
    }

    IntList waterFaces() {
        return waterFaces;
    }

    IntList lavaFaces() {
        return lavaFaces;
    }

    int lavaMinY() {
        return lavaMinY;
    }

    int lavaMaxY() {
        return lavaMaxY;
    }

    int waterMinY() {
        return waterMinY;
    }

    int waterMaxY() {
        return waterMaxY;
    }

    // Applied at the next build().
    void invalidateSprites() {
        // Only raises the flag; the maps are cleared at the start of the next build, so a build
        // already running keeps its lookups.
        spritesStale = true;
    }

    void build(ClientLevel level, LevelChunk chunk) {
        if (spritesStale) {
            spritesStale = false;
            sprites.clear();
            topSprites.clear();
        }
        blades.clear();
        sides.clear();
        leaves.clear();
        sideMinY = Integer.MAX_VALUE; // ranges start inverted until an element is emitted
        sideMaxY = Integer.MIN_VALUE;
        bladeMinY = Integer.MAX_VALUE;
        bladeMaxY = Integer.MIN_VALUE;
        leafMinY = Integer.MAX_VALUE;
        leafMaxY = Integer.MIN_VALUE;
        this.level = level;
        this.chunk = chunk;
        originX = chunk.m_7697_().m_45604_();
        originZ = chunk.m_7697_().m_45605_();
        waterFaces.clear();
        lavaFaces.clear();
        lavaMinY = Integer.MAX_VALUE;
        lavaMaxY = Integer.MIN_VALUE;
        // -1 marks every cache slot unfilled, and the tint state arrays are nulled so no tint can
        // match a state from an earlier chunk.
        Arrays.fill(palettes, -1);
        Arrays.fill(waterTints, -1);
        Arrays.fill(grassTints, -1);
        Arrays.fill(grassTintStates, null);
        Arrays.fill(leafTintStates, null);
        waterMinY = Integer.MAX_VALUE;
        waterMaxY = Integer.MIN_VALUE;
        // Config values are read once per build, so a change takes effect at the next build rather
        // than midway through a chunk.
        final boolean plantsAsBlades = NatureConfig.grassPlantsAsBlades();
        final boolean connectedSides = NatureConfig.CONNECTED_SIDES.get();
        final boolean bushyLeaves = NatureConfig.BUSHY_LEAVES.get();
        final boolean water = NatureConfig.WATER_ENABLED.get();
        final boolean lava = NatureConfig.LAVA_ENABLED.get();
        final Predicate<BlockState> plants = bushyLeaves ? HAS_GRASS_OR_LEAVES : HAS_GRASS;
        // The combined filter decides which sections are scanned at all; with water off and lava
        // on, a section holding only water is skipped entirely.
        Predicate<BlockState> wanted = water ? plants.or(HAS_WATER) : plants;
        if (lava) {
            wanted = wanted.or(HAS_LAVA);
        }
        final boolean tintPlants = PlantTint.isActive();
        if (tintPlants) {
            wanted = wanted.or(HAS_TINTED);
        }
        // Notes are cleared only when the last build wrote some, saving a 1024-short fill on
        // chunks without tinted plants.
        if (anyPlantNotes) {
            Arrays.fill(plantNotes, (short) 0);
            anyPlantNotes = false;
        }
        final BlockColors blockColors = Minecraft.m_91087_().m_91298_();

        final LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.m_188008_()) {
                continue;
            }
            // Skip sections whose palette holds no wanted state.
            if (!section.m_63002_(wanted)) {
                continue;
            }
            // chunk.m_151568_(i) shifted left by 4 gives the section's lowest world y; for example
            // -4 becomes -64.
            final int sectionY = chunk.m_151568_(i) << 4;
            // y is the outer loop, so within a section blocks of one column arrive bottom to top,
            // which notePlant needs to grow a run upward.
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        final BlockState state = section.m_62982_(x, y, z);
                        if (state.m_60795_()) {
                            continue;
                        }
                        final int worldX = originX + x;
                        final int worldY = sectionY + y;
                        final int worldZ = originZ + z;
                        final Block block = state.m_60734_();
                        // The note is taken before any other check, so a tinted block is noted
                        // even when it is also ground, fluid or leaves.
                        if (tintPlants && BlendBlocks.isTinted(state)) {
                            notePlant(x, z, worldX, worldY, worldZ);
                        }
                        if (water || lava) {
                            final FluidState fluid = state.m_60819_();
                            if (!fluid.m_76178_()) {
                                if (water && fluid.m_205070_(FluidTags.f_13131_)) {
                                    // fluidOut must be set before emitWater, since addWaterFace
                                    // reads it to pick the target list and y range.
                                    fluidOut = waterFaces;
                                    emitWater(fluid, x, z, worldX, worldY, worldZ, true);
                                } else if (lava && fluid.m_205070_(FluidTags.f_13132_)) {
                                    fluidOut = lavaFaces;
                                    emitWater(fluid, x, z, worldX, worldY, worldZ, false);
                                }
                            }
                        }
                        if (GrassBlocks.isGround(state)) {
                            // Snowy ground produces neither blades nor side steps; the continue
                            // comes after fluid handling, so a fluid in that block is still
                            // emitted.
                            if (GrassBlocks.isSnowy(state)) {
                                continue;
                            }
                            // A ground block yields a blade only when the block above is air, or a
                            // plant while plantsAsBlades is on; the blade sits at y + 1 and takes
                            // its light there.
                            final BlockState above = stateAt(worldX, worldY + 1, worldZ);
                            final boolean plantAbove =
                                    plantsAsBlades && GrassBlocks.isPlant(above);
                            if (!above.m_60795_() && !plantAbove) {
                                continue;
                            }
                            // KIND_SHORT marks a blade standing for the plant above, which the
                            // plant branch then skips because ground lies below it.
                            emitBlades(state, x, worldY + 1, z,
                                    plantAbove ? KIND_SHORT : KIND_NORMAL,
                                    worldX, worldY + 1, worldZ);
                            if (connectedSides) {
                                emitSteps(state, x, z, worldX, worldY, worldZ, plantsAsBlades);
                            }
                        } else if (GrassBlocks.isPlant(state)) {
                            if (!plantsAsBlades) {
                                continue;
                            }
                            // Plants on ground are already emitted with the ground below them.
                            if (!GrassBlocks.isGround(stateAt(worldX, worldY - 1, worldZ))) {
                                emitBlades(state, x, worldY, z, KIND_SHORT,
                                        worldX, worldY, worldZ);
                            }
                        } else if (GrassBlocks.isTallPlant(state)) {
                            // Only the lower half emits, giving one KIND_TALL element per tall
                            // plant; its sprite comes from the ground below when that is ground,
                            // else from the plant itself.
                            if (!plantsAsBlades || !GrassBlocks.isLowerHalf(state)) {
                                continue;
                            }
                            final BlockState ground = stateAt(worldX, worldY - 1, worldZ);
                            emitBlades(GrassBlocks.isGround(ground) ? ground : state, x, worldY, z,
                                    KIND_TALL, worldX, worldY, worldZ);
                        } else if (bushyLeaves && block instanceof LeavesBlock) {
                            emitLeaf(state, blockColors, x, z, worldX, worldY, worldZ);
                        }
                    }
                }
            }
        }
        // An empty list leaves its range at MAX_VALUE..MIN_VALUE, so it is reset to 0..0 for
        // readers.
        if (blades.size() == 0) {
            bladeMinY = bladeMaxY = 0;
        }
        if (sides.size() == 0) {
            sideMinY = sideMaxY = 0;
        }
        if (leaves.size() == 0) {
            leafMinY = leafMaxY = 0;
        }
        if (lavaFaces.size() == 0) {
            lavaMinY = lavaMaxY = 0;
        }
        if (waterFaces.size() == 0) {
            waterMinY = waterMaxY = 0;
        }
        // scanWater runs before level and chunk are nulled because it reads both.
        this.water = scanWater();
        this.level = null;
        this.chunk = null;
    }

    // Records a tinted plant block per (x, z): extends the current vertical run
    // when the block sits right on top of it, otherwise starts a new run with
    // the grass color at this position.
    private void notePlant(int x, int z, int worldX, int worldY, int worldZ) {
        // For local x 3, z 2 the note starts at (2 * 16 + 3) * 4 = 140; the first note of a column
        // reads bottom -2048 and length 0, so it always starts a new run.
        final int at = (z * 16 + x) * 4;
        final int bottom = (plantNotes[at] & 0xffff) - Y_BIAS;
        final int tall = plantNotes[at + 1] & 0xffff;
        // A run from y 64 of length 2 covers 64 and 65; a block at 66 extends it to 3, while a
        // block at 70 replaces it with a new run, so only the last run of a column is kept.
        if (tall > 0 && bottom + tall == worldY) {
            plantNotes[at + 1] = (short) (tall + 1);
            return;
        }
        final int grass = BiomeColors.m_108793_(level, cursor.m_122178_(worldX, worldY, worldZ));
        plantNotes[at] = (short) (worldY + Y_BIAS);
        plantNotes[at + 1] = 1;
        // The 24-bit color is split into its upper 16 bits (red and green) and its low byte (blue)
        // to fit two shorts.
        plantNotes[at + 2] = (short) ((grass >> 8) & 0xffff);
        plantNotes[at + 3] = (short) (grass & 0xff);
        anyPlantNotes = true;
    }

    // Emits the top and the visible side faces of one fluid block. Water tops
    // carry the tint and bank bits; lava tops carry flow, shore distance and
    // bank bits instead.
    private void emitWater(FluidState fluid, int x, int z, int worldX, int worldY,
            int worldZ, boolean water) {
        final Fluid type = fluid.m_76152_();
        // With the same fluid above, this block has no top face and its corners are all full
        // height.
        final boolean sameAbove =
                type.m_6212_(stateAt(worldX, worldY + 1, worldZ).m_60819_().m_76152_());
        final boolean north = waterSideShows(type, worldX, worldY, worldZ - 1);
        final boolean south = waterSideShows(type, worldX, worldY, worldZ + 1);
        final boolean west = waterSideShows(type, worldX - 1, worldY, worldZ);
        final boolean east = waterSideShows(type, worldX + 1, worldY, worldZ);
        // Side faces show only toward neighbours that waterSideShows accepts; with no side showing
        // and fluid above, nothing is emitted.
        if (sameAbove && !north && !south && !west && !east) {
            return; // no visible face
        }
        float nw = 1f;
        float sw = 1f;
        float se = 1f;
        float ne = 1f;
        final float own = sameAbove ? 1f : fluid.m_76182_();
        // Corner heights are worked out only for a partial block; for a partial block with fluid
        // height 0.5 each corner blends 0.5 with its two side neighbours and the diagonal.
        if (own != 1f) {
            final float n = fluidHeight(type, worldX, worldY, worldZ - 1);
            final float s = fluidHeight(type, worldX, worldY, worldZ + 1);
            final float e = fluidHeight(type, worldX + 1, worldY, worldZ);
            final float w = fluidHeight(type, worldX - 1, worldY, worldZ);
            ne = cornerHeight(type, own, n, e, worldX + 1, worldY, worldZ - 1);
            nw = cornerHeight(type, own, n, w, worldX - 1, worldY, worldZ - 1);
            se = cornerHeight(type, own, s, e, worldX + 1, worldY, worldZ + 1);
            sw = cornerHeight(type, own, s, w, worldX - 1, worldY, worldZ + 1);
        }
        // Lava gets white as its tint, and its side faces carry that same value.
        final int tint = water ? waterTint(x, z, worldX, worldY, worldZ) : 0x00FFFFFF;
        if (!sameAbove) {
            final int light = waterLight(worldX, worldY, worldZ);
            // Direction 0 is the top face; its fourth int packs the nw, sw, se and ne corner
            // heights as one byte each, lowest byte first.
            addWaterFace(x, worldY, z, light, 0,
                    water ? tint | (banks(type, worldX, worldY, worldZ) << 24)
                          // Lava payload: flow code, shore distance and bank bits.
                          : flowCode(fluid, worldX, worldY, worldZ)
                              | (shore(type, worldX, worldY, worldZ) << 8)
                              | (banks(type, worldX, worldY, worldZ) << 16),
                    height(nw) | (height(sw) << 8) | (height(se) << 16) | (height(ne) << 24));
        }
        // Side faces use directions 1 to 4 for north, south, west and east and pack only the two
        // corners on that edge, taking light from the neighbour they face.
        if (north) {
            addWaterFace(x, worldY, z, waterLight(worldX, worldY, worldZ - 1), 1, tint,
                    height(nw) | (height(ne) << 8));
        }
        if (south) {
            addWaterFace(x, worldY, z, waterLight(worldX, worldY, worldZ + 1), 2, tint,
                    height(sw) | (height(se) << 8));
        }
        if (west) {
            addWaterFace(x, worldY, z, waterLight(worldX - 1, worldY, worldZ), 3, tint,
                    height(nw) | (height(sw) << 8));
        }
        if (east) {
            addWaterFace(x, worldY, z, waterLight(worldX + 1, worldY, worldZ), 4, tint,
                    height(ne) | (height(se) << 8));
        }
    }

    // Flow direction: 0 for still fluid, else 1..255 by angle.
    private int flowCode(FluidState fluid, int worldX, int worldY, int worldZ) {
        final Vec3 flow = fluid.m_76179_(level, cursor.m_122178_(worldX, worldY, worldZ));
        if (flow.f_82479_ == 0.0 && flow.f_82481_ == 0.0) {
            return 0;
        }
        // atan2 gives -pi..pi, which maps to 0..1 and then to 1..255, leaving 0 for still fluid;
        // flow toward +x gives 0.5 and code 128, flow toward -x gives 1.0 and code 255.
        final double turn = Math.atan2(flow.f_82481_, flow.f_82479_) / (Math.PI * 2) + 0.5;
        return 1 + (int) Math.round(Mth.m_14008_(turn, 0, 1) * 254);
    }

    // Distance to the nearest block not holding the same fluid, searched in
    // square rings; OPEN_SHORE when none is found.
    private static final int OPEN_SHORE = 5;

    private int shore(Fluid type, int worldX, int worldY, int worldZ) {
        int dist2 = Integer.MAX_VALUE;
        // Rings run 1 to 4 and stop once the best squared distance is no more than ring * ring,
        // since no cell of a later ring can be nearer; a hit at offset (1, 1) gives 2, ending the
        // loop before ring 2.
        for (int ring = 1; ring < OPEN_SHORE && dist2 > ring * ring; ring++) { // outward squares
            for (int d = -ring; d <= ring; d++) {
                dist2 = shoreAt(type, worldX + d, worldY, worldZ - ring, d, ring, dist2);
                dist2 = shoreAt(type, worldX + d, worldY, worldZ + ring, d, ring, dist2);
                // Corners are already covered by the top and bottom rows, so the side columns skip
                // d = -ring and d = ring.
                if (d > -ring && d < ring) {
                    dist2 = shoreAt(type, worldX - ring, worldY, worldZ + d, d, ring, dist2);
                    dist2 = shoreAt(type, worldX + ring, worldY, worldZ + d, d, ring, dist2);
                }
            }
        }
        // The result lies in 1..5; a squared distance of 2 rounds to 1, and an area of the same
        // fluid throughout rings 1 to 4 gives OPEN_SHORE.
        return dist2 == Integer.MAX_VALUE
                ? OPEN_SHORE
                : Math.min(OPEN_SHORE, (int) Math.round(Math.sqrt(dist2)));
    }

    private int shoreAt(Fluid type, int x, int y, int z, int dx, int dz, int dist2) {
        final int d = dx * dx + dz * dz;
        // Takes the smaller squared distance d^2 + ring^2; the argument order is the same for all
        // four edges, which is symmetric.
        return d < dist2 && !type.m_6212_(stateAt(x, y, z).m_60819_().m_76152_()) ? d : dist2;
    }

    private boolean waterSideShows(Fluid type, int x, int y, int z) {
        final BlockState neighbor = stateAt(x, y, z);
        // The second test reads the cursor, which stateAt has just moved to the neighbour; moving
        // a cursor call between them would test the wrong position.
        return !type.m_6212_(neighbor.m_60819_().m_76152_()) && !neighbor.m_60804_(level, cursor);
    }

    // Water tint, cached per (x, z).
    private int waterTint(int x, int z, int worldX, int worldY, int worldZ) {
        final int index = z * 16 + x;
        int tint = waterTints[index];
        // Water tints are cached per column only, so every water block of a column shares the tint
        // of the first one computed this build.
        if (tint < 0) {
            tint = blendedWaterColor(worldX, worldY, worldZ);
            waterTints[index] = tint;
        }
        return tint;
    }

    // Vanilla's blended water color when its blend radius covers the configured
    // one; otherwise an average of biome water colors over the configured radius.
    private int blendedWaterColor(int worldX, int worldY, int worldZ) {
        final int radius = NatureConfig.WATER_TINT_BLEND.get();
        // The configured radius is compared with the game's own blend setting; when that covers
        // it, the game's blended color is used with alpha dropped.
        if (radius <= Minecraft.m_91087_().f_91066_.m_232121_().m_231551_()) {
            return BiomeColors.m_108811_(level, cursor.m_122178_(worldX, worldY, worldZ)) & 0x00FFFFFF;
        }
        // Radii above 2 sample every second block: radius 3 gives offsets -3, -1, 1, 3, so 4 x 4 =
        // 16 samples instead of 49; radius 2 samples all 25.
        final int step = radius > 2 ? 2 : 1;
        int r = 0, g = 0, b = 0, n = 0;
        for (int dz = -radius; dz <= radius; dz += step) {
            for (int dx = -radius; dx <= radius; dx += step) {
                final int argb = level.m_204166_(
                        cursor.m_122178_(worldX + dx, worldY, worldZ + dz)).m_203334_().m_47560_();
                r += (argb >> 16) & 0xFF;
                g += (argb >> 8) & 0xFF;
                b += argb & 0xFF;
                n++;
            }
        }
        // Channels are averaged with integer division and repacked without alpha.
        return (r / n << 16) | (g / n << 8) | (b / n);
    }

    // Block color of the source, cached per (x, z) and state; white when untinted.
    private int grassTint(BlockState source, int x, int y, int z) {
        final int index = z * 16 + x;
        int tint = grassTints[index];
        // The cached color is reused only for the same state in the same column; a different
        // source state at that column recomputes and overwrites it.
        if (tint < 0 || grassTintStates[index] != source) {
            tint = Minecraft.m_91087_().m_91298_()
                    .m_92577_(source, level, cursor.m_122178_(originX + x, y, originZ + z), 0);
            // A returned -1 becomes white, and any other color loses its top byte so the tint fits
            // bits 0-23 and leaves room for emit's palette byte.
            tint = tint == -1 ? 0x00FFFFFF : tint & 0x00FFFFFF;
            grassTints[index] = tint;
            grassTintStates[index] = source;
        }
        return tint;
    }

    // Sprite of the model's first up-facing quad, falling back to the particle
    // sprite when there is none.
    private int topSpriteOf(BlockState state) {
        int packed = topSprites.getInt(state);
        // -1 is also a stored value for a sprite that doesn't pack, so containsKey is checked
        // before computing again.
        if (packed == -1 && !topSprites.containsKey(state)) {
            final List<BakedQuad> quads =
                    Minecraft.m_91087_().m_91289_().m_110910_(state)
                            .getQuads(state, Direction.UP, RandomSource.m_216335_(42), ModelData.EMPTY, null);
            packed = quads.isEmpty() ? spriteOf(state) : pack(quads.get(0).m_173410_(), true);
            topSprites.put(state, packed);
        }
        return packed;
    }

    // Neighbour offsets for the bank bits: four sides, then four diagonals.
    private static final int BANK_X[] = { 0, 0, -1, 1, -1, 1, -1, 1 };
    private static final int BANK_Z[] = { -1, 1, 0, 0, -1, -1, 1, 1 };
    /**
     * Share of the brightest channel by which it must exceed the darkest for growsOnSoil to count
     * a pixel as saturated.
     */
    private static final float VIVID = 0.56f;

    // Bit i set where neighbour i is solid and doesn't hold the same fluid.
    private int banks(Fluid type, int worldX, int worldY, int worldZ) {
        int bits = 0;
        for (int i = 0; i < 8; i++) {
            final BlockState neighbor =
                    stateAt(worldX + BANK_X[i], worldY, worldZ + BANK_Z[i]);
            // Bits 0-3 are north, south, west and east; bits 4-7 are the diagonals at (-1,-1),
            // (1,-1), (-1,1) and (1,1).
            if (neighbor.m_280555_() && !type.m_6212_(neighbor.m_60819_().m_76152_())) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    private void addWaterFace(int x, int y, int z, int light, int dir, int tint, int heights) {
        // Block light is taken from bits 4-7 and sky light from bits 20-23 of the packed light
        // value.
        final int block = (light >> 4) & 0xF;
        final int sky = (light >> 20) & 0xF;
        final IntList out = fluidOut;
        // Same first-int layout as emit: x in bits 0-3, z in 4-7, biased y in 8-19, block light
        // 20-23, sky light 24-27, direction 28-31; y -64 is stored as 1984.
        out.add(x | (z << 4) | ((y + Y_BIAS & 0xFFF) << 8)
                | (block << 20) | (sky << 24) | (dir << 28));
        out.add(tint);
        out.add(heights);
        // Any list other than lavaFaces widens the water range.
        if (out == lavaFaces) {
            lavaMinY = Math.min(lavaMinY, y);
            lavaMaxY = Math.max(lavaMaxY, y);
        } else {
            waterMinY = Math.min(waterMinY, y);
            waterMaxY = Math.max(waterMaxY, y);
        }
    }

    private static int height(float h) {
        // Maps a height in 0..1 to a byte, e.g. 0.5 gives round(127.5) = 128 and 1 gives 255.
        return Math.round(Mth.m_14036_(h, 0, 1) * 255f);
    }

    // Brightest of the light at the block and the light above it.
    private int waterLight(int x, int y, int z) {
        final int here = LevelRenderer.m_109541_(level, cursor.m_122178_(x, y, z));
        final int above = LevelRenderer.m_109541_(level, cursor.m_122178_(x, y + 1, z));
        // Each light channel is maxed separately, so a face under a lit block above keeps that
        // block's light even when its own position is darker.
        return Math.max(here & 0xFF, above & 0xFF) | (Math.max(here >> 16 & 0xFF, above >> 16 & 0xFF) << 16);
    }

    // Height of a neighbour: its fluid height (1 under the same fluid), -1 when
    // it blocks motion, 0 otherwise.
    private float fluidHeight(Fluid type, int x, int y, int z) {
        final BlockState state = stateAt(x, y, z);
        final FluidState fluid = state.m_60819_();
        if (type.m_6212_(fluid.m_76152_())) {
            // A neighbour with the same fluid above counts as full (1); otherwise its own fluid
            // height is used.
            return type.m_6212_(stateAt(x, y + 1, z).m_60819_().m_76152_()) ? 1f : fluid.m_76182_();
        }
        // -1 marks a neighbour that cornerHeight leaves out of the average, 0 one that pulls the
        // corner down.
        return state.m_280296_() ? -1f : 0f;
    }

    // Weighted average of the corner's heights; heights of 0.8 and up weigh ten times.
    private float cornerHeight(Fluid type, float own, float a, float b, int x, int y, int z) {
        // A full side neighbour makes the corner full, so the surface meets the block beside it.
        if (a >= 1f || b >= 1f) {
            return 1f;
        }
        float total = 0f;
        float weight = 0f;
        // The diagonal is consulted only when a side neighbour holds some height; a full diagonal
        // also forces the corner full.
        if (a > 0f || b > 0f) {
            final float d = fluidHeight(type, x, y, z);
            if (d >= 1f) {
                return 1f;
            }
            if (d >= 0.8f) {
                total += d * 10f;
                weight += 10f;
            } else if (d >= 0f) {
                total += d;
                weight += 1f;
            }
        }
        // Example: own 0.5, a 0.9, b 0 and a blocked diagonal give (0.5 + 9 + 0) / (1 + 10 + 1) =
        // 0.79; negative heights are left out.
        for (float h : new float[] { own, a, b }) {
            if (h >= 0.8f) {
                total += h * 10f;
                weight += 10f;
            } else if (h >= 0f) {
                total += h;
                weight += 1f;
            }
        }
        return total / weight;
    }

    // Walks each column down from the surface heightmap, up to 24 blocks, and
    // records the first water block: its y, biome flags and flow direction.
    private WaterCells scanWater() {
        WaterCells cells = null;
        final int floorY = level.m_141937_();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                final int worldX = originX + x;
                final int worldZ = originZ + z;
                // The heightmap gives the column's starting y; at most 24 blocks are read and
                // never below the level's lowest y.
                int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                for (int depth = 0; depth < 24 && y >= floorY; depth++, y--) {
                    final BlockState state = chunk.m_8055_(cursor.m_122178_(worldX, y, worldZ));
                    final FluidState fluid = state.m_60819_();
                    if (fluid.m_205070_(FluidTags.f_13131_)) {
                        if (cells == null) {
                            cells = new WaterCells();
                        }
                        final int index = z * 16 + x;
                        // Only columns with water get an entry, and the scan of that column stops
                        // at the first water block found.
                        cells.surfaceY[index] = (short) y;
                        byte bits = 0;
                        // The biome is read at the cursor the line above left on this water block.
                        final Holder<Biome> biome = level.m_204166_(cursor);
                        // OCEAN and RIVER come from the two biome tags and never both; FLOWING marks
                        // moving water.
                        if (biome.m_203656_(BiomeTags.f_207603_)) {
                            bits |= WaterCells.OCEAN;
                        } else if (biome.m_203656_(BiomeTags.f_207605_)) {
                            bits |= WaterCells.RIVER;
                        }
                        // Normalized horizontal flow, only where the fluid moves.
                        final Vec3 flow = fluid.m_76179_(level, cursor);
                        final double speed = Math.sqrt(flow.f_82479_ * flow.f_82479_
                                + flow.f_82481_ * flow.f_82481_);
                        if (speed > 0.01) {
                            bits |= WaterCells.FLOWING;
                            // Flow (0.3, 0.4) has speed 0.5 and becomes flowX round(0.6 * 127) =
                            // 76 and flowZ round(0.8 * 127) = 102.
                            cells.flowX[index] = (byte) Math.round(flow.f_82479_ / speed * 127);
                            cells.flowZ[index] = (byte) Math.round(flow.f_82481_ / speed * 127);
                        }
                        cells.flags[index] = bits;
                        break;
                    }
                    // Leaves don't end the scan; other solid blocks do.
                    if (state.m_280555_() && !(state.m_60734_() instanceof LeavesBlock)) {
                        break;
                    }
                }
            }
        }
        return cells;
    }

    // Emits a side element toward each open neighbour that stands one block
    // lower on the same, non-snowy ground block.
    private void emitSteps(BlockState ground, int x, int z,
            int worldX, int worldY, int worldZ, boolean plantsAsBlades) {
        for (int i = 0; i < 4; i++) {
            final int sideX = worldX + SIDE_X[i];
            final int sideZ = worldZ + SIDE_Z[i];
            final BlockState side = stateAt(sideX, worldY, sideZ);
            // The neighbour at the same height must be air, or a plant while plantsAsBlades is on,
            // so the step edge is open.
            if (!side.m_60795_() && (!plantsAsBlades || !GrassBlocks.isAnyPlant(side))) {
                continue;
            }
            final BlockState ledge = stateAt(sideX, worldY - 1, sideZ);
            // Below that neighbour must be the same block as this ground and not snowy, so the
            // ground drops by exactly one block.
            if (ledge.m_60734_() != ground.m_60734_() || GrassBlocks.isSnowy(ledge)) {
                continue;
            }
            // The side element is placed on this block, uses the direction index as its kind field
            // with palette 0, and takes light from the open neighbour.
            emit(sides, ground, x, worldY, z, i, 0, sideX, worldY, sideZ);
            sideMinY = Math.min(sideMinY, worldY);
            sideMaxY = Math.max(sideMaxY, worldY);
        }
    }

    private void emitBlades(BlockState source, int x, int y, int z, int kind,
            int lightX, int lightY, int lightZ) {
        // The range is widened even when emit drops the element for a missing sprite, so it can
        // cover a y with no blade.
        emit(blades, source, x, y, z, kind, paletteAt(x, y, z), lightX, lightY, lightZ);
        bladeMinY = Math.min(bladeMinY, y);
        bladeMaxY = Math.max(bladeMaxY, y);
    }

    private void emit(IntList out, BlockState source, int x, int y, int z, int dir, int palette,
            int lightX, int lightY, int lightZ) {
        // Elements without a usable sprite are skipped.
        final int sprite = GrassBlocks.isGround(source)
                ? topSpriteOf(source) : spriteOf(source);
        if (sprite == -1) {
            return;
        }
        // Light is sampled at the given light position, which for ground blades is the block above
        // the ground.
        cursor.m_122178_(lightX, lightY, lightZ);
        final int light = LevelRenderer.m_109541_(level, cursor);
        final int block = (light >> 4) & 0xF;
        final int sky = (light >> 20) & 0xF;
        // The tint is cached by local x and z, so two elements of the same source in one column
        // share one color.
        final int tint = grassTint(source, x, y, z);
        // Layout: x | z<<4 | biased y<<8 (12 bits) | block light<<20 | sky light<<24 | kind<<28.
        out.add(x | (z << 4) | ((y + Y_BIAS & 0xFFF) << 8)
                | (block << 20) | (sky << 24) | (dir << 28));
        // The second int carries the 24-bit tint in bits 0-23 and the palette in bits 24-31.
        out.add(tint | (palette << 24));
        out.add(sprite);
    }

    // Palette per 4 x 4 cell, taken from the biome.
    private int paletteAt(int x, int y, int z) {
        // x 5, z 9 fall in cell 2 * 4 + 1 = 9.
        final int cell = (z >> 2) * 4 + (x >> 2);
        int packed = palettes[cell];
        if (packed < 0) {
            // The biome is sampled at the first position asked for in the cell and reused for the
            // rest of the cell this build.
            packed = GrassShapes.paletteOf(level.m_204166_(cursor.m_122178_(originX + x, y, originZ + z)));
            palettes[cell] = packed;
        }
        return packed;
    }

    // Emits a leaf block with the mask of its faces open to air and the
    // brightest light over those faces.
    private void emitLeaf(BlockState state, BlockColors blockColors,
            int x, int z, int worldX, int worldY, int worldZ) {
        int mask = 0;
        int block = 0;
        int sky = 0;
        for (int face = 0; face < 6; face++) {
            final int x2 = worldX + FACE_X[face];
            final int y2 = worldY + FACE_Y[face];
            final int z2 = worldZ + FACE_Z[face];
            // Only air neighbours open a face; the light is taken over open faces only, and each
            // channel keeps its maximum.
            if (!stateAt(x2, y2, z2).m_60795_()) {
                continue;
            }
            mask |= 1 << face;
            final int light = LevelRenderer.m_109541_(level, cursor.m_122178_(x2, y2, z2));
            block = Math.max(block, (light >> 4) & 0xF);
            sky = Math.max(sky, (light >> 20) & 0xF);
        }
        // A leaf with no open face, or with no packable sprite, emits nothing and leaves the range
        // unchanged.
        if (mask == 0) {
            return;
        }
        final int sprite = spriteOf(state);
        if (sprite == -1) {
            return;
        }
        // Foliage tint cached per (x, z) and state.
        final int index = z * 16 + x;
        int tint;
        // Reuse needs the same state at the same column, so leaves of one kind stacked in a column
        // are colored once.
        if (leafTintStates[index] == state) {
            tint = leafTints[index];
        } else {
            tint = blockColors.m_92577_(state, level, cursor.m_122178_(worldX, worldY, worldZ), 0);
            if (tint == -1) {
                tint = 0x00FFFFFF; // untinted: white
            }
            leafTintStates[index] = state;
            leafTints[index] = tint;
        }
        // Leaf elements use the shared first-int layout without a kind; the second int packs the
        // 24-bit tint and the six-bit open-face mask in bits 24-29.
        leaves.add(x | (z << 4) | ((worldY + Y_BIAS & 0xFFF) << 8) | (block << 20) | (sky << 24));
        leaves.add((tint & 0x00FFFFFF) | (mask << 24));
        leaves.add(sprite);
        leafMinY = Math.min(leafMinY, worldY);
        leafMaxY = Math.max(leafMaxY, worldY);
    }

    private int spriteOf(BlockState state) {
        int packed = sprites.getInt(state);
        // Stored results include -1 for sprites that don't pack, so containsKey guards against
        // recomputing them.
        if (packed == -1 && !sprites.containsKey(state)) {
            packed = pack(Minecraft.m_91087_().m_91289_().m_110910_(state).getParticleIcon(ModelData.EMPTY), false);
            sprites.put(state, packed);
        }
        return packed;
    }

    // Packs the sprite's atlas position (14 bits each), a size tier
    // (log2(width) - 4, clamped to 0..7) in bits 28-30 and, for ground tops,
    // the grows-on-soil flag in bit 31. -1 when the sprite doesn't fit.
    static int pack(TextureAtlasSprite sprite, boolean ground) {
        // The width is used as the sprite's edge length for the size tier.
        final int edge = sprite.m_245424_().m_246492_();
        if (sprite.m_174743_() < 0 || sprite.m_174743_() >= 1 << 14
                || sprite.m_174744_() < 0 || sprite.m_174744_() >= 1 << 14
                || edge <= 0) {
            return -1;
        }
        // Atlas x takes bits 0-13, atlas y bits 14-27; a 16-wide sprite gets tier 0 and a 64-wide
        // one tier 2.
        final int packed = sprite.m_174743_() | (sprite.m_174744_() << 14)
                | (Mth.m_14045_(Mth.m_14173_(edge) - 4, 0, 7) << 28);
        // Bit 31 makes the packed int negative, so callers test the sprite only for equality with
        // -1.
        return ground && growsOnSoil(sprite) ? packed | (1 << 31) : packed;
    }

    private static boolean growsOnSoil(TextureAtlasSprite sprite) {
        final int width = sprite.m_245424_().m_246492_();
        final int height = sprite.m_245424_().m_245330_();
        int vivid = 0;
        int muddy = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int abgr = sprite.getPixelRGBA(0, x, y);
                // Pixels under half opacity are left out of both counts.
                if (abgr >>> 24 < 128) {
                    continue;
                }
                final int r = abgr & 0xFF;
                final int g = (abgr >> 8) & 0xFF;
                final int b = (abgr >> 16) & 0xFF;
                final int hi = Math.max(r, Math.max(g, b));
                final int lo = Math.min(r, Math.min(g, b));
                // Pixel (100, 180, 60) spreads 120 against 0.56 * 180 = 100.8 and counts as vivid;
                // (120, 110, 100) spreads 20 and counts as muddy.
                if (hi > 0 && hi - lo >= VIVID * hi) {
                    vivid++;
                } else {
                    muddy++;
                }
            }
        }
        // At least 15% saturated and 8% dull opaque pixels.
        final int counted = vivid + muddy;
        // With 100 opaque pixels the flag needs at least 15 vivid and at least 8 muddy ones; a
        // sprite with none opaque returns false.
        return counted > 0 && vivid * 100 >= counted * 15 && muddy * 100 >= counted * 8;
    }


    private BlockState stateAt(int x, int y, int z) {
        cursor.m_122178_(x, y, z);
        // Positions in this chunk are read from the chunk directly, others go through the level;
        // either way the cursor is left at this position for the caller.
        if ((x >> 4) == chunk.m_7697_().f_45578_ && (z >> 4) == chunk.m_7697_().f_45579_) {
            return chunk.m_8055_(cursor);
        }
        return level.m_8055_(cursor);
    }

    // Minimal growable int list.
    static final class IntList {

        private int[] data = new int[1024];
        private int size;

        void clear() {
            size = 0;
        }

        void add(int value) {
            // Capacity doubles when full: 1024, 2048, 4096; clear keeps the capacity.
            if (size == data.length) {
                final int[] grown = new int[data.length * 2];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
            data[size++] = value;
        }

        int size() {
            return size;
        }

        /**
         * The backing array is returned as is and may hold old values past size().
         */
        int[] data() {
            return data;
        }
    }
}
