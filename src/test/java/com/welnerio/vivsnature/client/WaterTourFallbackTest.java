package com.welnerio.vivsnature.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.minecraft.client.GameLoop;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

/**
 * The water tour in a flat world made from the title screen: no ocean or river is found, so it shoots
 * nothing and still ends, closing the client.
 */
class WaterTourFallbackTest {
    static {
        System.setProperty("vivsnature.debug.capture", "true");
        System.setProperty("vivsnature.debug.water", "true");
        System.setProperty("vivsnature.debug.create", "Flat test");
    }

    private static final int CAP = 1000;
    private static int ticks;
    private static boolean spectated;

    private static void watch(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ticks++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91072_ != null && mc.f_91072_.m_105295_() == GameType.SPECTATOR) spectated = true;
    }

    @Test
    void tourEndsWithoutShotsWhenNoWaterBiomeIsFound() throws Exception {
        File dir = Files.createTempDirectory("vivsnature-water").toFile();
        Files.writeString(new File(dir, "options.txt").toPath(), "renderDistance:2\n");
        MinecraftForge.EVENT_BUS.addListener(WaterTourFallbackTest::watch);
        GameLoop.run(dir, 320, 240, CAP);
        assertTrue(ticks < CAP, "the tour did not stop the client");
        // The search ran (the trip turns the player into a spectator first) and found nothing to shoot.
        assertTrue(spectated);
        assertFalse(new File(dir, "screenshots").exists());
    }
}
