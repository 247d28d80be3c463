package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.welnerio.vivsnature.VivsNature;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * The lava light around the camera, kept as a 3D texture for the shader.
 *
 * <p>
 *     Each chunk column is flooded with lava light on a worker thread, nearest the camera
 * first, and uploaded into its slot of the texture a few columns per frame.
 * </p>
 */
public final class LavaLightVolume {

    static final int SIZE = 256;
    static final int REACH = 32;
    private static final int AROUND = 2;
    private static final int SIDE = 2 * AROUND + 1;
    private static final int SPAN = 16 * SIDE;
    static final int LIT_MAX = 240;
    private static final int SLOTS = 16;
    private static final long NOBODY = Long.MIN_VALUE;

    private record Flood(long key, int generation, int minY, int layers, byte[] levels) {}
    private static final int CHUNK_RADIUS = 6;
    private static final int MAX_HEIGHT = 512;
    static final float RANGE = REACH * 3.0f;

    private static final int[] OFFSETS = offsets();

    private static final int UPLOADS_PER_FRAME = 4;
    private static final int MAX_IN_FLIGHT = 2;

    // Floods run on one low-priority daemon thread, so the render thread never waits on them.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Viv's Nature lava light");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    private static final ConcurrentLinkedQueue<Flood> DONE = new ConcurrentLinkedQueue<>();

    private static int textureId;

    // Which of the slots hold an uploaded column, as a small texture of its own. It is
    // sent again only when that changes.
    private static int ownedTextureId;
    private static boolean ownedChanged = true;
    private static final ByteBuffer OWNED = MemoryUtil.memCalloc(SLOTS * SLOTS);
    private static int height;
    private static int minY;
    private static ByteBuffer column;

    // Per slot: the chunk whose column is uploaded there, whether it has to be worked out
    // again, and the chunk being worked out for it.
    private static final long[] OWNERS = new long[SLOTS * SLOTS];
    private static final boolean[] STALE = new boolean[SLOTS * SLOTS];
    private static final long[] PENDING = new long[SLOTS * SLOTS];
    private static int inFlight;

    // Bumped whenever what was in flight stops meaning what it meant: a new volume to
    // build it into, or a reset.
    private static int generation;

    // Scratch space for the flood, used only on the worker thread.
    private static byte[] levels = new byte[0];
    private static int[] queue = new int[256 * 256];

    static {
        Arrays.fill(OWNERS, NOBODY);
        MemoryUtil.memSet(OWNED, 0);
        ownedChanged = true;
        Arrays.fill(PENDING, NOBODY);
    }

    private LavaLightVolume() {
    }

    static int textureId() {
        return textureId;
    }
    static int ownedTextureId() {
        return ownedTextureId;
    }

    static int height() {
        return height;
    }

    static int minY() {
        return minY;
    }

    /**
     * A block changed. Nothing is thrown away for it: the columns around it get worked
     * out again, one at a time, and swapped in once they are done. The old lighting keeps
     * running meanwhile.
     */
    public static void markDirtyAround(int chunkX, int chunkZ) {
        // Every column whose flood reads this chunk has to be redone.
        for (int dz = -AROUND; dz <= AROUND; dz++) {
            for (int dx = -AROUND; dx <= AROUND; dx++) {
                int slot = slot(chunkX + dx, chunkZ + dz);
                long key = ChunkPos.m_45589_(chunkX + dx, chunkZ + dz);
                // Pending slots are marked too, because the flood in progress may have read the
                // block before the change.
                if (OWNERS[slot] == key || PENDING[slot] == key) {
                    STALE[slot] = true;
                }
            }
        }
    }

    /** Forgets every column and drops the volume texture. */
    static void reset() {
        generation++;
        Arrays.fill(OWNERS, NOBODY);
        MemoryUtil.memSet(OWNED, 0);
        ownedChanged = true;
        Arrays.fill(PENDING, NOBODY);
        Arrays.fill(STALE, false);
        DONE.clear();
        inFlight = 0;

        if (textureId != 0) {
            GL11C.glDeleteTextures(textureId);
            textureId = 0;
        }
        height = 0;
    }

    static void update(ClientLevel level, Vec3 camera) {
        // The cap bounds the texture to SIZE * SIZE * 512 bytes, which is 32 MiB.
        int wantedHeight = Math.min(level.m_141928_(), MAX_HEIGHT);

        // A new texture is empty, and floods still running were built for the old height or
        // bottom, so everything in flight is invalidated.
        if (textureId == 0 || wantedHeight != height || level.m_141937_() != minY) {
            generation++;
            DONE.clear();
            inFlight = 0;
            Arrays.fill(PENDING, NOBODY);
            Arrays.fill(STALE, false);
            allocate(wantedHeight, level.m_141937_());
        }

        // First, swap in what finished, a few columns per frame.
        Flood flood;
        for (int uploads = 0; uploads < UPLOADS_PER_FRAME && (flood = DONE.poll()) != null; ) {
            // reset() and reallocation already set inFlight to 0, so results from an older
            // generation must not decrement it again.
            if (flood.generation != generation) {
                continue; // was in flight when the volume was thrown away; gone with it
            }
            inFlight--;
            int slot = slot(ChunkPos.m_45592_(flood.key), ChunkPos.m_45602_(flood.key));
            // A slot can have been given to another chunk, or reset, after this flood started.
            // Uploading it then would put the wrong chunk's light there.
            if (PENDING[slot] != flood.key) {
                continue; // something else already went to work on this slot since
            }
            PENDING[slot] = NOBODY;
            if (flood.layers < 0) {
                STALE[slot] = true; // failed; a later frame floods it again
                continue;
            }
            upload(flood);
            OWNERS[slot] = flood.key;
            // 0xFF marks a slot as holding a column in the shader's ownership texture. 0 means not
            // yet.
            OWNED.put(slot, (byte) 0xFF);
            ownedChanged = true;
            uploads++;
        }

        if (ownedChanged) {
            ownedChanged = false;
            if (ownedTextureId == 0) {
                ownedTextureId = GL11C.glGenTextures();
                RenderSystem.bindTexture(ownedTextureId);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
            } else {
                RenderSystem.bindTexture(ownedTextureId);
            }

            // Single-byte rows of 16 texels need an unpack alignment of 1, or other code's state
            // could skew or cut the upload.
            resetUnpack();

            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_R8, SLOTS, SLOTS, 0, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, OWNED);
            RenderSystem.bindTexture(0);
        }

        // Then start more, nearest first, up to a few at a time. Chunks not ready yet are
        // simply left for the next frame; nothing here ever waits for one to be.
        int camX = Mth.m_14107_(camera.f_82479_) >> 4;
        int camZ = Mth.m_14107_(camera.f_82481_) >> 4;

        // OFFSETS holds x,z pairs, hence the step of 2. At most MAX_IN_FLIGHT floods run at once,
        // so the worker never queues up a backlog.
        for (int i = 0; i < OFFSETS.length && inFlight < MAX_IN_FLIGHT; i += 2) {
            int chunkX = camX + OFFSETS[i];
            int chunkZ = camZ + OFFSETS[i + 1];
            long key = ChunkPos.m_45589_(chunkX, chunkZ);
            int slot = slot(chunkX, chunkZ);

            if (OWNERS[slot] == key && !STALE[slot]) {
                continue; // current
            }
            if (PENDING[slot] == key) {
                continue; // already on its way from another frame; do not start it a
                          // second time over
            }
            LevelChunk[] chunks = neighbourhood(level, chunkX, chunkZ);
            if (chunks == null) {
                continue; // not all of them are loaded yet; tried again next frame
            }
            // STALE is cleared before starting, so a block change during the flood marks the slot
            // again and queues another pass.
            STALE[slot] = false;

            PENDING[slot] = key;
            inFlight++;
            // The generation, bottom and height are captured now, so the worker never reads fields
            // the render thread may change meanwhile.
            int startedIn = generation;
            int bottom = minY;
            int tall = height;
            WORKER.execute(() -> {
                Flood result;
                try {
                    result = flood(level, chunks, key, startedIn, bottom, tall);
                } catch (RuntimeException e) {
                    VivsNature.LOGGER.debug("Lava light of a column could not be worked out", e);
                    // A layer count of -1 marks the failure, so the column is tried again.
                    result = new Flood(key, startedIn, bottom, -1, null);
                }
                // DONE is the only hand-off back to the render thread, and all GL work happens
                // there.
                DONE.add(result);
            });
        }
    }

    /**
     * The loaded chunks around a column, row by row, or null if any of them is missing.
     */
    private static LevelChunk[] neighbourhood(ClientLevel level, int chunkX, int chunkZ) {
        LevelChunk[] chunks = new LevelChunk[SIDE * SIDE];

        for (int dz = -AROUND; dz <= AROUND; dz++) {
            for (int dx = -AROUND; dx <= AROUND; dx++) {
                LevelChunk chunk = level.m_7726_().m_7587_(chunkX + dx, chunkZ + dz, ChunkStatus.f_62326_, false);
                if (chunk == null) {
                    return null;
                }

                chunks[(dz + AROUND) * SIDE + dx + AROUND] = chunk;
            }
        }

        return chunks;
    }

    /**
     * Floods lava light through the neighbourhood and keeps the part that falls in the
     * middle chunk's column.
     */
    private static Flood flood(
        ClientLevel level,
        LevelChunk[] chunks,
        long key,
        int startedIn,
        int worldMinY,
        int worldHeight
    ) {
        // The first pass finds only the vertical range that holds lava. With no lava anywhere
        // nearby, the column is dark and no flood is run.
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;

        for (LevelChunk chunk : chunks) {
            LevelChunkSection[] sections = chunk.m_7103_();
            for (int index = 0; index < sections.length; index++) {
                LevelChunkSection section = sections[index];
                
                if (section == null || section.m_188008_()) {
                    continue;
                }
                if (!section.m_63019_().m_63109_(LavaLightVolume::isLava)) {
                    continue;
                }

                int sectionBottom = chunk.m_151568_(index) << 4;
                lowest = Math.min(lowest, sectionBottom);
                highest = Math.max(highest, sectionBottom + 15);
            }
        }

        if (lowest > highest) {
            return new Flood(key, startedIn, worldMinY, 0, null);
        }

        // Only the layers the light of the lava can reach are flooded.
        int from = Math.max(worldMinY, lowest - REACH);
        int to = Math.min(worldMinY + worldHeight - 1, highest + REACH);
        int layers = to - from + 1;

        int cells = SPAN * SPAN * layers;
        // The scratch buffer only grows. Just the first cells are cleared, since later ones are
        // never read.
        if (levels.length < cells) {
            levels = new byte[cells];
        }
        Arrays.fill(levels, 0, cells, (byte) 0);

        LevelChunk middle = chunks[SIDE * AROUND + AROUND];
        int originX = (middle.m_7697_().f_45578_ - AROUND) << 4;
        int originZ = (middle.m_7697_().f_45579_ - AROUND) << 4;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        int head = 0;
        int tail = 0;

        for (int c = 0; c < chunks.length; c++) {
            LevelChunk chunk = chunks[c];
            LevelChunkSection[] sections = chunk.m_7103_();
            int baseX = (c % SIDE) << 4;
            int baseZ = (c / SIDE) << 4;

            for (int index = 0; index < sections.length; index++) {
                LevelChunkSection section = sections[index];
                
                if (section == null || section.m_188008_()) {
                    continue;
                }
                
                if (!section.m_63019_().m_63109_(LavaLightVolume::isLava)) {
                    continue;
                }

                int sectionBottom = chunk.m_151568_(index) << 4;
                for (int y = 0; y < 16; y++) {
                    int layer = sectionBottom + y - from;
                    if (layer < 0 || layer >= layers) {
                        continue;
                    }

                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            if (!isLava(section.m_62982_(x, y, z))) {
                                continue;
                            }

                            // The index is (layer * SPAN + z) * SPAN + x, with SPAN = 80 for a 5 x
                            // 5 neighbourhood.
                            int cell = (layer * SPAN + baseZ + z) * SPAN + baseX + x;
                            levels[cell] = REACH;
                            // The queue starts at 65536 entries and doubles when full. A cell can
                            // be queued again each time it gets brighter.
                            if (tail == queue.length) {
                                queue = Arrays.copyOf(queue, queue.length * 2);
                            }
                            queue[tail++] = cell;
                        }

                    }
                }

            }
        }

        while (head < tail) {
            int cell = queue[head++];
            // Each step loses one level, so light from a REACH source reaches at most REACH - 1
            // blocks.
            int next = levels[cell] - 1;
            if (next <= 0) {
                continue;
            }

            int x = cell % SPAN;
            int z = (cell / SPAN) % SPAN;
            int layer = cell / SPAN / SPAN;

            for (int side = 0; side < 6; side++) {
                int nx = x + (side == 0 ? -1 : side == 1 ? 1 : 0);
                int ny = layer + (side == 2 ? -1 : side == 3 ? 1 : 0);
                int nz = z + (side == 4 ? -1 : side == 5 ? 1 : 0);
                if (nx < 0 || nx >= SPAN || nz < 0 || nz >= SPAN || ny < 0 || ny >= layers) {
                    continue;
                }

                int neighbour = (ny * SPAN + nz) * SPAN + nx;
                int has = levels[neighbour];
                // A value of -1 means a solid block. Equal or brighter cells are already done, so
                // each cell only ever gets brighter.
                if (has < 0 || has >= next) {
                    continue;
                }

                // The block is looked up only on a cell's first visit. Later visits already know
                // it is not solid.
                if (has == 0) {
                    pos.m_122178_(originX + nx, from + ny, originZ + nz);
                    // nx >> 4 and nz >> 4 pick the chunk in the same row-major order as
                    // neighbourhood().
                    BlockState state = chunks[(nz >> 4) * SIDE + (nx >> 4)].m_8055_(pos);
                    // A solid block stops the light and is marked so it is not tried again.
                    if (state.m_60804_(level, pos)) {
                        levels[neighbour] = -1;
                        continue;
                    }

                }

                levels[neighbour] = (byte) next;
                if (tail == queue.length) {
                    queue = Arrays.copyOf(queue, queue.length * 2);
                }
                queue[tail++] = neighbour;
            }
        }

        // Only the middle 16 x 16 is kept. The outer chunks are there only so light from them can
        // spill in.
        byte[] out = new byte[16 * 16 * layers];
        boolean any = false;
        for (int layer = 0; layer < layers; layer++) {
            for (int z = 0; z < 16; z++) {
                // The middle chunk starts REACH blocks in on x and z, which holds only while REACH
                // equals AROUND * 16 (32 = 2 * 16). Changing one without the other reads the wrong
                // chunk.
                int row = (layer * SPAN + REACH + z) * SPAN + REACH;
                int target = (layer * 16 + z) * 16;
                for (int x = 0; x < 16; x++) {
                    byte value = levels[row + x];
                    
                    if (value > 0) {
                        out[target + x] = value;
                        any = true;
                    }
                }
            }
        }

        // A column with no light comes back with no levels, and upload() sends it as all zero.
        return new Flood(key, startedIn, from, any ? layers : 0, any ? out : null);
    }

    private static boolean isLava(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    private static void allocate(int newHeight, int newMinY) {
        if (textureId != 0) {
            GL11C.glDeleteTextures(textureId);
        }
        textureId = GL11C.glGenTextures();
        height = newHeight;
        minY = newMinY;

        // The fresh texture holds nothing, so no slot can count as uploaded.
        Arrays.fill(OWNERS, NOBODY);
        MemoryUtil.memSet(OWNED, 0);
        ownedChanged = true;

        if (column != null) {
            MemoryUtil.memFree(column);
        }
        // One column buffer is reused for every upload, sized for the current height.
        column = MemoryUtil.memAlloc(16 * 16 * height);

        // No column up yet, so the whole volume starts dark.
        ByteBuffer empty = MemoryUtil.memCalloc(SIZE * SIZE * height);
        try {
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, textureId);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_WRAP_R, GL11C.GL_REPEAT);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);

            resetUnpack();
            GL12C.glTexImage3D(
                GL12C.GL_TEXTURE_3D, 0, GL30C.GL_R8,
                SIZE, height, SIZE,
                0, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, empty
            );
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
        } finally {
            MemoryUtil.memFree(empty);
        }
    }

    private static void upload(Flood flood) {
        ByteBuffer out = column;
        // The whole column is cleared first, so layers outside this flood's range come out dark
        // instead of keeping an earlier chunk's light.
        MemoryUtil.memSet(out.position(0).limit(16 * 16 * height), 0);

        if (flood.levels != null) {
            for (int layer = 0; layer < flood.layers; layer++) {
                // The flood's range is translated into the volume's y. Layers falling outside the
                // current volume are dropped.
                int y = flood.minY + layer - minY;
                if (y < 0 || y >= height) {
                    continue;
                }

                for (int z = 0; z < 16; z++) {
                    // The texture is SIZE wide, height tall and SIZE deep, so x runs fastest, then
                    // y, then z. This order must match the 16 x height x 16 box sent by
                    // glTexSubImage3D below.
                    int row = (z * height + y) * 16;
                    int source = (layer * 16 + z) * 16;
                    for (int x = 0; x < 16; x++) {
                        int level = flood.levels[source + x];

                        // Lava cells (level REACH) become 255. Weaker light scales linearly below
                        // LIT_MAX: level 16 gives 16 * 240 / 32 = 120, and level 1 gives 7.
                        out.put(row + x, (byte) (level >= REACH ? 255 : level * LIT_MAX / REACH));
                    }

                }
            }

        }
        int chunkX = ChunkPos.m_45592_(flood.key);
        int chunkZ = ChunkPos.m_45602_(flood.key);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, textureId);
        resetUnpack();
        // Offsets wrap modulo SIZE the same way slot() wraps modulo SLOTS. For example, chunk -3
        // lands in slot column 13 at x = 208 = 13 * 16. The REPEAT wrap on S and R fits this ring
        // layout.
        GL12C.glTexSubImage3D(
            GL12C.GL_TEXTURE_3D, 0,
            (chunkX << 4) & (SIZE - 1), 0, (chunkZ << 4) & (SIZE - 1),
            16, height, 16,
            GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, out
        );
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
    }

    /** Whatever unpacking state others left behind must not cut ours short. */
    private static void resetUnpack() {
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, 0);
        GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, 0);
    }

    private static int slot(int chunkX, int chunkZ) {
        // Chunks 16 apart share a slot. CHUNK_RADIUS 6 spans 13 columns, so no two columns in
        // reach ever collide.
        return (chunkZ & (SLOTS - 1)) * SLOTS + (chunkX & (SLOTS - 1));
    }

    private static int[] offsets() {
        int side = 2 * CHUNK_RADIUS + 1;
        Integer[] order = new Integer[side * side];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Ties in distance keep their row order, because sorting objects is stable. The result
        // lists 169 offsets from the centre outwards.
        Arrays.sort(order, (a, b) -> Integer.compare(distanceSq(a, side), distanceSq(b, side)));
        int[] result = new int[order.length * 2];
        for (int i = 0; i < order.length; i++) {
            result[i * 2] = order[i] % side - CHUNK_RADIUS;
            result[i * 2 + 1] = order[i] / side - CHUNK_RADIUS;
        }
        return result;
    }

    private static int distanceSq(int index, int side) {
        int dx = (index % side) - CHUNK_RADIUS;
        int dz = (index / side) - CHUNK_RADIUS;
        return dx * dx + dz * dz;
    }
}
