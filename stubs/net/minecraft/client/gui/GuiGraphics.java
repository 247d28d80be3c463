package net.minecraft.client.gui;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/**
 * Stand-in for Minecraft's GuiGraphics: draws filled rectangles and text in GUI units over the
 * current GL viewport. Quads are batched (one tiny shader: flat colour, or colour times the font
 * atlas coverage) and drawn on {@link #flush()}, which the host calls once the screen is rendered.
 * GL state it touches is put back afterwards. Use it on the render thread only (the batch is shared).
 */
public class GuiGraphics {
    private static final int STRIDE = 20; // x, y, u, v floats + RGBA bytes
    private static final String VERTEX = """
            #version 150
            in vec2 Position;
            in vec2 UV;
            in vec4 Color;
            uniform vec2 ScreenSize;
            out vec2 uv;
            out vec4 color;
            void main() {
                uv = UV;
                color = Color;
                gl_Position = vec4(Position.x / ScreenSize.x * 2.0 - 1.0, 1.0 - Position.y / ScreenSize.y * 2.0, 0.0, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 150
            uniform sampler2D Atlas;
            in vec2 uv;
            in vec4 color;
            out vec4 fragColor;
            void main() {
                // u < 0 marks a plain filled quad
                float cover = uv.x < 0.0 ? 1.0 : texture(Atlas, uv).r;
                fragColor = vec4(color.rgb, color.a * cover);
            }
            """;
    private static int program;
    private static int screenSizeLocation;
    private static int vao;
    private static int vbo;

    private final int guiWidth;
    private final int guiHeight;
    private final int[] viewport = new int[4];
    private static ByteBuffer vertices = BufferUtils.createByteBuffer(STRIDE * 6 * 512);
    private static int vertexCount;
    private int atlas;
    private int[] scissor;
    private List<String> tooltip;
    private int tooltipX;
    private int tooltipY;

    /** Host: a canvas of guiWidth x guiHeight GUI units stretched over the current viewport. */
    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
    }

    /** Fills the rectangle between two corners with an ARGB colour. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        quad(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), -1, -1, -1, -1, color);
    }

    /** Draws a text with shadow centred on x. */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        text(font, s, centerX - font.width(s) / 2f, y, color, true);
    }

    /** Draws a text with shadow; returns the x where it ends. */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return (int) Math.ceil(text(font, text.getString(), x, y, color, true));
    }

    /** Host: draws a string; a colour with no alpha bits is opaque. Returns the end x. */
    public float text(Font font, String s, float x, float y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (shadow) {
            // The shadow is the colour at a quarter brightness, one unit down and right.
            int dark = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            text(font, s, x + 1, y + 1, dark, false);
        }
        atlas = font.texture();
        float h = font.cellHeight();
        for (int i = 0; i < s.length(); i++) {
            Font.Glyph g = font.glyph(s.charAt(i));
            float left = x - 1 / Font.SCALE; // the cell has a pixel of padding on the left
            quad(left, y - 0.5f, left + g.pixelWidth() / Font.SCALE, y - 0.5f + h, g.u0(), g.v0(), g.u1(), g.v1(), color);
            x += g.advance();
        }
        return x;
    }

    /** Host: clips later drawing to a GUI rectangle until {@link #disableScissor()}. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        draw();
        float sx = viewport[2] / (float) guiWidth;
        float sy = viewport[3] / (float) guiHeight;
        int left = viewport[0] + Math.round(x1 * sx);
        int bottom = viewport[1] + viewport[3] - Math.round(y2 * sy);
        scissor = new int[] {left, bottom, Math.max(0, Math.round((x2 - x1) * sx)), Math.max(0, Math.round((y2 - y1) * sy))};
    }

    public void disableScissor() {
        draw();
        scissor = null;
    }

    /** Host: shows a tooltip near the mouse once the screen is drawn (the last one asked for wins). */
    public void deferTooltip(Component text, int mouseX, int mouseY) {
        tooltip = wrap(Font.get(), text.getString(), 200);
        tooltipX = mouseX + 12;
        tooltipY = mouseY - 12;
    }

    /** Host: draws the pending tooltip and everything batched so far. Call once per frame after rendering the screen. */
    public void flush() {
        if (tooltip != null) {
            disableScissor();
            Font font = Font.get();
            int w = 0;
            for (String line : tooltip) {
                w = Math.max(w, font.width(line));
            }
            int h = tooltip.size() * 10;
            // Kept inside the canvas.
            int x = Math.max(4, Math.min(tooltipX, guiWidth - w - 4));
            int y = Math.max(4, Math.min(tooltipY, guiHeight - h - 4));
            m_280509_(x - 3, y - 3, x + w + 3, y + h + 2, 0xF0100010);
            for (int i = 0; i < tooltip.size(); i++) {
                text(font, tooltip.get(i), x, y + i * 10, 0xFFFFFF, true);
            }
            tooltip = null;
        }
        draw();
    }

    private static List<String> wrap(Font font, String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && font.width(line + " " + word) > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        lines.add(line.toString());
        return lines;
    }

    private void quad(float x1, float y1, float x2, float y2, float u1, float v1, float u2, float v2, int color) {
        if (vertices.remaining() < STRIDE * 6) {
            ByteBuffer bigger = BufferUtils.createByteBuffer(vertices.capacity() * 2);
            vertices = bigger.put(vertices.flip());
        }
        vertex(x1, y1, u1, v1, color);
        vertex(x1, y2, u1, v2, color);
        vertex(x2, y2, u2, v2, color);
        vertex(x1, y1, u1, v1, color);
        vertex(x2, y2, u2, v2, color);
        vertex(x2, y1, u2, v1, color);
    }

    private void vertex(float x, float y, float u, float v, int argb) {
        vertices.putFloat(x).putFloat(y).putFloat(u).putFloat(v)
                .put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        vertexCount++;
    }

    /** Draws the batch with the GUI program and restores the GL state it changed. */
    private void draw() {
        if (vertexCount == 0) {
            return;
        }
        setUp();
        boolean blend = GL11C.glIsEnabled(GL11C.GL_BLEND);
        boolean depth = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        boolean cull = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
        boolean scissorOn = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        int[] oldScissor = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_SCISSOR_BOX, oldScissor);
        int srcRgb = GL11C.glGetInteger(GL14C.GL_BLEND_SRC_RGB);
        int dstRgb = GL11C.glGetInteger(GL14C.GL_BLEND_DST_RGB);
        int srcA = GL11C.glGetInteger(GL14C.GL_BLEND_SRC_ALPHA);
        int dstA = GL11C.glGetInteger(GL14C.GL_BLEND_DST_ALPHA);
        int equation = GL11C.glGetInteger(GL20C.GL_BLEND_EQUATION_RGB);
        int oldProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int oldVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int oldBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        int oldUnit = GL11C.glGetInteger(GL20C.GL_ACTIVE_TEXTURE);
        GL20C.glActiveTexture(GL20C.GL_TEXTURE0);
        int oldTexture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);

        GL11C.glEnable(GL11C.GL_BLEND);
        GL20C.glBlendEquation(GL20C.GL_FUNC_ADD);
        GL20C.glBlendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ONE_MINUS_SRC_ALPHA);
        GL11C.glDisable(GL11C.GL_DEPTH_TEST);
        GL11C.glDisable(GL11C.GL_CULL_FACE);
        if (scissor != null) {
            GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
            GL11C.glScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
        } else {
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        }
        GL20C.glUseProgram(program);
        GL20C.glUniform2f(screenSizeLocation, guiWidth, guiHeight);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, atlas);
        GL30C.glBindVertexArray(vao);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
        GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, vertices.flip(), GL15C.GL_STREAM_DRAW);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, vertexCount);
        vertices.clear();
        vertexCount = 0;

        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, oldBuffer);
        GL30C.glBindVertexArray(oldVao);
        GL20C.glUseProgram(oldProgram);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, oldTexture);
        GL20C.glActiveTexture(oldUnit);
        GL20C.glBlendEquation(equation);
        GL20C.glBlendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
        GL11C.glScissor(oldScissor[0], oldScissor[1], oldScissor[2], oldScissor[3]);
        enable(GL11C.GL_BLEND, blend);
        enable(GL11C.GL_DEPTH_TEST, depth);
        enable(GL11C.GL_CULL_FACE, cull);
        enable(GL11C.GL_SCISSOR_TEST, scissorOn);
    }

    private static void enable(int cap, boolean on) {
        if (on) {
            GL11C.glEnable(cap);
        } else {
            GL11C.glDisable(cap);
        }
    }

    /** Builds the shared program, vertex array and buffer on first use. */
    private static void setUp() {
        if (program != 0) {
            return;
        }
        int p = GL20C.glCreateProgram();
        GL20C.glAttachShader(p, shader(GL20C.GL_VERTEX_SHADER, VERTEX));
        GL20C.glAttachShader(p, shader(GL20C.GL_FRAGMENT_SHADER, FRAGMENT));
        GL20C.glBindAttribLocation(p, 0, "Position");
        GL20C.glBindAttribLocation(p, 1, "UV");
        GL20C.glBindAttribLocation(p, 2, "Color");
        GL20C.glLinkProgram(p);
        if (GL20C.glGetProgrami(p, GL20C.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("GUI program: " + GL20C.glGetProgramInfoLog(p));
        }
        int oldProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        GL20C.glUseProgram(p);
        GL20C.glUniform1i(GL20C.glGetUniformLocation(p, "Atlas"), 0);
        GL20C.glUseProgram(oldProgram);
        screenSizeLocation = GL20C.glGetUniformLocation(p, "ScreenSize");

        int oldVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int oldBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        vao = GL30C.glGenVertexArrays();
        vbo = GL15C.glGenBuffers();
        GL30C.glBindVertexArray(vao);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
        GL20C.glEnableVertexAttribArray(0);
        GL20C.glEnableVertexAttribArray(1);
        GL20C.glEnableVertexAttribArray(2);
        GL20C.glVertexAttribPointer(0, 2, GL11C.GL_FLOAT, false, STRIDE, 0);
        GL20C.glVertexAttribPointer(1, 2, GL11C.GL_FLOAT, false, STRIDE, 8);
        GL20C.glVertexAttribPointer(2, 4, GL11C.GL_UNSIGNED_BYTE, true, STRIDE, 16);
        GL30C.glBindVertexArray(oldVao);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, oldBuffer);
        program = p;
    }

    private static int shader(int type, String source) {
        int s = GL20C.glCreateShader(type);
        GL20C.glShaderSource(s, source);
        GL20C.glCompileShader(s);
        if (GL20C.glGetShaderi(s, GL20C.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("GUI shader: " + GL20C.glGetShaderInfoLog(s));
        }
        return s;
    }
}
