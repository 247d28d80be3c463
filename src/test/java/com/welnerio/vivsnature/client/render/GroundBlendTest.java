package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J11: ground blending and layer rims, through the frames the host draws. */
class GroundBlendTest {
    /** Eye over the lava pool's stone ring: stone at x -9 meets grass at x -8 (z 1 to 3). */
    private static final double[] BORDER = {-8.0, 72.0, 2.5};
    private static Minecraft mc;
    private static int[] grass;

    @BeforeAll
    static void start() {
        mc = FrameFill.start();
        FrameFill.quiet();
        FrameFill.lookDown(mc, BORDER[0], BORDER[1], BORDER[2]);
        TestClient.run(120);
        int tint = mc.m_91298_().m_92577_(Blocks.f_50440_.m_49966_(), mc.f_91073_, new BlockPos(-8, 64, 3), 0);
        // What the grass top looks like: the stand-in's flat texture colour times the biome tint.
        grass = new int[] {0x7c * (tint >> 16 & 255) / 255, 0xb3 * (tint >> 8 & 255) / 255, 0x42 * (tint & 255) / 255};
    }

    /** Paints stone left of the screen's middle (west, toward the pool) and grass right of it. */
    private static int[][] borderFrame() {
        FrameFill.lookDown(mc, BORDER[0], BORDER[1], BORDER[2]);
        FrameFill.painter = e -> {
            FrameFill.fill(0, 0, 160, 240, 0x7d / 255f, 0x7d / 255f, 0x7d / 255f, Float.NaN);
            FrameFill.fill(160, 0, 160, 240, grass[0] / 255f, grass[1] / 255f, grass[2] / 255f, Float.NaN);
        };
        int[][][] got = new int[1][][];
        FrameFill.reader = e -> got[0] = FrameFill.read(136, 84, 48, 72);
        TestClient.run(3);
        FrameFill.reader = null;
        return got[0];
    }

    private static int count(int[][] pixels, int from, int to, int[] like) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 48;
            if (x >= from && x < to && Math.abs(pixels[i][0] - like[0]) <= 6
                    && Math.abs(pixels[i][1] - like[1]) <= 6 && Math.abs(pixels[i][2] - like[2]) <= 6) n++;
        }
        return n;
    }

    @Test
    void aBorderOfTwoGroundsMixesBothWays() {
        int[][] pixels = borderFrame();
        int faces = BlendRenderer.facesDrawn();
        assertTrue(faces > 0);
        assertTrue(GrassRenderer.debugLine().contains("blended faces " + faces));
        int[] stone = {0x7d, 0x7d, 0x7d}; // the stand-in's flat stone texture
        // Patches of grass on the stone side and of stone on the grass side, each side still mostly itself.
        int grassOnStone = count(pixels, 0, 24, grass);
        int stoneOnGrass = count(pixels, 24, 48, stone);
        assertTrue(grassOnStone > 10 && grassOnStone < 24 * 72 / 2, "grass on stone " + grassOnStone);
        assertTrue(stoneOnGrass > 10 && stoneOnGrass < 24 * 72 / 2, "stone on grass " + stoneOnGrass);
    }

    @Test
    void snowLayerSpillsARimOntoBareGroundUnlessTheWidthIsZero() {
        // Snowy plains end at x -20; the rim lies on the plains ground at x -19, right of the middle.
        FrameFill.lookDown(mc, -19.5, 70.0, 0.5);
        FrameFill.painter = e -> FrameFill.fill(0, 0, 320, 240, 0.5f, 0.5f, 0.5f, Float.NaN);
        int[] white = new int[2];
        FrameFill.reader = e -> {
            int[][] row = FrameFill.read(0, 120, 320, 1);
            for (int x = 0; x < 320; x++) {
                if (row[x][0] > 200 && row[x][2] > 200) white[x < 168 || x > 200 ? 1 : 0]++;
            }
        };
        TestClient.run(60);
        assertTrue(white[0] > 0, "rim pixels " + white[0]);
        assertEquals(0, white[1], "snow pixels off the rim");
        NatureConfig.SPILL_WIDTH.set(0.0);
        white[0] = 0;
        TestClient.run(2);
        NatureConfig.SPILL_WIDTH.set(4.0);
        FrameFill.reader = null;
        assertEquals(0, white[0]);
    }

    @Test
    void blendListsTakeIdsAndTagsAndSkipBadEntries() {
        try {
            NatureConfig.BLEND_BLOCKS.set(List.of("#minecraft:dirt", "minecraft:stone", "not an id", "#minecraft:nylium"));
            assertTrue(BlendBlocks.refresh());
            assertTrue(BlendBlocks.isNatural(Blocks.f_50440_.m_49966_()));
            assertTrue(BlendBlocks.isNatural(Blocks.STONE.m_49966_()));
            assertFalse(BlendBlocks.isNatural(Blocks.SAND.m_49966_()));
            assertTrue(BlendBlocks.isLayer(Blocks.SNOW.m_49966_()));
            assertFalse(BlendBlocks.refresh());
        } finally {
            NatureConfig.BLEND_BLOCKS.set(NatureConfig.BLEND_BLOCKS.getDefault());
            BlendBlocks.refresh();
        }
    }

    @Test
    void blendingEndsAtTheBlendDistance() {
        NatureConfig.BLEND_DISTANCE.set(16.0);
        try {
            FrameFill.lookDown(mc, BORDER[0], BORDER[1] + 30, BORDER[2]);
            TestClient.run(3);
            assertEquals(0, BlendRenderer.facesDrawn());
            FrameFill.lookDown(mc, BORDER[0], BORDER[1], BORDER[2]);
            TestClient.run(3);
            assertTrue(BlendRenderer.facesDrawn() > 0);
        } finally {
            NatureConfig.BLEND_DISTANCE.set(136.0);
        }
    }
}
