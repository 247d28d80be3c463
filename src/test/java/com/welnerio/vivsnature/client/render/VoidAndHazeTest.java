/*
 * Draws pairs of frames back to back with GameLoop.frame at partial tick 0, with no tick between
 * them. One frame of each pair has an effect's option at its usual value and the other at zero, so
 * only that option differs, and the tests compare the centre pixels. The Nether haze, the End void
 * and the End dimension list are each checked this way. restore runs after each test, because the
 * client and NatureConfig are static and shared.
 */
package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.GameLoop;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J18, J19: the Nether's haze and the End's void, each compared with the same frame (no tick
 * between, so nothing else moves) drawn with the effect turned down to nothing.
 */
class VoidAndHazeTest {

    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = TestClient.start();
        // the haze is marched as far as the render distance reaches: 128 blocks
        mc.f_91066_.renderDistance().m_231514_(8);
    }

    @AfterEach
    void restore() {
        // These are the values the tests rely on at the start, so a failed assertion cannot leave
        // an effect turned off for the next test.
        NatureConfig.HAZE_STRENGTH.set(0.4);
        NatureConfig.END_VOID_GLOW.set(1.0);
        NatureConfig.END_STARS.set(1.0);
        NatureConfig.END_MOTES.set(1.0);
        NatureConfig.END_DIMENSIONS.set(List.of("minecraft:the_end"));
    }

    private static int[] frame() {
        GameLoop.frame(mc, 0f);
        return TestClient.pixel(160, 120);
    }

    private static int[] voidOff() {
        // Turns off all three End effects so that the frame shows the plain void.
        NatureConfig.END_VOID_GLOW.set(0.0);
        NatureConfig.END_STARS.set(0.0);
        NatureConfig.END_MOTES.set(0.0);
        return frame();
    }

    private static boolean same(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            // Only RGB is compared, each channel within 2. For example, (10,20,30) against
            // (12,18,33) fails on blue.
            if (Math.abs(a[i] - b[i]) > 2) return false;
        }
        return true;
    }

    @Test
    void hazeInTheNetherNoneInTheOverworld() {
        TestClient.place(Level.f_46429_, 8.5, 40, 8.5, 0f, -15f);
        int[] hazy = frame();
        NatureConfig.HAZE_STRENGTH.set(0.0);
        int[] clear = frame();
        // Haze must raise the red channel by more than 8.
        assertTrue(hazy[0] > clear[0] + 8, "Nether: " + Arrays.toString(clear) + " -> " + Arrays.toString(hazy));

        TestClient.place(Level.OVERWORLD, 0.5, 65, 0.5, 0f, 10f);
        // Haze is still 0 here from the Nether check, so this frame comes first and then haze is
        // set back to 0.4.
        clear = frame();
        NatureConfig.HAZE_STRENGTH.set(0.4);
        hazy = frame();
        assertTrue(same(clear, hazy), "overworld: " + Arrays.toString(clear) + " -> " + Arrays.toString(hazy));
    }

    @Test
    void endVoidGlowsViolet() {
        TestClient.place(Level.f_46430_, 44.5, 66, 0.5, -90f, 40f);
        int[] glow = frame();
        int[] plain = voidOff();
        // The gap between blue and green must widen by more than 5. If plain is (20,20,30), a gap
        // of 10, the glow frame needs a gap above 15.
        assertTrue(glow[2] - glow[1] > plain[2] - plain[1] + 5,
                "End: " + Arrays.toString(plain) + " -> " + Arrays.toString(glow));
    }

    @Test
    void voidFollowsEndDimensions() {
        TestClient.place(Level.f_46430_, 44.5, 66, 0.5, -90f, 40f);
        // With an empty list the End is not listed, so its frame must match the one with all void
        // effects off.
        NatureConfig.END_DIMENSIONS.set(List.of());
        int[] unlisted = frame();
        int[] plain = voidOff();
        assertTrue(same(unlisted, plain), Arrays.toString(plain) + " vs " + Arrays.toString(unlisted));
    }
}
