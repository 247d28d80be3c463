package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * The stand-in draws no terrain, so these tests put known colours and depth into the main target
 * after the solid blocks, where terrain would be, and read it back after the mod's passes of the
 * cutout stage (the listener is added after the mod's, so it runs after them).
 */
final class FrameFill {
    /** Paints the frame at AFTER_SOLID_BLOCKS; null leaves the cleared sky. */
    static volatile Consumer<RenderLevelStageEvent> painter;
    /** Reads the frame at AFTER_CUTOUT_BLOCKS. */
    static volatile Consumer<RenderLevelStageEvent> reader;

    private FrameFill() {}

    static Minecraft start() {
        Minecraft mc = TestClient.start();
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            Consumer<RenderLevelStageEvent> job = e.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                    ? painter : e.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS ? reader : null;
            if (job != null) job.accept(e);
        });
        return mc;
    }

    /** Only the passes under test change the frame: no blades, and no sky light pass over the colours. */
    static void quiet() {
        NatureConfig.ENABLED.set(false);
        NatureConfig.CLOUD_SHADOWS.set(false);
        NatureConfig.SUN_DIRECTION.set(0.0);
        NatureConfig.LIGHT_WARMTH.set(0.0);
    }

    /** Puts the eye at x, y, z looking straight down, flying, north at the top of the screen. */
    static void lookDown(Minecraft mc, double x, double y, double z) {
        mc.f_91074_.m_150110_().f_35935_ = true;
        mc.f_91074_.moveTo(x, y - mc.f_91074_.m_20192_(), z, 180f, 90f);
    }

    /** Fills a rectangle (y from the bottom) with one colour and a depth, or keeps the depth for NaN. */
    static void fill(int x, int y, int w, int h, float r, float g, float b, float depth) {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, Minecraft.m_91087_().m_91385_().f_83920_);
        GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        GL11C.glScissor(x, y, w, h);
        GL11C.glColorMask(true, true, true, true);
        GL11C.glDepthMask(true);
        GL11C.glClearColor(r, g, b, 1f);
        int bits = GL11C.GL_COLOR_BUFFER_BIT;
        if (!Float.isNaN(depth)) {
            GL11C.glClearDepth(depth);
            bits |= GL11C.GL_DEPTH_BUFFER_BIT;
        }
        GL11C.glClear(bits);
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        GL11C.glClearDepth(1.0);
    }

    /** The depth buffer value of a point this far in front of the camera. */
    static float depthAt(Matrix4f projection, float distance) {
        Vector4f clip = projection.transform(new Vector4f(0f, 0f, -distance, 1f));
        return (clip.z / clip.w + 1f) * 0.5f;
    }

    /** RGB (0-255) of a rectangle of the main target, row by row from the bottom. */
    static int[][] read(int x, int y, int w, int h) {
        ByteBuffer rgba = BufferUtils.createByteBuffer(w * h * 4);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, Minecraft.m_91087_().m_91385_().f_83920_);
        GL11C.glReadPixels(x, y, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
        int[][] out = new int[w * h][];
        for (int i = 0; i < w * h; i++) {
            out[i] = new int[] {rgba.get(i * 4) & 255, rgba.get(i * 4 + 1) & 255, rgba.get(i * 4 + 2) & 255};
        }
        return out;
    }
}
