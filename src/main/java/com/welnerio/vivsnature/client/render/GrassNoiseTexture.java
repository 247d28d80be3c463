package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.system.MemoryUtil;

/**
 * A tiling RGBA noise texture for the grass shaders: smooth value noise in red,
 * per-clump hash values of the nearest Voronoi cell in green and blue, and the
 * distance to that cell's point in alpha. Every field wraps seamlessly at the
 * texture edge.
 */
final class GrassNoiseTexture implements AutoCloseable {

    /**
     * Side length in texels; the texture is SIZE x SIZE RGBA8, so 128 x 128 x 4 = 65536 bytes are
     * filled and uploaded.
     */
    static final int SIZE = 128;

    /** Blocks covered by one repeat of the texture. */
    static final int TILE_BLOCKS = 32;

    /** Voronoi cells along each side of the texture. */
    private static final int CLUMP_CELLS = 12;

    /** How far a cell's point may move away from the cell center. */
    private static final float CLUMP_JITTER = 0.7f;

    private final int id;

    private GrassNoiseTexture(int id) {
        this.id = id;
    }

    int id() {
        return id;
    }

    static GrassNoiseTexture create() {
        // Off-heap buffer freed in the finally block even if filling or upload throws; the GL
        // texture itself is owned by the returned object and released by close().
        ByteBuffer pixels = MemoryUtil.memAlloc(SIZE * SIZE * 4);
        try {
            fill(pixels);
            int id = TextureUtil.generateTextureId();
            RenderSystem.bindTexture(id);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
            // Only level 0 is uploaded, so the max level is pinned at 0 to keep the texture
            // complete without mipmaps.
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
            // Rows are tightly packed RGBA bytes; these unpack settings reset any row length or
            // skips left by earlier uploads so the buffer is read from its start.
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, SIZE, SIZE, 0,
                    GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
            return new GrassNoiseTexture(id);
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    /**
     * R: smooth noise, 0.55 * period 4 + 0.30 * period 8 + 0.15 * period 16,
     * stretched 1.6x around 0.5 and clamped to [0,1].<br>
     * G/B: two hash values of the nearest Voronoi cell, equal across a clump.<br>
     * A: distance to the nearest cell point divided by 0.75, clamped to [0,1].
     */
    private static void fill(ByteBuffer pixels) {
        final int cells = CLUMP_CELLS;
        float[] px = new float[cells * cells];
        float[] py = new float[cells * cells];
        for (int cy = 0; cy < cells; cy++) {
            for (int cx = 0; cx < cells; cx++) {
                int index = cy * cells + cx;
                // Each cell point sits at the cell center moved by up to +-0.35 (0.7 / 2) on each
                // axis, so it stays inside its own cell.
                px[index] = cx + 0.5f + (lattice(cx, cy, 11) - 0.5f) * CLUMP_JITTER;
                py[index] = cy + 0.5f + (lattice(cx, cy, 23) - 0.5f) * CLUMP_JITTER;
            }
        }

        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Sampling texel centers keeps u and v strictly inside (0,1), so floor(u * cells)
                // is always a valid cell index.
                float u = (x + 0.5f) / SIZE;
                float v = (y + 0.5f) / SIZE;
                // Three octaves, then stretched around 0.5 (value noise clusters
                // near its mean) and clamped back into [0,1].
                float noise = 0.55f * valueNoise(u, v, 4) + 0.30f * valueNoise(u, v, 8)
                        + 0.15f * valueNoise(u, v, 16);
                // Example: a raw 0.7 becomes (0.2 * 1.6) + 0.5 = 0.82; raw values below 0.1875 or
                // above 0.8125 clamp to 0 or 1.
                noise = clamp01((noise - 0.5f) * 1.6f + 0.5f);

                float scaledX = u * cells;
                float scaledY = v * cells;
                int cellX = (int) Math.floor(scaledX);
                int cellY = (int) Math.floor(scaledY);
                float best = Float.MAX_VALUE;
                int bestX = 0;
                int bestY = 0;
                // Nearest cell point among the 3x3 neighbourhood, wrapping at the edges.
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int wrapX = Math.floorMod(cellX + dx, cells);
                        int wrapY = Math.floorMod(cellY + dy, cells);
                        int index = wrapY * cells + wrapX;
                        // The wrapped cell's point is shifted back by the whole cells removed by
                        // floorMod, so a neighbour across the edge is measured at its true
                        // distance and the field tiles.
                        float distX = px[index] + (cellX + dx - wrapX) - scaledX;
                        float distY = py[index] + (cellY + dy - wrapY) - scaledY;
                        float distanceSq = distX * distX + distY * distY;
                        if (distanceSq < best) {
                            best = distanceSq;
                            bestX = wrapX;
                            bestY = wrapY;
                        }
                    }
                }

                // best is a squared distance, hence the square root; points 0.75 cells or farther
                // away all map to 1.
                float inside = clamp01((float) Math.sqrt(best) / 0.75f);
                pixels.put((byte) Math.round(noise * 255f));
                // Salts 37 and 53 differ from the 11 and 23 used for point placement, so a clump's
                // colour values don't follow its point's offset.
                pixels.put((byte) Math.round(lattice(bestX, bestY, 37) * 255f));
                pixels.put((byte) Math.round(lattice(bestX, bestY, 53) * 255f));
                pixels.put((byte) Math.round(inside * 255f));
            }
        }
        // Flips the buffer so the upload reads the 65536 bytes just written from position 0.
        pixels.flip();
    }

    private static float valueNoise(float u, float v, int cells) {
        float x = u * cells;
        float y = v * cells;
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        float fx = fade(x - ix);
        float fy = fade(y - iy);
        // Lattice coordinates wrap modulo the octave's cell count and the count doubles as the
        // salt, so each octave tiles over the texture and octaves differ.
        float v00 = lattice(Math.floorMod(ix, cells), Math.floorMod(iy, cells), cells);
        float v10 = lattice(Math.floorMod(ix + 1, cells), Math.floorMod(iy, cells), cells);
        float v01 = lattice(Math.floorMod(ix, cells), Math.floorMod(iy + 1, cells), cells);
        float v11 = lattice(Math.floorMod(ix + 1, cells), Math.floorMod(iy + 1, cells), cells);
        float bottom = v00 + (v10 - v00) * fx;
        float top = v01 + (v11 - v01) * fx;
        return bottom + (top - bottom) * fy;
    }

    private static float fade(float t) {
        // Smoothstep weights with zero slope at 0 and 1, which hides the lattice grid in the
        // interpolated noise.
        return t * t * (3 - 2 * t);
    }

    private static float lattice(int x, int y, int salt) {
        // Integer overflow is intended; the products wrap in 32 bits. The low 24 bits then give a
        // value in [0, 1) with 2^-24 steps.
        int h = x * 374761393 + y * 668265263 + salt * 1442695041;
        h = (h ^ h >>> 13) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xffffff) / 16777216f;
    }

    private static float clamp01(float value) {
        return Math.min(1f, Math.max(0f, value));
    }

    @Override
    public void close() {
        TextureUtil.releaseTextureId(id);
    }
}
