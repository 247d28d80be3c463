/*
 * Checks the denoise pass by painting known colours and depth into the frame through FrameFill's
 * painter, then reading a small rectangle back through its reader. Each test sets NatureConfig's
 * denoise values and paints a flat colour with a seeded patch of specks. It then compares the
 * green channel's spread with denoise off and on, or samples one pixel beside a hard colour edge.
 * The config values are shared statics, so tests that change the near amount or the tolerance put
 * 0.3 and 0.4 back in finally blocks.
 */
package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.util.Random;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J13: terrain textures calmed towards the like-coloured surface around each pixel. */
class DenoiseTest {
    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = FrameFill.start();
        FrameFill.quiet();
        // High over the spawn, so every painted surface lies in front of the world's own.
        FrameFill.lookDown(mc, 0.5, 200.0, 0.5);
        TestClient.run(40);
    }

    /** Paints a surface this far off: one colour with a 48-pixel patch of 2x2 specks of it a little lighter or darker. */
    private static int[][] noisyPatch(float distance) {
        // The painter stays installed for every later frame until it is replaced, and it repaints
        // the whole 320 x 240 frame at one depth before adding the patch.
        FrameFill.painter = e -> {
            float depth = FrameFill.depthAt(e.getProjectionMatrix(), distance);
            FrameFill.fill(0, 0, 320, 240, 0.45f, 0.5f, 0.4f, depth);
            // Seed 7 gives the same specks on every call, so the off and on frames differ only by
            // the pass under test.
            Random random = new Random(7);
            // The patch spans x 136 to 183 and y 96 to 143: 24 by 24 specks of 2 x 2 pixels.
            for (int y = 96; y < 144; y += 2) {
                for (int x = 136; x < 184; x += 2) {
                    // Each speck moves all three channels by the same amount, at most 0.06 either
                    // way, so it stays close in colour to the base.
                    float d = (random.nextFloat() - 0.5f) * 0.12f;
                    FrameFill.fill(x, y, 2, 2, 0.45f + d, 0.5f + d, 0.4f + d, depth);
                }
            }
        };
        // Reads the 24 x 24 square at x 148 to 171 and y 108 to 131, which leaves a 12-pixel
        // margin inside the patch so its border is not sampled.
        return frame(148, 108, 24, 24);
    }

    private static int[][] frame(int x, int y, int w, int h) {
        int[][][] got = new int[1][][];
        // The reader runs during a frame, so the lambda writes into a one-element array; it is
        // cleared afterwards so later frames read nothing.
        FrameFill.reader = e -> got[0] = FrameFill.read(x, y, w, h);
        TestClient.run(2);
        FrameFill.reader = null;
        return got[0];
    }

    /** Standard deviation of the green channel. */
    private static double spread(int[][] pixels) {
        double sum = 0;
        double squares = 0;
        for (int[] p : pixels) {
            sum += p[1];
            squares += p[1] * p[1];
        }
        // Population spread as the square root of the mean square minus the squared mean. For
        // green values 120 and 130, the mean is 125 and the mean square is 15650, giving 15650 -
        // 15625 = 25 and a result of 5.
        double mean = sum / pixels.length;
        return Math.sqrt(squares / pixels.length - mean * mean);
    }

    @Test
    void aNoisyPatchOfOneColourComesOutCalmer() {
        NatureConfig.DENOISE_ENABLED.set(false);
        double before = spread(noisyPatch(3f));
        NatureConfig.DENOISE_ENABLED.set(true);
        double after = spread(noisyPatch(3f));
        // A spread above 4 shows the specks reached the frame; with denoise on, at most 80% of it
        // may remain.
        assertTrue(before > 4 && after < before * 0.8, before + " -> " + after);
    }

    @Test
    void theFarAmountTakesOverWithDistance() {
        // A near amount of 0 leaves the 3-block patch as it was, so only the 60-block patch should
        // calm.
        NatureConfig.DENOISE_NEAR.set(0.0);
        try {
            NatureConfig.DENOISE_ENABLED.set(false);
            double near = spread(noisyPatch(3f));
            double far = spread(noisyPatch(60f));
            NatureConfig.DENOISE_ENABLED.set(true);
            // The near result must match the off frame within 0.01, and the far patch must lose at
            // least 40% of its spread.
            assertEquals(near, spread(noisyPatch(3f)), 0.01);
            assertTrue(spread(noisyPatch(60f)) < far * 0.6);
        } finally {
            NatureConfig.DENOISE_NEAR.set(0.3);
        }
    }

    @Test
    void coloursFurtherApartThanTheToleranceKeepTheirEdge() {
        NatureConfig.DENOISE_NEAR.set(1.0);
        FrameFill.painter = e -> {
            float depth = FrameFill.depthAt(e.getProjectionMatrix(), 3f);
            // The left half is green and the right half reddish, meeting at x 160; pixel 157 lies
            // three columns left of the edge.
            FrameFill.fill(0, 0, 160, 240, 0.2f, 0.5f, 0.2f, depth);
            FrameFill.fill(160, 0, 160, 240, 0.6f, 0.4f, 0.4f, depth);
        };
        try {
            // The two colours lie 0.46 apart: kept apart at 0.4, evened out at 0.6.
            assertArrayEquals(new int[] {51, 128, 51}, frame(157, 120, 1, 1)[0]);
            NatureConfig.DENOISE_TOLERANCE.set(0.6);
            // A red value above 60 shows the right half's red has blended in once the tolerance
            // exceeds the distance.
            assertTrue(frame(157, 120, 1, 1)[0][0] > 60);
        } finally {
            NatureConfig.DENOISE_NEAR.set(0.3);
            NatureConfig.DENOISE_TOLERANCE.set(0.4);
        }
    }
}
