package com.welnerio.vivsnature;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import net.minecraft.client.GameLoop;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * The stand-in client started as the README's start command starts it, in a fresh game directory,
 * for tests that run the mod in the host. One client per JVM (surefire forks a JVM per test class).
 */
public final class TestClient {

    private static Minecraft mc;

    private TestClient() {}

    /** Starts the client once (small window, short render distance so chunks arrive quickly). */
    public static Minecraft start() {
        if (mc == null) {
            try {
                File dir = Files.createTempDirectory("vivsnature-test").toFile();
                mc = GameLoop.start(dir, 320, 240);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mc.f_91066_.renderDistance().m_231514_(4);
        }
        return mc;
    }

    /** Runs ticks, drawing a frame after each, as the game loop does. */
    public static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameLoop.tick(mc);
            GameLoop.frame(mc, 0f);
        }
    }

    /**
     * Teleports the player, flying, to a pose in a dimension through the integrated server (as a
     * command would), then runs ticks until the chunks around have loaded.
     */
    public static void place(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {
        ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        player.m_8999_(mc.m_91092_().m_129880_(dimension), x, y, z, yaw, pitch);
        run(20);
    }

    /** RGBA of a pixel of the main target (y from the bottom). */
    public static int[] pixel(int x, int y) {
        ByteBuffer rgba = BufferUtils.createByteBuffer(4);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, mc.m_91385_().f_83920_);
        GL11C.glReadPixels(x, y, 1, 1, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
        return new int[] {rgba.get(0) & 255, rgba.get(1) & 255, rgba.get(2) & 255, rgba.get(3) & 255};
    }
}
