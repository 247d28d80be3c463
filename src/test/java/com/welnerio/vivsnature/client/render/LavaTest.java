package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;

/** J9 and J10 at the stand-in world's lava pool (around -12, 63, 2), through the mod's passes. */
class LavaTest {

    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = FrameFill.start();
        FrameFill.quiet();
    }

    /** The eye five blocks north of the pool and 5.7 above it, looking down at its middle. */
    private static void overPool() {
        mc.f_91074_.m_150110_().f_35935_ = true;
        mc.f_91074_.moveTo(-12, 69.6 - mc.f_91074_.m_20192_(), -3, 0f, 49f);
    }

    @Test
    void lavaPoolIsDrawnWithTheStyledTile() {
        overPool();
        TestClient.run(40);
        assertTrue(GrassRenderer.debugLine().matches(".*lava faces [1-9].*"), GrassRenderer.debugLine());
        int[] lava = TestClient.pixel(160, 120);
        assertTrue(lava[0] > 180 && lava[0] > lava[2] + 100, "lava in the middle of the screen: " + lava[0] + "," + lava[2]);

        // The tile is the still strip's checker warped: its rows differ, where plain tiles of the
        // checker would give two kinds of row.
        int[] still = square(0);
        int side = LavaStyle.height();
        long rows = java.util.stream.IntStream.range(0, side)
                .mapToObj(y -> java.util.Arrays.toString(java.util.Arrays.copyOfRange(still, y * side, y * side + side)))
                .distinct().count();
        assertTrue(rows > 32, rows + " kinds of row");
    }

    @Test
    void styleShowsEachFrameInTurnAndBlendsThemWhenCalm() {
        NatureConfig.LAVA_CALM.set(0.0);
        // Frames last 2 ticks (the placeholder's metadata); each is 12 lighter in blue.
        double first = blue(0.0);
        assertEquals(12.0, blue(0.1) - first, 0.6);
        assertEquals(first, blue(0.4), 0.6, "four frames, then the first again");
        assertEquals(first, blue(0.05), 0.6, "calm 0 keeps a frame whole until the next");
        NatureConfig.LAVA_CALM.set(1.0);
        assertEquals(6.0, blue(0.05) - first, 2.0, "calm blends halfway into the next frame");
        NatureConfig.LAVA_CALM.set(0.0);
    }

    @Test
    void groundNearLavaTurnsWarm() {
        // A grey ground a few blocks ahead in the lower half of the screen, near the pool.
        FrameFill.painter = e -> FrameFill.fill(0, 0, 320, 100, 0.5f, 0.5f, 0.5f,
                FrameFill.depthAt(e.getProjectionMatrix(), 3f));
        try {
            overPool();
            int[] warm = TestClient.pixel(160, 20);
            for (int i = 0; i < 200 && warm[0] - warm[2] < 40; i++) {
                TestClient.run(2);
                warm = TestClient.pixel(160, 20);
            }
            assertTrue(warm[0] > warm[1] && warm[1] > warm[2] + 20, "warm: " + warm[0] + "," + warm[1] + "," + warm[2]);
            NatureConfig.LAVA_WARM_LIGHT.set(0.0);
            TestClient.run(2);
            int[] plain = TestClient.pixel(160, 20);
            assertTrue(Math.abs(plain[0] - plain[2]) < 3, "no warm light: " + plain[0] + "," + plain[2]);
        } finally {
            FrameFill.painter = null;
            NatureConfig.LAVA_WARM_LIGHT.set(0.75);
        }
    }

    /** Mean blue of the still square of the tile drawn for that time. */
    private static double blue(double seconds) {
        LavaStyle.update(System.nanoTime(), seconds);
        return java.util.Arrays.stream(square(0)).map(rgb -> rgb & 255).average().orElse(0);
    }

    /** The tile's texels (RGB) of one square: 0 still, 1 flowing. */
    private static int[] square(int which) {
        int w = LavaStyle.width();
        int h = LavaStyle.height();
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        int bound = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, LavaStyle.textureId());
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, bound);
        int[] out = new int[h * h];
        for (int i = 0; i < out.length; i++) {
            int at = ((i / h) * w + which * h + i % h) * 4;
            out[i] = (pixels.get(at) & 255) << 16 | (pixels.get(at + 1) & 255) << 8 | pixels.get(at + 2) & 255;
        }
        return out;
    }
}
