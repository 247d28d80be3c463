/*
 * Scans one client chunk and fills two reusable int lists that callers read after build. Face
 * records, four ints each, mark a blend block's visible face that borders a different blend block
 * whose same face is also visible. Rim records, three ints each, mark where a layer block spills
 * sideways onto open, sturdy ground. build resets all state, walks every section that may hold a
 * listed block, then visits the bordering rows of the four neighbour chunks. The level, the chunk
 * and the shared cursor and other positions are rewritten during each build, so one builder serves
 * one build at a time.
 */
package com.welnerio.vivsnature.client.render;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Collects, for one chunk, packed face records where a blend block meets a different blend block
 * along a visible face, and rim records where layer blocks spill onto the neighbouring ground.
 */
final class BlendBuilder {

    /**
     * Ints per face record: packed position, face and edge mask; own sprite; neighbour sprite;
     * tint ratio together with both UV turns.
     */
    static final int STRIDE = 4;
    /**
     * Added to world Y before masking to 12 bits, so Y from -2048 to 2047 fits; for example, Y -64
     * is stored as 1984.
     */
    private static final int Y_BIAS = 2048;

    /**
     * Ints per rim record: packed position, light and side; sprite; height together with both end
     * lights.
     */
    static final int RIM_STRIDE = 3;

    private static final Direction[] FACES = Direction.values();
    /** The four edge neighbours of each face: minus and plus along its two in-plane axes. */
    private static final Direction[][] EDGES = new Direction[6][];
    static {
        // The edge order fixes the mask bits: bit 0 is minus s, bit 1 plus s, bit 2 minus t, bit 3
        // plus t. For UP and DOWN that gives west, east, north, south; for X-axis faces it gives
        // north, south, down, up.
        for (Direction face : FACES) {
            Direction s;
            Direction t;
            switch (face.m_122434_()) {
                case Y -> { s = Direction.EAST; t = Direction.SOUTH; }
                case Z -> { s = Direction.EAST; t = Direction.UP; }
                default -> { s = Direction.SOUTH; t = Direction.UP; }
            }
            EDGES[face.ordinal()] = new Direction[] {s.m_122424_(), s, t.m_122424_(), t};
        }
    }

    /**
     * Reused across builds and cleared by each one, so a caller must read them before the next
     * build.
     */
    private final GrassColumnBuilder.IntList faces = new GrassColumnBuilder.IntList();
    private final GrassColumnBuilder.IntList rims = new GrassColumnBuilder.IntList();
    /**
     * Y range of the rim records. It starts at sentinel extremes and becomes 0 to 0 when no rim
     * was added.
     */
    private int rimMinY;
    private int rimMaxY;
    /**
     * Every stateAt call moves cursor, and the level queries after it read cursor. Each such query
     * must therefore follow the stateAt for its own position. other holds the position for texture
     * and shape lookups.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos other = new BlockPos.MutableBlockPos();
    private final RandomSource random = RandomSource.m_216327_();

    /** The differing blend block found at each edge of the face being scanned, or null. */
    private final net.minecraft.world.level.block.state.BlockState[] beside =
            new net.minecraft.world.level.block.state.BlockState[4];

    private ClientLevel level;
    private LevelChunk chunk;
    private int minY;
    private int maxY;
    /**
     * Output of the most recent successful texture call; each call overwrites it.
     */
    private int foundSprite;
    private int foundTurn;
    private int foundTint;

    GrassColumnBuilder.IntList faces() {
        return faces;
    }

    GrassColumnBuilder.IntList rims() {
        return rims;
    }

    int rimMinY() {
        return rimMinY;
    }

    int rimMaxY() {
        return rimMaxY;
    }

    /**
     * Y range of the face records, meaningful only after build.
     */
    int minY() {
        return minY;
    }

    int maxY() {
        return maxY;
    }

    /** Scans the chunk for blend faces and layer rims, then spills layers from the neighbouring chunks' edges. */
    void build(ClientLevel level, LevelChunk chunk) {
        faces.clear();
        rims.clear();
        // Sentinels let the first record set both ends of each range.
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        rimMinY = Integer.MAX_VALUE;
        rimMaxY = Integer.MIN_VALUE;
        this.level = level;
        this.chunk = chunk;
        if (!BlendBlocks.isEmpty()) {
            int originX = chunk.m_7697_().m_45604_();
            int originZ = chunk.m_7697_().m_45605_();
            LevelChunkSection[] sections = chunk.m_7103_();
            for (int index = 0; index < sections.length; index++) {
                LevelChunkSection section = sections[index];
                // A section is skipped without reading any cell when it is null, empty, or does
                // not report that it may hold a listed block.
                if (section == null || section.m_188008_()) continue;
                if (!section.m_63019_().m_63109_(BlendBlocks::isNaturalOrLayer)) continue;
                // bottom is the world Y of the section's lowest row.
                int bottom = chunk.m_151568_(index) << 4;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            net.minecraft.world.level.block.state.BlockState state = section.m_62982_(x, y, z);
                            // A block listed in both sets is handled only as a blend block.
                            if (BlendBlocks.isNatural(state)) {
                                scan(state, x, z, originX + x, bottom + y, originZ + z);
                            } else if (BlendBlocks.isLayer(state)) {
                                spill(state, originX + x, bottom + y, originZ + z);
                            }
                        }
                    }
                }
            }
        }
        // Layers in neighbouring chunks can spill onto ground in this chunk.
        if (!BlendBlocks.isEmpty()) spillFromBeside(level, chunk);
        // With no records, a range collapses to 0 to 0 instead of keeping the sentinels.
        if (faces.size() == 0) { minY = 0; maxY = 0; }
        if (rims.size() == 0) { rimMinY = 0; rimMaxY = 0; }
        // Clearing these stops the builder from holding the chunk between builds.
        this.level = null;
        this.chunk = null;
    }

    private void scan(net.minecraft.world.level.block.state.BlockState state, int x, int z, int worldX, int worldY, int worldZ) {
        for (Direction face : FACES) {
            // A face toward an opaque or layer block is skipped.
            if (!shows(worldX + face.m_122429_(), worldY + face.m_122430_(), worldZ + face.m_122431_())) continue;
            Direction[] edges = EDGES[face.ordinal()];
            boolean any = false;
            for (int edge = 0; edge < 4; edge++) {
                int besideX = worldX + edges[edge].m_122429_();
                int besideY = worldY + edges[edge].m_122430_();
                int besideZ = worldZ + edges[edge].m_122431_();
                net.minecraft.world.level.block.state.BlockState neighbour = stateAt(besideX, besideY, besideZ);
                // A neighbour of the same block, or one that is not a blend block, makes no seam.
                if (neighbour.m_60734_() == state.m_60734_()
                        || !BlendBlocks.isNatural(neighbour)) {
                    beside[edge] = null;
                    continue;
                }
                // The neighbour's face on the same side must be visible too.
                if (shows(besideX + face.m_122429_(), besideY + face.m_122430_(), besideZ + face.m_122431_())) {
                    beside[edge] = neighbour;
                    any = true;
                } else {
                    beside[edge] = null;
                }
            }
            // The own face must be one full-face quad whose texture can be read; otherwise this
            // face adds nothing.
            if (!any || !texture(state, worldX, worldY, worldZ, face)) continue;
            // Saved here because the neighbour's texture call below overwrites the found fields.
            int ownSprite = foundSprite;
            int ownTurn = foundTurn;
            int ownTint = foundTint;
            // Edges with the same neighbour block share one record.
            for (int edge = 0; edge < 4; edge++) {
                net.minecraft.world.level.block.state.BlockState neighbour = beside[edge];
                if (neighbour == null) continue;
                // Example: on an UP face with the same other block to the west and east, bits 0
                // and 1 give mask 3 and a single record. A different block to the north gets its
                // own record with mask 4.
                int mask = 1 << edge;
                for (int later = edge + 1; later < 4; later++) {
                    if (beside[later] != null && beside[later].m_60734_() == neighbour.m_60734_()) {
                        mask |= 1 << later;
                        beside[later] = null;
                    }
                }
                // The neighbour's texture is read only at the first merged edge. If that read
                // fails, every edge merged into this mask is dropped, since the later ones were
                // already cleared.
                if (!texture(neighbour, worldX + edges[edge].m_122429_(), worldY + edges[edge].m_122430_(), worldZ + edges[edge].m_122431_(), face)) continue;
                // x sits in bits 0-3, z in 4-7, biased Y in 8-19, face ordinal in 20-22 and edge
                // mask in 23-26.
                faces.add(x | z << 4 | (worldY + Y_BIAS & 0xfff) << 8
                        | face.ordinal() << 20 | mask << 23);
                faces.add(ownSprite);
                faces.add(foundSprite);
                // The tint ratio fills bits 0-23, the own turn 24-26 and the neighbour turn 27-29.
                faces.add(ratio(foundTint, ownTint) | ownTurn << 24 | foundTurn << 27);
                minY = Math.min(minY, worldY);
                maxY = Math.max(maxY, worldY);
            }
        }
    }

    /** Spills the layer blocks on the edge of each horizontal neighbour chunk that touches this chunk. */
    private void spillFromBeside(ClientLevel level, LevelChunk chunk) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            LevelChunk beside = level.m_7726_().m_7587_(
                    chunk.m_7697_().f_45578_ + side.m_122429_(), chunk.m_7697_().f_45579_ + side.m_122431_(),
                    ChunkStatus.f_62326_, false);
            // A neighbour chunk the chunk source does not return is skipped.
            if (beside == null) continue;
            int originX = beside.m_7697_().m_45604_();
            int originZ = beside.m_7697_().m_45605_();
            LevelChunkSection[] sections = beside.m_7103_();
            for (int index = 0; index < sections.length; index++) {
                LevelChunkSection section = sections[index];
                if (section == null || section.m_188008_()) continue;
                if (!section.m_63019_().m_63109_(BlendBlocks::isLayer)) continue;
                int bottom = beside.m_151568_(index) << 4;
                for (int y = 0; y < 16; y++) {
                    for (int along = 0; along < 16; along++) {
                        // Only the neighbour's row of blocks that borders this chunk.
                        int x = side.m_122429_() == 0 ? along : (side.m_122429_() > 0 ? 0 : 15);
                        int z = side.m_122431_() == 0 ? along : (side.m_122431_() > 0 ? 0 : 15);
                        net.minecraft.world.level.block.state.BlockState state = section.m_62982_(x, y, z);
                        if (!BlendBlocks.isLayer(state)) continue;
                        // spill keeps only sides that land in this chunk, so only the side
                        // pointing back here can yield records.
                        spill(state, originX + x, bottom + y, originZ + z);
                    }
                }
            }
        }
    }

    /**
     * Adds a rim record for each horizontal side of a layer block whose neighbour in this chunk
     * is not a layer, holds no fluid, has no collision shape and stands on sturdy ground.
     */
    private void spill(net.minecraft.world.level.block.state.BlockState layer, int worldX, int worldY, int worldZ) {
        int chunkX = chunk.m_7697_().f_45578_;
        int chunkZ = chunk.m_7697_().f_45579_;
        int height = -1;
        int sprite = -1;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            int besideX = worldX + side.m_122429_();
            int besideZ = worldZ + side.m_122431_();
            // Rims are written only in this chunk, which is why the packed position can keep just
            // the low 4 bits.
            if (besideX >> 4 != chunkX || besideZ >> 4 != chunkZ) continue;
            net.minecraft.world.level.block.state.BlockState beside = stateAt(besideX, worldY, besideZ);
            // The open cell must not be a layer, must hold no fluid and must have an empty
            // collision shape.
            if (BlendBlocks.isLayer(beside) || !beside.m_60819_().m_76178_()
                    || !beside.m_60812_(level, cursor).m_83281_()) continue;
            // The spill needs sturdy ground below it.
            net.minecraft.world.level.block.state.BlockState ground = stateAt(besideX, worldY - 1, besideZ);
            // The ground check reads cursor, which the stateAt just above moved to the cell below.
            if (!ground.m_60783_(level, cursor, Direction.UP)) continue;
            // Height and sprite are worked out once per layer block, at the first side that
            // qualifies. Example: a shape topping out at 0.125 gives height 2, and a full block
            // gives 16.
            if (height < 0) {
                // Rim height in sixteenths, taken from the layer's shape.
                height = Math.max(1, Math.min(16, (int) Math.round(layer
                        .m_60808_(level, other.m_122178_(worldX, worldY, worldZ)).m_83297_(Direction.Axis.Y) * 16.0)));
                sprite = GrassColumnBuilder.pack(Minecraft.m_91087_().m_91289_()
                        .m_110910_(layer).getParticleIcon(ModelData.EMPTY), false);
            }
            // A layer whose sprite cannot be packed adds no rim on any side.
            if (sprite == -1) return;
            // Light of the open cell. Block light is taken from bits 4-7 and sky light from bits
            // 20-23 of the packed value.
            int light = LevelRenderer.m_109541_(level, cursor.m_122178_(besideX, worldY, besideZ));
            int blockLight = light >> 4 & 0xf;
            int skyLight = light >> 20 & 0xf;
            // Side index: east 0, west 1, south 2, north 3.
            int index = side == Direction.EAST ? 0 : side == Direction.WEST ? 1
                    : side == Direction.SOUTH ? 2 : 3;
            // Low x in bits 0-3, low z in 4-7, biased Y in 8-19, block light in 20-23, sky light
            // in 24-27 and side index in 28-29.
            rims.add(besideX & 0xf | (besideZ & 0xf) << 4 | (worldY + Y_BIAS & 0xfff) << 8
                    | blockLight << 20 | skyLight << 24 | index << 28);
            rims.add(sprite);
            // Smoothed light at both ends of the rim.
            Direction low = side.m_122434_() == Direction.Axis.X ? Direction.NORTH : Direction.WEST;
            int startLight = cornerLight(worldX, worldY, worldZ, besideX, besideZ, low);
            int endLight = cornerLight(worldX, worldY, worldZ, besideX, besideZ, low.m_122424_());
            // Height needs bits 0-4 because 16 takes five bits. Each 12-bit end light follows, at
            // bit 5 and bit 17.
            rims.add(height
                    | startLight << 5
                    | endLight << 17);
            rimMinY = Math.min(rimMinY, worldY);
            rimMaxY = Math.max(rimMaxY, worldY);
        }
    }

    /**
     * Averaged block and sky light of the non-opaque cells among the four around one end of a rim,
     * packed with their average shade brightness.
     */
    private int cornerLight(int layerX, int y, int layerZ, int besideX, int besideZ, Direction towards) {
        int block = 0;
        int sky = 0;
        int lit = 0;
        float shade = 0.0f;
        // Bit 0 of i picks the layer column or the open column, and bit 1 picks whether to step
        // one block towards the end, giving a 2x2 square of cells.
        for (int i = 0; i < 4; i++) {
            int x = ((i & 1) == 0 ? layerX : besideX) + ((i & 2) == 0 ? 0 : towards.m_122429_());
            int z = ((i & 1) == 0 ? layerZ : besideZ) + ((i & 2) == 0 ? 0 : towards.m_122431_());
            net.minecraft.world.level.block.state.BlockState state = stateAt(x, y, z);
            // Shade is summed over all four cells, while light is averaged only over the
            // non-opaque ones.
            shade += state.m_60792_(level, cursor);
            if (!state.m_60804_(level, cursor)) {
                int light = LevelRenderer.m_109537_(level, state, cursor);
                block += light >> 4 & 0xf;
                sky += light >> 20 & 0xf;
                lit++;
            }
        }
        // When all four cells are opaque, the result is 0, shade included.
        if (lit == 0) {
            return 0;
        }
        // Example: two non-opaque cells with block light 15 and 0 average 7.5, stored as 8. The
        // shade sum is divided by 4, scaled by 15 and stored from bit 8.
        return Math.round(block / (float) lit) | Math.round(sky / (float) lit) << 4
                | Math.round(shade / 4.0f * 15.0f) << 8;
    }

    /** Per-channel ratio of {@code tint} to {@code over}, in sixty-fourths and capped at 255. */
    private static int ratio(int tint, int over) {
        int packed = 0;
        // Shifts 0, 8 and 16 cover the three colour channels, leaving the top byte free for the
        // turn bits.
        for (int shift = 0; shift <= 16; shift += 8) {
            // A divisor below 8 is raised to 8. Example: 0x80 over 0x40 gives 2.0, stored as 128;
            // 0xff over 0x10 gives about 1020, which is capped to 255.
            float value = (tint >> shift & 0xff) / (float) Math.max(over >> shift & 0xff, 8);
            packed |= Math.min(255, Math.round(value * 64.0f)) << shift;
        }
        return packed;
    }

    /**
     * Reads the single full-face quad that {@code state} has on {@code face} at the given position.
     * On success stores its packed sprite, UV orientation and tint in the found fields and returns true.
     */
    private boolean texture(net.minecraft.world.level.block.state.BlockState state, int x, int y, int z, Direction face) {
        other.m_122178_(x, y, z);
        // The random is seeded from a value the state gives for this position, so a model that
        // picks among variants chooses the same one on every rebuild.
        random.m_188584_(state.m_60726_(other));
        List<BakedQuad> quads = Minecraft.m_91087_().m_91289_()
                .m_110910_(state).getQuads(state, face, random, ModelData.EMPTY, null);
        // A face drawn with no quad or with several quads is not handled.
        if (quads.size() != 1) return false;
        BakedQuad quad = quads.get(0);
        TextureAtlasSprite sprite = quad.m_173410_();
        int packed = GrassColumnBuilder.pack(sprite, false);
        // -1 means the sprite could not be packed.
        if (packed == -1) return false;
        int[] vertices = quad.m_111303_();
        // The number of ints per vertex. Position is read at offsets 0-2 and UV at offsets 4-5.
        int stride = vertices.length / 4;
        float originU = -1;
        float originV = -1;
        float alongSV = -1;
        int corners = 0;
        for (int i = 0; i < 4; i++) {
            float px = Float.intBitsToFloat(vertices[i * stride]);
            float py = Float.intBitsToFloat(vertices[i * stride + 1]);
            float pz = Float.intBitsToFloat(vertices[i * stride + 2]);
            // s and t are the face's in-plane axes, matching EDGES: z and y on X faces, x and z on
            // Y faces, x and y on Z faces.
            float s = face.m_122434_() == Direction.Axis.X ? pz : px;
            float t = face.m_122434_() == Direction.Axis.Y ? pz : py;
            // UV is normalised to the sprite, 0 at its minimum edge and 1 at its maximum.
            float u = (Float.intBitsToFloat(vertices[i * stride + 4]) - sprite.m_118409_()) / (sprite.m_118410_() - sprite.m_118409_());
            float v = (Float.intBitsToFloat(vertices[i * stride + 5]) - sprite.m_118411_()) / (sprite.m_118412_() - sprite.m_118411_());
            // Every corner must sit on the block's and the sprite's edges.
            if (!atEnd(s) || !atEnd(t) || !atEnd(u) || !atEnd(v)) return false;
            // The corner at low s and low t fixes the UV origin, and the corner at high s and low
            // t shows which way v runs.
            if (s < 0.5f && t < 0.5f) {
                originU = u;
                originV = v;
                corners |= 1;
            } else if (s > 0.5f && t < 0.5f) {
                alongSV = v;
                corners |= 2;
            }
        }
        if (corners != 3) return false;
        // If v changes between those two corners, v runs along s, so the UV axes are swapped.
        boolean swapped = Math.abs(alongSV - originV) > 0.5f;
        foundSprite = packed;
        // Example: an origin UV of (1, 0) with v becoming 1 along s gives turn 1 | 4 = 5.
        foundTurn = (originU > 0.5f ? 1 : 0) | (originV > 0.5f ? 2 : 0) | (swapped ? 4 : 0);
        // An untinted quad counts as white, so ratio compares against 255 in each channel.
        foundTint = quad.m_111304_()
                ? Minecraft.m_91087_().m_91298_().m_92577_(state, level, other, quad.m_111305_()) & 0xffffff
                : 0xffffff;
        return true;
    }

    private static boolean atEnd(float value) {
        // The 0.02 tolerance lets positions and UVs that stop just short of an edge still count as
        // on it.
        return Math.abs(value) < 0.02f || Math.abs(value - 1) < 0.02f;
    }

    /** Whether a face towards this position is visible: the block there is neither opaque nor a layer. */
    private boolean shows(int x, int y, int z) {
        net.minecraft.world.level.block.state.BlockState state = stateAt(x, y, z);
        // A layer block hides a face here even when it is not opaque.
        return !state.m_60804_(level, cursor) && !BlendBlocks.isLayer(state);
    }

    private net.minecraft.world.level.block.state.BlockState stateAt(int x, int y, int z) {
        cursor.m_122178_(x, y, z);
        // Positions in this chunk are read from the chunk directly; all others go through the
        // level.
        if (x >> 4 == chunk.m_7697_().f_45578_ && z >> 4 == chunk.m_7697_().f_45579_) {
            return chunk.m_8055_(cursor);
        }
        return level.m_8055_(cursor);
    }
}
