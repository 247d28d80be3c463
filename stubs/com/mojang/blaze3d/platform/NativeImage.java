package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;

/**
 * Stand-in for blaze3d's NativeImage: an RGBA image held on the heap. Pixels are ints in ABGR
 * order (red in the low byte), which on little-endian machines is R, G, B, A in memory, the
 * layout GL_RGBA / GL_UNSIGNED_BYTE uploads.
 */
public class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    private int[] pixels;

    /** Host: a blank (transparent) image. */
    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG (or any format ImageIO knows). */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight());
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = read.getRGB(x, y);
                // ARGB to ABGR: swap red and blue.
                image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16;
            }
        }
        return image;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    /** The pixel at x, y as ABGR. */
    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    /** Host: sets the pixel at x, y, given as ABGR. */
    public void setPixel(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    /**
     * Uploads a region into the texture bound on the active unit: the region starts at skipX,
     * skipY in this image and lands at x, y of the given level.
     *
     * @param blur     linear filtering instead of nearest
     * @param clamp    clamp to edge instead of repeat
     * @param mipmap   filter across mip levels (levels above 0 are the caller's to fill)
     * @param close    free the image after the upload
     */
    public void m_85013_(int level, int x, int y, int skipX, int skipY, int regionWidth, int regionHeight,
                         boolean blur, boolean clamp, boolean mipmap, boolean close) {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        int min = blur ? (mipmap ? GL11C.GL_LINEAR_MIPMAP_LINEAR : GL11C.GL_LINEAR)
                : (mipmap ? GL11C.GL_NEAREST_MIPMAP_LINEAR : GL11C.GL_NEAREST);
        int wrap = clamp ? GL12C.GL_CLAMP_TO_EDGE : GL11C.GL_REPEAT;
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, min);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, blur ? GL11C.GL_LINEAR : GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, wrap);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, wrap);
        // The unpack state selects the region inside the whole image; it is reset afterwards so
        // later uploads by the mod read tightly packed rows.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, width);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, skipX);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, skipY);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, level, x, y, regionWidth, regionHeight,
            GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        if (close) {
            close();
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private void check(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("Pixel " + x + "," + y + " outside " + width + "x" + height);
        }
    }
}
