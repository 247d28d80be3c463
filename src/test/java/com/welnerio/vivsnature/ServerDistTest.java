/*
 * Boots the mod on the dedicated server dist and checks it leaves nothing client-side behind: no
 * config file in the temporary directory, no config screen extension, no key mappings and no
 * client resource packs.
 */
package com.welnerio.vivsnature;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.packs.PackType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1 on the other side: constructed on the dedicated server, the mod registers nothing. */
class ServerDistTest {

    @Test
    void dedicatedServerDistRegistersNothing(@TempDir Path config) throws Exception {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        ModLoader.loadConfigs(config);
        // Files.list holds the directory open, so the stream is closed by try-with-resources.
        try (var files = Files.list(config)) {
            assertTrue(files.findAny().isEmpty(), "no config file");
        }
        assertTrue(ModLoader.getExtension(VivsNature.MODID, ConfigScreenHandler.ConfigScreenFactory.class).isEmpty());
        List<KeyMapping> keys = new ArrayList<>();
        // Posting the event runs any listener the mod added, so an empty list shows none
        // registered a key.
        ModLoader.postModEvent(new RegisterKeyMappingsEvent(keys));
        assertTrue(keys.isEmpty());
        assertTrue(ModLoader.findPacks(PackType.CLIENT_RESOURCES).isEmpty());
    }
}
