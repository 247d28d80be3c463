package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J3: the config file edited by hand while the game runs. */
class ConfigReloadTest {

    @Test
    void editedFileIsReloadedDerivedAgainAndRemeshedOnlyWhenMeshesChange() throws Exception {
        Minecraft mc = TestClient.start();
        TestClient.run(2);
        Path file = mc.f_91069_.toPath().resolve("config/vivsnature-client.toml");
        int rebuilds = mc.f_91060_.rebuilds;
        assertFalse(GrassBlocks.isPlant(Blocks.FERN.m_49966_()));

        // Plants stop being blades and fern joins the grass plants: derived again, chunks remeshed.
        edit(file, "grassPlantsAsBlades = true", "grassPlantsAsBlades = false",
                "grassPlants = [", "grassPlants = [\"minecraft:fern\", ");
        assertFalse(NatureConfig.grassPlantsAsBlades());
        assertTrue(GrassBlocks.isPlant(Blocks.FERN.m_49966_()));
        assertEquals(rebuilds + 1, mc.f_91060_.rebuilds);

        // A value no chunk mesh holds is read again without a remesh.
        edit(file, "\tstrength = 0.4", "\tstrength = 1.0");
        assertEquals(1.0, NatureConfig.WIND_STRENGTH.get());
        assertEquals(rebuilds + 1, mc.f_91060_.rebuilds);
    }

    /**
     * Saves the file as many editors do, a new file moved over the old one, then runs the game
     * until the change has been left alone long enough to be read.
     */
    private static void edit(Path file, String... replacements) throws Exception {
        String text = Files.readString(file);
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(text.contains(replacements[i]), replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Path next = file.resolveSibling(file.getFileName() + ".new");
        Files.writeString(next, text);
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Thread.sleep(300);
        TestClient.run(2);
    }
}
