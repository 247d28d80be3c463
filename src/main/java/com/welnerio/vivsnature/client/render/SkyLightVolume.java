package com.welnerio.vivsnature.client.render;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * A horizontally wrapping 3D texture of sky light around the camera.
 *
 * <p>Axes: X and Z are block positions modulo 256, Y is height above the
 * level's minimum. Each chunk column has one slot, refreshed a few columns
 * per frame, nearest first.</p>
 */
public final class SkyLightVolume {

    static final int SIZE = 256;
    /** Upper bound on the texture's vertical extent. */
    private static final int MAX_HEIGHT = 512;
    /** Chunks kept around the camera's chunk in each direction. */
    private static final int CHUNK_RADIUS = 7;
    /** Horizontal reach of the volume in blocks. */
    static final float RANGE = CHUNK_RADIUS * 16.0F;
    /** Most columns uploaded per frame. */
    private static final int UPLOADS_PER_FRAME = 6;
    /**
     * 16 slots per axis times 16 blocks covers the 256-block texture, which is more than the
     * 15-chunk ring, so no two ring chunks share a slot.
     */
    private static final int SLOTS = 16;
    private static final long NOBODY = Long.MIN_VALUE;
    private static final int[] OFFSETS = offsets();

    private static int textureId;
    private static int height;
    private static int minY;
    private static ByteBuffer column;

    /** Which chunk each slot's column currently describes. */
    private static final long[] OWNERS = new long[SIZE];
    /** Sky light of the lowest layer of the section above, per (x, z). */
    private static final byte[] CARRY = new byte[SIZE];

    static {
        Arrays.fill(OWNERS, NOBODY);
    }

    private SkyLightVolume() {
    }

    static int textureId() {
        return textureId;
    }

    static int height() {
        return height;
    }

    static int minY() {
        return minY;
    }

    /** Mark a chunk's column stale if its slot still holds that chunk. */
    public static void markDirty(int chunkX, int chunkZ) {
        int slot = slot(chunkX, chunkZ);
        // A slot already taken over by another chunk is left alone.
        if (OWNERS[slot] == ChunkPos.m_45589_(chunkX, chunkZ)) {
            OWNERS[slot] = NOBODY;
        }
    }

    static void reset() {
        Arrays.fill(OWNERS, NOBODY);
        if (textureId != 0) {
            GL11C.glDeleteTextures(textureId);
            textureId = 0;
        }
        height = 0;
    }

    /** Refresh the nearest stale columns, ringing the camera. */
    static void update(ClientLevel level, Vec3 camera) {
        // Heights above 512 are cut off, leaving the top of taller worlds out of the texture.
        int wantedHeight = Math.min(level.m_141928_(), MAX_HEIGHT);
        if (textureId == 0 || wantedHeight != height
            || level.m_141937_() != minY) {
            allocate(wantedHeight, level.m_141937_());
        }
        int camX = Mth.m_14107_(camera.f_82479_) >> 4;
        int camZ = Mth.m_14107_(camera.f_82481_) >> 4;
        // Nearest-first, and never the whole ring at once: a cold join sweeps
        // the ring over a few frames rather than in one.
        int uploads = 0;
        for (int i = 0; i < OFFSETS.length && uploads < UPLOADS_PER_FRAME; i += 2) {
            int chunkX = camX + OFFSETS[i];
            int chunkZ = camZ + OFFSETS[i + 1];
            long key = ChunkPos.m_45589_(chunkX, chunkZ);
            int slot = slot(chunkX, chunkZ);
            // Chunks that are not loaded are skipped, not counted toward the per-frame limit, and
            // tried again next frame.
            if (OWNERS[slot] != key) {
                LevelChunk chunk = level.m_7726_().m_7587_(
                    chunkX, chunkZ, ChunkStatus.f_62326_, false);
                if (chunk != null) {
                    upload(level, chunk);
                    OWNERS[slot] = key;
                    uploads++;
                }
            }
        }
        FrameProfiler.countLightColumns(uploads);
    }

    private static void allocate(int newHeight, int newMinY) {
        if (textureId != 0) {
            GL11C.glDeleteTextures(textureId);
        }
        textureId = GL11C.glGenTextures();
        height = newHeight;
        minY = newMinY;
        Arrays.fill(OWNERS, NOBODY);
        if (column != null) {
            MemoryUtil.memFree(column);
        }
        // Holds one column in the texture's order, z then y then x: 16 x height x 16 bytes, which
        // is 256 x height.
        column = MemoryUtil.memAlloc(SIZE * height);

        ByteBuffer empty = MemoryUtil.memCalloc(SIZE * SIZE * height);
        try {
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, textureId);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            // The horizontal axes wrap, matching the ring of chunk slots.
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
            // The texture's T axis is height and it clamps; S and R are the block X and Z, which
            // wrap.
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_WRAP_R, GL11C.GL_REPEAT);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
            resetUnpack();
            GL12C.glTexImage3D(GL12C.GL_TEXTURE_3D, 0, GL30C.GL_R8,
                SIZE, height, SIZE, 0, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, empty);
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
        } finally {
            MemoryUtil.memFree(empty);
        }
    }

    /** Re-read one column from the light engine's view of the loaded world. */
    private static void upload(ClientLevel level, LevelChunk chunk) {
        LayerLightEventListener light = level.m_5518_().m_75814_(LightLayer.SKY);
        ChunkPos pos = chunk.m_7697_();
        int minSection = level.m_151560_();
        // This assumes height is a multiple of 16; any leftover rows are left unwritten.
        int sections = height >> 4;

        // Start from full sky light above the topmost section.
        Arrays.fill(CARRY, (byte) 15);

        ByteBuffer out = column;
        for (int y = sections - 1; y >= 0; y--) {
            DataLayer layer = light.m_8079_(
                SectionPos.m_123173_(pos.f_45578_, minSection + y, pos.f_45579_));
            int baseY = y << 4;
            if (layer == null) {
                // No layer: carry the light of the section above downward.
                for (int py = 0; py < 16; py++) {
                    for (int z = 0; z < 16; z++) {
                        int row = (z * height + baseY + py) * 16;
                        for (int x = 0; x < 16; x++) {
                            // Multiplying by 17 maps light 0 to 15 onto bytes 0 to 255, so 15
                            // becomes 255.
                            out.put(row + x, (byte) (CARRY[z * 16 + x] * 17));
                        }
                    }
                }
                continue;
            }
            if (layer.m_280098_()) {
                // Reading the uniform layer at one position gives its single value; the byte cast
                // holds, since light is at most 15.
                byte value = (byte) layer.m_62560_(0, 0, 0);
                byte texel = (byte) (value * 17);
                for (int py = 0; py < 16; py++) {
                    for (int z = 0; z < 16; z++) {
                        int row = (z * height + baseY + py) * 16;
                        for (int x = 0; x < 16; x++) {
                            out.put(row + x, texel);
                        }
                    }
                }
                Arrays.fill(CARRY, value);
                continue;
            }
            byte[] nibbles = layer.m_7877_();
            for (int py = 0; py < 16; py++) {
                for (int z = 0; z < 16; z++) {
                    int row = (z * height + baseY + py) * 16;
                    // The nibble array holds 128 bytes per y and 8 per z, two x values per byte
                    // with the low nibble first.
                    int from = (py << 7) | (z << 3);
                    for (int x2 = 0; x2 < 8; x2++) {
                        int packed = nibbles[from + x2];
                        out.put(row + x2 * 2, (byte) ((packed & 0xF) * 17));
                        out.put(row + x2 * 2 + 1, (byte) (((packed >> 4) & 0xF) * 17));
                    }
                }
            }
            for (int i = 0; i < 256; i++) {
                // Indices 0 to 255 make up the y = 0 layer, so the row carried down is this
                // section's bottom row.
                CARRY[i] = (byte) ((nibbles[i >> 1] >> (4 * (i & 1))) & 0xF);
            }
        }

        out.position(0).limit(SIZE * height);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, textureId);
        resetUnpack();
        GL12C.glTexSubImage3D(GL12C.GL_TEXTURE_3D, 0,
            (pos.f_45578_ << 4) & (SIZE - 1), 0, (pos.f_45579_ << 4) & (SIZE - 1),
            16, height, 16, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, out);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
    }

    private static void resetUnpack() {
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, 0);
        GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, 0);
    }

    private static int slot(int chunkX, int chunkZ) {
        // Example: chunk (-1, 17) gives z slot 1 and x slot 15, so the slot is 31.
        return (chunkZ & (SLOTS - 1)) * SLOTS + (chunkX & (SLOTS - 1));
    }

    /** Ring offsets within the slot modulus, nearest chunk-center distance first. */
    private static int[] offsets() {
        int span = CHUNK_RADIUS * 2 + 1;
        Integer[] slots = new Integer[span * span];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i;
        }
        java.util.Arrays.sort(slots, (a, b) -> Integer.compare(distanceSq(a, span), distanceSq(b, span)));
        int[] out = new int[slots.length * 2];
        for (int i = 0; i < slots.length; i++) {
            // The index decodes as x = i % span and z = i / span, both re-centred on the camera
            // chunk.
            out[i * 2] = slots[i] % span - CHUNK_RADIUS;
            out[i * 2 + 1] = slots[i] / span - CHUNK_RADIUS;
        }
        return out;
    }

    private static int distanceSq(int slot, int span) {
        int dx = slot % span - CHUNK_RADIUS;
        int dz = slot / span - CHUNK_RADIUS;
        return dx * dx + dz * dz;
    }
}
