package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.StandInGenerator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;

/** J8 in the stand-in world: the pond (around 8, 63, 14), the stream running west down the steps into it, and wild rivers meeting the ocean. */
class WaterTest {

    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = FrameFill.start();
        FrameFill.quiet();
    }

    @Test
    void pondIsDrawnAsWaterAndGoesWhenWaterIsOff() {
        mc.f_91074_.m_150110_().f_35935_ = true;
        mc.f_91074_.moveTo(8, 69.6 - mc.f_91074_.m_20192_(), 9, 0f, 49f);
        TestClient.run(40);
        assertTrue(GrassRenderer.debugLine().matches(".*water faces [1-9].*"), GrassRenderer.debugLine());
        int[] sky = TestClient.pixel(160, 236);
        int[] pond = TestClient.pixel(160, 120);
        assertTrue(pond[2] > pond[0] + 40 && sky[1] - pond[1] > 40, "pond " + pond[0] + "," + pond[1] + "," + pond[2]);
        try {
            NatureConfig.WATER_ENABLED.set(false);
            TestClient.run(2);
            assertTrue(GrassRenderer.debugLine().contains("water faces 0,"), GrassRenderer.debugLine());
            assertEquals(sky[1], TestClient.pixel(160, 120)[1], 2, "the plain stand-in look: sky where nothing is drawn");
        } finally {
            NatureConfig.WATER_ENABLED.set(true);
        }
    }

    @Test
    void flowRunsDownTheStreamAndAlongLevelRiversToTheOcean() {
        TestClient.place(Level.OVERWORLD, 20, 80, 14, 0f, 90f);
        // The stream at z 14 drops towards -x, step by step, into the pond.
        assertTrue(awaitFlow(22, 14, -1, 0, 0.5) >= 0.5, "stream flow");

        // A level river (at sea level) a few blocks from the ocean, on the open side of the wild world.
        StandInGenerator world = mc.f_91073_.generator();
        int[] spot = null;
        for (int x = -300; x < 300 && spot == null; x += 2) {
            for (int z = -300; z < 300 && spot == null; z += 2) {
                boolean mouth = world.biome(x, z) == Biomes.RIVER && world.biome(x + 5, z) == Biomes.OCEAN;
                for (int k = 0; mouth && k <= 5; k++) mouth = world.surface(x + k, z) == 62;
                if (mouth) spot = new int[] {x, z};
            }
        }
        assertNotNull(spot);
        TestClient.place(Level.OVERWORLD, spot[0], 90, spot[1], 0f, 90f);
        assertTrue(awaitFlow(spot[0], spot[1], 1, 0, 0.2) >= 0.2, "river flow towards the ocean");
    }

    @Test
    void waterTintBlendsAcrossTheBeachIntoTheOcean() {
        TestClient.place(Level.OVERWORLD, 100, 80, 8, 0f, 90f);
        LevelChunk chunk = mc.f_91073_.m_7726_().m_7587_(6, 0, ChunkStatus.f_62326_, false);
        GrassColumnBuilder builder = new GrassColumnBuilder();
        int ocean = 0x3A62CC;
        int plains = 0x3F74E0;
        // Five blocks, sampled every other block: at x 98, the first water off the beach, two of
        // the six samples fall on the plains beach.
        NatureConfig.WATER_TINT_BLEND.set(5);
        builder.build(mc.f_91073_, chunk);
        int edge = tint(builder, 2);
        assertEquals(ocean, tint(builder, 15));
        assertTrue((edge >> 8 & 255) > (ocean >> 8 & 255) && (edge >> 8 & 255) < (plains >> 8 & 255), Integer.toHexString(edge));
        // No blending, and the game's Biome Blend at 0: each block shows its own biome's colour.
        NatureConfig.WATER_TINT_BLEND.set(0);
        mc.f_91066_.m_232121_().m_231514_(0);
        builder.build(mc.f_91073_, chunk);
        assertEquals(ocean, tint(builder, 2));
        NatureConfig.WATER_TINT_BLEND.set(5);
        mc.f_91066_.m_232121_().m_231514_(2);
    }

    /** Tint of the top water face at local x (z 0) of the built chunk. */
    private static int tint(GrassColumnBuilder builder, int x) {
        int[] faces = builder.waterFaces().data();
        for (int i = 0; i < builder.waterFaces().size(); i += 3) {
            if (faces[i] >>> 28 == 0 && (faces[i] & 255) == x) return faces[i + 1] & 0xFFFFFF;
        }
        throw new AssertionError("no water face at x " + x);
    }

    /** The flow field's current at a block along a direction, once it reaches `enough` or 15 s passed. */
    private static double awaitFlow(int x, int z, int dx, int dz, double enough) {
        double along = 0;
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end && along < enough; ) {
            TestClient.run(2);
            ByteBuffer field = BufferUtils.createByteBuffer(FlowField.SIZE * FlowField.SIZE * 4);
            int bound = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, FlowField.textureId());
            GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, field);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, bound);
            int at = ((z & FlowField.MASK) * FlowField.SIZE + (x & FlowField.MASK)) * 4;
            along = ((field.get(at) & 255) - 128) / 127.0 * dx + ((field.get(at + 1) & 255) - 128) / 127.0 * dz;
        }
        return along;
    }
}
