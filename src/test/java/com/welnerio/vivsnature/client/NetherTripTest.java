package com.welnerio.vivsnature.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import com.welnerio.vivsnature.TestClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The nether trip lands in the first open column (air from y 34 to 50) of the nearest ring, else at (8, 8). */
class NetherTripTest {
    private static Minecraft mc;
    private static ServerLevel nether;

    @BeforeAll
    static void start() {
        mc = TestClient.start();
        TestClient.run(3);
        nether = mc.m_91092_().m_129880_(Level.f_46429_);
    }

    /** The trip DebugCapture queues on the nether tour's first tick, run by the server on the next. */
    private static void trip() throws Exception {
        Method go = DebugCapture.class.getDeclaredMethod("goToNether", Minecraft.class, LocalPlayer.class);
        go.setAccessible(true);
        go.invoke(null, mc, mc.f_91074_);
        TestClient.run(3);
        assertEquals(Level.f_46429_, mc.f_91074_.level().m_46472_());
    }

    /** Closes the column of ring cell dx, dz (cells 12 blocks apart around (8, 8)). */
    private static void close(int dx, int dz) {
        nether.m_46597_(new BlockPos(dx * 12 + 8, 45, dz * 12 + 8), Blocks.f_50134_.m_49966_());
    }

    @Test
    void landsInTheFirstOpenColumnOfTheNearestRing() throws Exception {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) close(dx, dz);
        }
        // Of the centre and ring 1, only the ring's last cell is open.
        for (int y = 34; y <= 50; y++) nether.m_46597_(new BlockPos(20, y, 20), Blocks.f_50016_.m_49966_());
        trip();
        assertEquals(20.5, mc.f_91074_.m_20185_(), 1e-9);
        assertEquals(20.5, mc.f_91074_.m_20189_(), 1e-9);
    }

    @Test
    void fallsBackToTheCentreWhenNoColumnIsOpen() throws Exception {
        for (int dz = -6; dz <= 6; dz++) {
            for (int dx = -6; dx <= 6; dx++) close(dx, dz);
        }
        trip();
        assertEquals(8.5, mc.f_91074_.m_20185_(), 1e-9);
        assertEquals(8.5, mc.f_91074_.m_20189_(), 1e-9);
    }
}
