/*
 * Boots the mod on the client dist and checks each client registration in one pass: configs are
 * written into a temporary directory and the toml is read back, then the config screen extension,
 * key mappings, reload listeners and packs are collected by posting registration events into plain
 * lists. Last, a fake grass model is baked through ModelEvent.ModifyBakingResult to show
 * HiddenGrassModels is listening. loadMods must run before loadConfigs, and the model check only
 * passes if grassPlantsAsBlades is on after loading, since HiddenGrassModels returns early
 * otherwise.
 */
package com.welnerio.vivsnature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.client.gui.NatureConfigScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: the mod constructed on the client dist, as the host's loader joins it (a JVM of its own). */
class ModLoadingTest {

    @Test
    void clientDistRegistersConfigScreenKeysListenersPacksAndModelHook(@TempDir Path config) throws Exception {
        ModLoader.loadMods(Dist.CLIENT);
        ModLoader.loadConfigs(config);
        String toml = Files.readString(config.resolve("vivsnature-client.toml"));
        // The whole toml is the failure message, so a wrong default shows the file as written.
        assertTrue(toml.contains("[general]") && toml.contains("enabled = true"), toml);
        // The model check below needs this, since an unloaded config reads as plants-as-blades
        // off.
        assertTrue(NatureConfig.isLoaded());

        ConfigScreenHandler.ConfigScreenFactory factory = ModLoader
                .getExtension(VivsNature.MODID, ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        // The factory is applied with null arguments; only the type of screen it builds is
        // checked.
        assertInstanceOf(NatureConfigScreen.class, factory.screenFunction().apply(null, null));

        List<KeyMapping> keys = new ArrayList<>();
        ModLoader.postModEvent(new RegisterKeyMappingsEvent(keys));
        // Exactly one mapping, so a second registration or none at all fails here.
        assertEquals(1, keys.size());
        assertEquals("key.vivsnature.settings", keys.get(0).getName());
        assertEquals(78, keys.get(0).getKey());

        List<ResourceManagerReloadListener> listeners = new ArrayList<>();
        ModLoader.postModEvent(new RegisterClientReloadListenersEvent(listeners));
        assertEquals(1, listeners.size());

        List<Pack> clientPacks = ModLoader.findPacks(PackType.CLIENT_RESOURCES);
        // Pack ids are compared as a list, which also fails on extra or missing packs.
        assertEquals(List.of("vivsnature:terrain_sway"), clientPacks.stream().map(Pack::getId).toList());
        assertEquals(Pack.Position.TOP, clientPacks.get(0).getDefaultPosition());
        assertTrue(ModLoader.findPacks(PackType.SERVER_DATA).isEmpty());

        // The model-baking listener is on the bus: with plants as blades (the default) the grass
        // plant's block model is swapped for an empty one.
        Map<net.minecraft.resources.ResourceLocation, BakedModel> models = new HashMap<>();
        // The model returns one quad, so an empty result later can only come from the model being
        // swapped.
        BakedModel grass = new BakedModel() {
            @Override
            public List<BakedQuad> m_213637_(BlockState state, Direction face, RandomSource random) {
                return List.of(new BakedQuad(new int[32], -1, null));
            }

            @Override
            public TextureAtlasSprite m_6160_() {
                return null;
            }
        };
        // With an empty variant the key's text is "minecraft:grass#": it has a '#' and does not
        // end in "#inventory", so only the plant-id lookup decides whether it is hidden.
        models.put(new net.minecraft.client.resources.model.ModelResourceLocation(
                new net.minecraft.resources.ResourceLocation("minecraft", "grass"), ""), grass);
        ModLoader.postModEvent(new ModelEvent.ModifyBakingResult(models));
        // The map holds one entry, so the first value is the model left after baking; the
        // replacement's getQuads returns an empty list.
        assertTrue(models.values().iterator().next().getQuads(null, null, null, ModelData.EMPTY, null).isEmpty());
    }
}
