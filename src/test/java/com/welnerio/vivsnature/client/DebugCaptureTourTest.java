package com.welnerio.vivsnature.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.GameLoop;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J24: the edit tour (with blocks laid, a double plant among them) run as the start command runs the
 * game. DebugCapture reads its properties once, so they are set before it loads.
 */
class DebugCaptureTourTest {
    static {
        System.setProperty("vivsnature.debug.capture", "true");
        System.setProperty("vivsnature.debug.edit", "true");
        System.setProperty("vivsnature.debug.place", "minecraft:sand,minecraft:tall_grass,minecraft:poppy");
    }

    /** Ticks after which the game loop stops on its own; the tour needs about 250. */
    private static final int CAP = 1500;

    private static final Map<BlockPos, BlockState> BEFORE = new HashMap<>();
    private static File dir;
    private static int ticks;
    private static int mostChanged;
    private static int changedAtEnd;

    @BeforeAll
    static void runTour() throws Exception {
        dir = Files.createTempDirectory("vivsnature-tour").toFile();
        Files.writeString(new File(dir, "options.txt").toPath(), "renderDistance:2\n");
        MinecraftForge.EVENT_BUS.addListener(DebugCaptureTourTest::compare);
        GameLoop.run(dir, 320, 240, CAP);
    }

    /** Each tick: how many blocks around the spawn (where the patch goes) differ from the first tick's. */
    private static void compare(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ticks++;
        Level level = Minecraft.m_91087_().m_91092_().m_129783_();
        int changed = 0;
        for (int x = -8; x <= 8; x++) {
            for (int z = -4; z <= 12; z++) {
                for (int y = 50; y <= 90; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState first = BEFORE.computeIfAbsent(pos, level::m_8055_);
                    if (level.m_8055_(pos) != first) changed++;
                }
            }
        }
        mostChanged = Math.max(mostChanged, changed);
        changedAtEnd = changed;
    }

    @Test
    void tourShootsAndStopsTheClient() {
        assertTrue(ticks < CAP, "the tour did not stop the client");
        for (String shot : new String[] {"edit_0_before", "edit_1_placed", "edit_2_restored"}) {
            File png = new File(dir, "screenshots/vivsnature_" + shot + ".png");
            assertTrue(png.length() > 0, png + " missing");
        }
    }

    @Test
    void editTourPutsEveryBlockBack() {
        // 4 x 4 columns of three blocks cleared, sand laid and plants set on half of them.
        assertTrue(mostChanged >= 16, "the patch was not edited: " + mostChanged);
        assertEquals(0, changedAtEnd, "blocks left changed after the tour");
    }
}
