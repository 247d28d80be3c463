package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's Font: the system sans-serif font, rasterised once with java.awt into a
 * one-channel glyph atlas. Glyphs are drawn at half their pixel size, so text stays sharp at a GUI
 * scale of 2 and one line is 9 GUI units high.
 */
public class Font {
    /** Atlas pixels per GUI unit. */
    static final float SCALE = 2f;
    private static final int ATLAS_WIDTH = 512;
    private static Font shared;

    /** One glyph: its atlas cell (texture coordinates and pixel size) and how far it advances the pen. */
    record Glyph(float u0, float v0, float u1, float v1, int pixelWidth, float advance) {}

    private final Map<Character, Glyph> glyphs = new HashMap<>();
    private final int cellHeight;
    private ByteBuffer pixels;
    private int atlasHeight;
    private int texture;

    /** Host: the one font, rasterised on first use. */
    public static synchronized Font get() {
        if (shared == null) {
            shared = new Font();
        }
        return shared;
    }

    private Font() {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 16));
        var metrics = pg.getFontMetrics();
        cellHeight = metrics.getAscent() + metrics.getDescent();
        // Shelf-pack the printable Latin range and the general punctuation block.
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 0x180; c++) {
            if (c < 127 || c >= 160) {
                chars.append(c);
            }
        }
        for (char c = 0x2010; c < 0x2028; c++) {
            chars.append(c);
        }
        int x = 0;
        int y = 0;
        Map<Character, int[]> cells = new HashMap<>();
        for (char c : chars.toString().toCharArray()) {
            int w = metrics.charWidth(c) + 2; // a pixel of padding either side keeps filtering clean
            if (x + w > ATLAS_WIDTH) {
                x = 0;
                y += cellHeight;
            }
            cells.put(c, new int[] {x, y, w, metrics.charWidth(c)});
            x += w;
        }
        atlasHeight = y + cellHeight;
        BufferedImage atlas = new BufferedImage(ATLAS_WIDTH, atlasHeight, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = atlas.createGraphics();
        g.setFont(pg.getFont());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(java.awt.Color.WHITE);
        for (Map.Entry<Character, int[]> e : cells.entrySet()) {
            int[] c = e.getValue();
            g.drawString(String.valueOf(e.getKey()), c[0] + 1, c[1] + metrics.getAscent());
            glyphs.put(e.getKey(), new Glyph(c[0] / (float) ATLAS_WIDTH, c[1] / (float) atlasHeight,
                    (c[0] + c[2]) / (float) ATLAS_WIDTH, (c[1] + cellHeight) / (float) atlasHeight, c[2], c[3] / SCALE));
        }
        g.dispose();
        pg.dispose();
        byte[] data = ((java.awt.image.DataBufferByte) atlas.getRaster().getDataBuffer()).getData();
        pixels = BufferUtils.createByteBuffer(data.length).put(data).flip();
        LoggerFactory.getLogger(Font.class).debug("Font atlas {}x{}, {} glyphs", ATLAS_WIDTH, atlasHeight, glyphs.size());
    }

    /** Host: width of a text in GUI units. */
    public int width(String text) {
        float w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += glyph(text.charAt(i)).advance();
        }
        return (int) Math.ceil(w);
    }

    /** Height of one glyph cell in GUI units. */
    float cellHeight() {
        return cellHeight / SCALE;
    }

    Glyph glyph(char c) {
        Glyph g = glyphs.get(c);
        return g != null ? g : glyphs.get('?');
    }

    /** The atlas as a GL texture (red channel = coverage), uploaded on first use; needs the GL context. */
    int texture() {
        if (texture == 0) {
            texture = GL11C.glGenTextures();
            int previous = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
            int alignment = GL11C.glGetInteger(GL11C.GL_UNPACK_ALIGNMENT);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_R8, ATLAS_WIDTH, atlasHeight, 0,
                    GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, pixels);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL30C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL30C.GL_CLAMP_TO_EDGE);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, alignment);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previous);
            pixels = null;
        }
        return texture;
    }
}
