/*
 * Loads the vanilla still and flowing lava animation strips into texture arrays, sizes a tile
 * texture from the still strip's frame width, and attaches that tile to a framebuffer. `reload`
 * only does this once `setProgram` has supplied a program, and any failure releases everything so
 * `ready()` stays false and lava stays vanilla. `update` redraws the tile at most once per frame
 * number: it draws a single triangle with the program, which samples both strips and the grass
 * noise texture. It passes per-frame animation, style, layout and motion uniforms, then puts back
 * the previous framebuffer, program and viewport. The renderer reads the tile through `textureId`
 * and the size accessors, all of which share these static fields.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * Builds the restyled lava texture from the vanilla still and flowing lava strips. The
 * texture is redrawn into a framebuffer once per frame, since the lava moves.
 *
 * <p>Filtering starts as nearest and follows the soft-lava setting.
 */
final class LavaStyle {
    /** Blocks covered by one tile of the restyled texture. */
    static final int TILE_BLOCKS = 8;

    /** Texel budget per block: eight blocks at 64 give a 512 texel tile. */
    private static final int MAX_TEXELS_PER_BLOCK = 64;
    /** Margin in blocks added around the tile. */
    static final int GUARD_BLOCKS = 2;
    /** Minimum capacity of the frame sequence read from the animation metadata. */
    private static final int MAX_SEQUENCE = 256;

    /**
     * Units sampled by the tile program: the still array on 0, the flowing array on 1 and the
     * noise texture on 2.
     */
    private static final int STILL_UNIT = 0;
    private static final int FLOW_UNIT = 1;
    private static final int NOISE_UNIT = 2;

    private static GlProgram program;
    private static Strip still;
    private static Strip flow;
    /**
     * Tile texture id, 0 while nothing is allocated; `ready()` depends on it being non-zero.
     */
    private static int styled;
    private static int framebuffer;

    /**
     * Tile dimensions in texels, set by `reload`: `height` is `extent` plus a guard band on each
     * side, and `width` is twice `height`.
     */
    private static int width;
    private static int height;
    private static int extent;
    private static int band;

    /**
     * Created on the first successful reload and kept afterwards, since `release` does not delete
     * it.
     */
    private static int emptyVertexArray;
    /**
     * Filter currently set on the tile, so `update` only changes texture parameters when the soft
     * setting flips.
     */
    private static boolean linear;

    /** The frame the tile was drawn for, so {@link #update} is a no-op within a frame. */
    private static long lastFrame = -1L;

    private LavaStyle() {}

    /** Swaps the program, closing the previous one. */
    static void setProgram(GlProgram loaded) {
        if (program != null) {
            program.close();
        }
        program = loaded;
    }

    /**
     * Reads the vanilla strips and allocates the tile, or stays vanilla. Both strips are
     * required.
     */
    static void reload(ResourceManager resources) {
        // Releasing first keeps a reload from leaking the previous strips, framebuffer or texture;
        // with no program everything stays released and `ready()` is false.
        release();
        if (program == null) {
            return;
        }
        // The last argument is the strip's block span, later sent as the w component of its frame
        // uniform.
        still = Strip.load(resources, "lava_still", 1);
        flow = Strip.load(resources, "lava_flow", 2);
        // If only one strip loaded, `release` closes that one.
        if (still == null || flow == null) {
            release();
            return;
        }
        // Worked example: 16-pixel frames give 16 texels per block, `extent` 128, `band` 32,
        // `height` 192, `width` 384; frames of 64 pixels or wider are capped, giving 512, 128, 768
        // and 1536.
        int texelsPerBlock = Math.min(still.frameWidth, MAX_TEXELS_PER_BLOCK);
        extent = texelsPerBlock * TILE_BLOCKS;
        band = texelsPerBlock * GUARD_BLOCKS;
        height = extent + 2 * band;
        width = 2 * height;

        // Storage is allocated with no pixel data and is filled only by draws in `update`; with
        // `MAX_LEVEL` 0 the single level is complete without mipmaps.
        styled = TextureUtil.generateTextureId();
        GlStateManager._bindTexture(styled);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glTexImage2D(
                GL11C.GL_TEXTURE_2D,
                0,
                GL11C.GL_RGBA8,
                width,
                height,
                0,
                GL11C.GL_RGBA,
                GL11C.GL_UNSIGNED_BYTE,
                (ByteBuffer) null);
        // Matches the `NEAREST` filter just set, so the first `update` switches to linear if soft
        // lava is on.
        linear = false;

        framebuffer = GL30C.glGenFramebuffers();
        // The previous binding is restored before the status is acted on, so a failure leaves the
        // caller's framebuffer bound.
        int previousDraw = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30C.glFramebufferTexture2D(
                GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, styled, 0);
        int status = GL30C.glCheckFramebufferStatus(GL30C.GL_DRAW_FRAMEBUFFER);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);
        // An incomplete framebuffer releases the strips and texture as well, leaving `ready()`
        // false.
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            VivsNature.LOGGER.error(
                    "The lava texture cannot be drawn to (framebuffer status {}): lava stays vanilla", status);
            release();
            return;
        }
        if (emptyVertexArray == 0) {
            emptyVertexArray = GL30C.glGenVertexArrays();
        }
        // Forces the next `update` to draw the new tile even when it is called with the frame
        // number drawn last.
        lastFrame = -1L;
        VivsNature.LOGGER.info(
                "Lava restyled from {} still and {} flowing frames of {} pixels, {} x {} texels over {} blocks",
                still.frames,
                flow.frames,
                still.frameWidth,
                width,
                height,
                TILE_BLOCKS);
    }

    /**
     * Leaves `program` and `emptyVertexArray` alone; the zero and null checks let it run
     * repeatedly.
     */
    private static void release() {
        if (still != null) {
            still.close();
            still = null;
        }
        if (flow != null) {
            flow.close();
            flow = null;
        }
        if (framebuffer != 0) {
            GL30C.glDeleteFramebuffers(framebuffer);
            framebuffer = 0;
        }
        if (styled != 0) {
            TextureUtil.releaseTextureId(styled);
            styled = 0;
        }
    }

    /**
     * True only after `setProgram` supplied a program and a `reload` finished without error.
     */
    static boolean ready() {
        return program != null && styled != 0;
    }

    static int textureId() {
        return styled;
    }

    /**
     * Redraws the tile for the given frame from the still and flowing strips, once per
     * frame, restoring the framebuffer, program and viewport afterwards.
     */
    static void update(long frame, double seconds) {
        // A second call with the same frame number does nothing, so the tile is drawn once per
        // frame.
        if (!ready() || frame == lastFrame) {
            return;
        }
        lastFrame = frame;

        // Draw framebuffer, program and viewport are saved and restored; depth, blend and cull are
        // not saved but are set to fixed states afterwards.
        int previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int[] viewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);

        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL11C.glViewport(0, 0, width, height);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.colorMask(true, true, true, true);

        GlProgram p = program;
        GlStateManager._glUseProgram(p.id);
        // The strips are bound with raw GL on the array target; unit 0 is made active again last,
        // so later binds land there.
        bind(STILL_UNIT, GL30C.GL_TEXTURE_2D_ARRAY, still.id);
        bind(FLOW_UNIT, GL30C.GL_TEXTURE_2D_ARRAY, flow.id);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + NOISE_UNIT);
        RenderSystem.bindTexture(GrassRenderer.noiseTextureId());
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0);

        float calm = NatureConfig.LAVA_CALM.get().floatValue();
        // Ticks run at 20 per second scaled by the speed setting: 3 seconds at speed 1.0 give 60
        // ticks.
        double ticks = seconds * 20.0 * NatureConfig.LAVA_SPEED.get();
        // Both strips advance on the same clock.
        still.setUniform(p, "uStillFrames", ticks);
        flow.setUniform(p, "uFlowFrames", ticks);

        // uStyle.w is a phase fed to sin(); it is wrapped to one period here so a long
        // running clock keeps its float precision. The motion offsets stand still when
        // calm is off.
        float pulse = (float) ((seconds * 0.35) % (2.0 * Math.PI));
        // The first three components carry the calm, warp and style settings.
        GL20C.glUniform4f(
                p.uniform("uStyle"),
                calm,
                NatureConfig.LAVA_WARP.get().floatValue(),
                NatureConfig.LAVA_STYLE.get().floatValue(),
                pulse);
        // Tile extent and band in texels, then the frame widths of both strips.
        GL20C.glUniform4f(p.uniform("uLayout"), extent, band, still.frameWidth, flow.frameWidth);
        double churn = calm > 0.0f ? seconds : 0.0;
        // Worked example at 250 seconds with calm on: 1.0, -0.75, -2.75 and 1.75 wrap to 0, 0.25,
        // 0.25 and 0.75.
        GL20C.glUniform4f(p.uniform("uMotion"), wrap(churn * 0.004), wrap(churn * -0.003), wrap(churn * -0.011), wrap(churn * 0.007));

        // One full-screen triangle; the vertex shader needs no attributes.
        GL30C.glBindVertexArray(emptyVertexArray);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        GL30C.glBindVertexArray(0);

        GlStateManager._glUseProgram(previousProgram);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);
        GL11C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        // Depth and cull end up enabled whatever they were before the draw.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();

        boolean soft = NatureConfig.LAVA_SOFT.get();
        if (soft != linear) {
            // No regeneration: filtering is read when the texture is sampled.
            linear = soft;
            int filter = soft ? GL11C.GL_LINEAR : GL11C.GL_NEAREST;
            GlStateManager._bindTexture(styled);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, filter);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, filter);
        }
    }

    /** Fractional part, kept in [0, 1) so the sines in the shader never receive a large phase. */
    private static float wrap(double value) {
        // Negative inputs also land in [0, 1): wrap(-0.75) is -0.75 minus -1, giving 0.25.
        return (float) (value - Math.floor(value));
    }

    static int extent() {
        return extent;
    }

    static int band() {
        return band;
    }

    static int width() {
        return width;
    }

    static int height() {
        return height;
    }

    /**
     * Raw glBindTexture, so array targets can be bound as well as 2D.
     */
    private static void bind(int unit, int target, int texture) {
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + unit);
        GL11C.glBindTexture(target, texture);
    }

    /**
     * A vanilla lava animation strip uploaded as a texture array, one layer per frame in
     * the order of its animation metadata.
     */
    private static final class Strip implements AutoCloseable {
        /**
         * `frameTicks` is the mean animation ticks per frame, `frames` the number of array layers,
         * and `blocks` the span passed to the shader.
         */
        final int id;
        final int frames;
        final int frameWidth;
        final float frameTicks;
        final int blocks;

        private Strip(int id, int frames, int frameWidth, float frameTicks, int blocks) {
            this.id = id;
            this.frames = frames;
            this.frameWidth = frameWidth;
            this.frameTicks = frameTicks;
            this.blocks = blocks;
        }

        /**
         * Returns null after logging when the resource is missing or anything in reading or
         * uploading throws.
         */
        static Strip load(ResourceManager resources, String name, int blocks) {
            ResourceLocation location = new ResourceLocation("textures/block/" + name + ".png");
            Optional<Resource> optional = resources.m_213713_(location);
            if (optional.isEmpty()) {
                VivsNature.LOGGER.error("No {} texture: lava stays vanilla", location);
                return null;
            }
            try (InputStream in = optional.get().m_215507_();
                    NativeImage image = NativeImage.m_85058_(in)) {
                AnimationMetadataSection animation = optional.get()
                        .m_215509_()
                        .m_214059_(AnimationMetadataSection.f_119011_)
                        .orElse(AnimationMetadataSection.f_119012_);
                FrameSize size = animation.m_245821_(image.m_84982_(), image.m_85084_());
                int frameWidth = size.f_244129_();
                int frameHeight = size.f_244503_();
                // Example: a 16 x 320 strip with 16 x 16 frames gives 1 column, 20 rows and 20
                // available frames; the max keeps a frame larger than the image from giving zero.
                int columns = Math.max(1, image.m_84982_() / frameWidth);
                int rows = Math.max(1, image.m_85084_() / frameHeight);
                int available = columns * rows;

                // Capacity is the larger of the frame count and 256; metadata entries beyond it or
                // with an index outside the image are dropped.
                int[] order = new int[Math.max(available, MAX_SEQUENCE)];
                int[] times = new int[order.length];
                int[] count = new int[1];
                animation.m_174861_((index, time) -> {
                    if (count[0] < order.length && index >= 0 && index < available) {
                        order[count[0]] = index;
                        times[count[0]] = time;
                        count[0]++;
                    }
                });
                int frames = count[0];
                long totalTicks = 0;
                // When no metadata entry was accepted, every frame is used in reading order, each
                // with one shared time from the metadata.
                if (frames == 0) {
                    frames = available;
                    for (int i = 0; i < frames; i++) {
                        order[i] = i;
                        times[i] = animation.m_119030_();
                    }
                }
                for (int i = 0; i < frames; i++) {
                    totalTicks += times[i];
                }
                // Mean ticks per frame, at least 1: twenty frames of 2 ticks give 2.0; the floor
                // also keeps `setUniform` from dividing by zero.
                float frameTicks = Math.max(1.0f, (float) totalTicks / frames);

                // Native memory for all layers, 4 bytes per texel; the `finally` frees it whether
                // or not the upload succeeds.
                ByteBuffer pixels =
                        MemoryUtil.memAlloc(frameWidth * frameHeight * 4 * frames);
                try {
                    for (int f = 0; f < frames; f++) {
                        // Frames are read row by row across columns: with 1 column, frame index 5
                        // starts at y = 5 * `frameHeight`.
                        int originX = (order[f] % columns) * frameWidth;
                        int originY = (order[f] / columns) * frameHeight;
                        for (int y = 0; y < frameHeight; y++) {
                            for (int x = 0; x < frameWidth; x++) {
                                // The low byte of the packed pixel is written first, giving red,
                                // green, blue, alpha order for the `GL_RGBA` upload.
                                int abgr = image.m_84985_(originX + x, originY + y);
                                pixels.put((byte) (abgr & 0xFF));
                                pixels.put((byte) ((abgr >> 8) & 0xFF));
                                pixels.put((byte) ((abgr >> 16) & 0xFF));
                                pixels.put((byte) ((abgr >> 24) & 0xFF));
                            }
                        }
                    }
                    // Rewinds the buffer so the upload reads from its start.
                    pixels.flip();

                    int id = TextureUtil.generateTextureId();
                    GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, id);
                    GL11C.glTexParameteri(
                            GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
                    GL11C.glTexParameteri(
                            GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
                    GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
                    GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
                    GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
                    // Unpack state is reset so the tightly packed rows are read exactly as written
                    // above.
                    GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
                    GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
                    GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
                    GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
                    GL12C.glTexImage3D(
                            GL30C.GL_TEXTURE_2D_ARRAY,
                            0,
                            GL11C.GL_RGBA8,
                            frameWidth,
                            frameHeight,
                            frames,
                            0,
                            GL11C.GL_RGBA,
                            GL11C.GL_UNSIGNED_BYTE,
                            pixels);
                    GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, 0);
                    return new Strip(id, frames, frameWidth, frameTicks, blocks);
                } finally {
                    MemoryUtil.memFree(pixels);
                }
            } catch (Exception e) {
                VivsNature.LOGGER.error("Could not read the {} texture: lava stays vanilla", location, e);
                return null;
            }
        }

        /** Sets the frame count, current frame, blend towards the next frame and block span. */
        void setUniform(GlProgram p, String name, double ticks) {
            // Worked example: 45 ticks at 2 ticks per frame over 20 frames gives position 22.5 mod
            // 20 = 2.5, so frame 2 with blend 0.5 towards frame 3.
            double position = (ticks / frameTicks) % frames;
            int frame = (int) Math.floor(position);
            GL20C.glUniform4f(
                    p.uniform(name),
                    frames,
                    frame,
                    (float) (position - frame),
                    blocks);
        }

        @Override
        public void close() {
            // Frees only the texture array; the CPU-side pixel buffer was already freed in `load`.
            TextureUtil.releaseTextureId(id);
        }
    }
}
