package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J12: the green of flowers takes the biome's grass green. */
class PlantTintTest {
    private static final float[] STEM = {0.25f, 0.55f, 0.15f};
    private static final float[] PETAL = {0.8f, 0.2f, 0.15f};
    private static Minecraft mc;
    private static BlockPos flower;

    @BeforeAll
    static void start() {
        mc = FrameFill.start();
        FrameFill.quiet();
        NatureConfig.DENOISE_ENABLED.set(false);
        TestClient.run(60);
        // A flower on the plains, south of the forest, with no tree over it and no other listed
        // plant two blocks east of it.
        for (int i = 0; i < 1024 && flower == null; i++) {
            BlockPos at = new BlockPos(i % 32, 65, i / 32 - 24);
            if (BlendBlocks.isTinted(mc.f_91073_.m_8055_(at))
                    && !BlendBlocks.isTinted(mc.f_91073_.m_8055_(at.m_7918_(2, 0, 0)))) flower = at;
        }
        assertNotNull(flower);
    }

    /**
     * Paints stem green over the screen at the depth of the middle of the flower's cell, seen from
     * this far above, with a red petal in the middle; returns the petal, a pixel of stem a quarter
     * block off the middle and one two blocks east, each after the passes.
     */
    private static int[][] paintAndRead(float above) {
        FrameFill.lookDown(mc, flower.m_123341_() + 0.5, 65.5 + above, flower.m_123343_() + 0.5);
        FrameFill.painter = e -> {
            float depth = FrameFill.depthAt(e.getProjectionMatrix(), above);
            FrameFill.fill(0, 0, 320, 240, STEM[0], STEM[1], STEM[2], depth);
            FrameFill.fill(158, 118, 4, 4, PETAL[0], PETAL[1], PETAL[2], depth);
        };
        int[][] got = new int[3][];
        // At 320x240 and a 70 degree field of view a block is some 171 / distance pixels across.
        int quarter = Math.max(3, Math.round(43 / above));
        FrameFill.reader = e -> {
            got[0] = FrameFill.read(160, 120, 1, 1)[0];
            got[1] = FrameFill.read(160 + quarter, 120, 1, 1)[0];
            got[2] = FrameFill.read(160 + quarter * 8, 120, 1, 1)[0];
        };
        TestClient.run(40);
        FrameFill.reader = null;
        return got;
    }

    private static int[] rgb(float[] c) {
        return new int[] {Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255)};
    }

    @Test
    void aFlowersGreenTakesTheBiomeGreen() {
        int[][] got = paintAndRead(4.5f);
        int grass = BiomeColors.m_108793_(mc.f_91073_, flower);
        double luma = 0.299 * STEM[0] + 0.587 * STEM[1] + 0.114 * STEM[2];
        double grassLuma = (0.299 * (grass >> 16 & 255) + 0.587 * (grass >> 8 & 255) + 0.114 * (grass & 255)) / 255;
        double scale = luma / grassLuma * NatureConfig.PLANT_TINT_BRIGHTNESS.get();
        int[] want = {(int) Math.round((grass >> 16 & 255) * scale), (int) Math.round((grass >> 8 & 255) * scale),
                (int) Math.round((grass & 255) * scale)};
        for (int c = 0; c < 3; c++) assertEquals(want[c], got[1][c], 2, "stem channel " + c);
        assertArrayEquals(rgb(PETAL), got[0], "the petal keeps its red");
        assertArrayEquals(rgb(STEM), got[2], "no plant two blocks east");
    }

    @Test
    void strengthZeroAndDistanceLeaveThePlantAlone() {
        NatureConfig.PLANT_TINT.set(0.0);
        try {
            assertArrayEquals(rgb(STEM), paintAndRead(4.5f)[1]);
        } finally {
            NatureConfig.PLANT_TINT.set(1.0);
        }
        // Seen from 20 blocks it is tinted, unless the distance is 16 (the least allowed).
        assertNotEquals(rgb(STEM)[0], paintAndRead(20f)[1][0]);
        NatureConfig.PLANT_TINT_DISTANCE.set(16.0);
        try {
            assertArrayEquals(rgb(STEM), paintAndRead(20f)[1]);
        } finally {
            NatureConfig.PLANT_TINT_DISTANCE.set(128.0);
        }
    }
}
