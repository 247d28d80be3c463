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

/** A 256×H×256 world-axis block-light texture (R8, one texel per block) around the camera.
 *
 *  Each chunk column maps to a fixed slot by its chunk coordinates modulo 16, so the texture rolls
 *  with the camera through repeat wrapping on X and Z. Columns are staged z, y, x so a whole column
 *  is one sub-image upload, and are uploaded nearest-first, UPLOADS_PER_FRAME per frame. */
public final class BlockLightVolume {
    private BlockLightVolume() {}

    static final int SIZE = 256;
    /** World-axis height bound: taller worlds are clipped at the top. */
    private static final int MAX_HEIGHT = 512;
    private static final int CHUNK_RADIUS = 6;
    static final float RANGE = 96.0F;
    private static final int UPLOADS_PER_FRAME = 6;
    private static final int SLOTS = (SIZE / 16) * (SIZE / 16);
    /** Sentinel owner: the packed key of chunk (0,0) is 0, so zero cannot mean empty. */
    private static final long NOBODY = Long.MIN_VALUE;

    private static final int[] OFFSETS = offsets();

    private static int textureId;
    private static int height;
    private static int minY;
    private static ByteBuffer column;
    private static final long[] OWNERS = new long[SLOTS];
    /** Per x/z light level written for sections that have no light data. */
    private static final byte[] CARRY = new byte[16 * 16];

    static {
        Arrays.fill(OWNERS, NOBODY);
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

    /** Forgets the upload of this chunk column, if its slot holds it, so it is sent again. */
    public static void markDirty(int chunkX, int chunkZ) {
        int slot = slot(chunkX, chunkZ);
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

    /** (Re)allocates the texture when needed and uploads up to UPLOADS_PER_FRAME stale columns,
     *  nearest first. Chunks that are not loaded are skipped. */
    static void update(ClientLevel level, Vec3 cam) {
        int wantH = Math.min(level.m_141928_(), MAX_HEIGHT);
        if (textureId == 0 || wantH != height || level.m_141937_() != minY) {
            allocate(wantH, level.m_141937_());
        }
        int ccx = Mth.m_14107_(cam.f_82479_) >> 4;
        int ccz = Mth.m_14107_(cam.f_82481_) >> 4;
        int uploaded = 0;
        for (int i = 0; i < OFFSETS.length && uploaded < UPLOADS_PER_FRAME; i += 2) {
            int cx = ccx + OFFSETS[i];
            int cz = ccz + OFFSETS[i + 1];
            long want = ChunkPos.m_45589_(cx, cz);
            int slot = slot(cx, cz);
            if (OWNERS[slot] == want) {
                continue;
            }
            LevelChunk chunk = level.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false);
            if (chunk == null) {
                continue;
            }
            upload(level, chunk);
            OWNERS[slot] = want;
            uploaded++;
        }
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
        column = MemoryUtil.memAlloc(SIZE * height);
        ByteBuffer zeros = MemoryUtil.memCalloc(SIZE * SIZE * height);
        try {
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, textureId);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_REPEAT);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_WRAP_R, GL12C.GL_REPEAT);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
            resetUnpack();
            GL12C.glTexImage3D(GL12C.GL_TEXTURE_3D, 0, GL30C.GL_R8, SIZE, height, SIZE, 0,
                    GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, zeros);
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
        } finally {
            MemoryUtil.memFree(zeros);
        }
    }

    private static void upload(ClientLevel level, LevelChunk chunk) {
        LayerLightEventListener light = level.m_5518_().m_75814_(LightLayer.BLOCK);
        ChunkPos pos = chunk.m_7697_();
        int minSection = level.m_151560_();
        int sections = height >> 4;
        // Sections are walked from the top down.
        Arrays.fill(CARRY, (byte) 0);
        ByteBuffer out = column;
        for (int s = sections - 1; s >= 0; s--) {
            DataLayer data = light.m_8079_(SectionPos.m_123173_(pos.f_45578_, minSection + s, pos.f_45579_));
            int baseY = s << 4;
            if (data == null) {
                // No light data for this section: fill it with the carried level.
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        int row = (z * height + baseY + y) * 16;
                        for (int x = 0; x < 16; x++) {
                            out.put(row + x, (byte) (CARRY[z * 16 + x] * 17));
                        }
                    }
                }
                continue;
            }
            if (data.m_280098_()) {
                byte texel = (byte) (data.m_62560_(0, 0, 0) * 17);
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        int row = (z * height + baseY + y) * 16;
                        for (int x = 0; x < 16; x++) {
                            out.put(row + x, texel);
                        }
                    }
                }
                continue;
            }
            byte[] nibbles = data.m_7877_();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    int row = (z * height + baseY + y) * 16;
                    int base = (y << 7) | (z << 3);
                    // Even x takes the low nibble, odd x the high one.
                    for (int i = 0; i < 8; i++) {
                        int c = nibbles[base + i];
                        out.put(row + i * 2, (byte) ((c & 0xF) * 17));
                        out.put(row + i * 2 + 1, (byte) (((c >> 4) & 0xF) * 17));
                    }
                }
            }
        }
        out.position(0).limit(SIZE * height);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, textureId);
        resetUnpack();
        GL12C.glTexSubImage3D(GL12C.GL_TEXTURE_3D, 0,
                (pos.f_45578_ << 4) & 0xFF, 0, (pos.f_45579_ << 4) & 0xFF,
                16, height, 16,
                GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, out);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
    }

    private static void resetUnpack() {
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, 0);
    }

    private static int slot(int chunkX, int chunkZ) {
        return (chunkZ & 15) * 16 + (chunkX & 15);
    }

    /** Chunk deltas sorted nearest-first, so close ground fills before far walls. */
    private static int[] offsets() {
        int span = 2 * CHUNK_RADIUS + 1;
        Integer[] idx = new Integer[span * span];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        java.util.Arrays.sort(idx, (a, b) -> Integer.compare(distanceSq(a, span), distanceSq(b, span)));
        int[] out = new int[idx.length * 2];
        for (int i = 0; i < idx.length; i++) {
            out[i * 2] = idx[i] % span - CHUNK_RADIUS;
            out[i * 2 + 1] = idx[i] / span - CHUNK_RADIUS;
        }
        return out;
    }

    private static int distanceSq(int i, int span) {
        int dx = i % span - CHUNK_RADIUS;
        int dz = i / span - CHUNK_RADIUS;
        return dx * dx + dz * dz;
    }
}
