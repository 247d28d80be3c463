package com.welnerio.vivsnature;

import com.welnerio.vivsnature.client.NatureClientEvents;
import com.welnerio.vivsnature.client.gui.NatureConfigScreen;
import com.welnerio.vivsnature.client.model.HiddenGrassModels;
import com.welnerio.vivsnature.client.render.NatureSkyEffects;
import com.welnerio.vivsnature.client.render.RendererCompat;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.resource.PathPackResources;

/**
 * Client-side setup: configs, the config screen, event listeners and the
 * bundled resource pack.
 *
 * Kept separate from {@link VivsNature} so that other sides never load these
 * classes.
 */
final class VivsNatureClient {

    private VivsNatureClient() {}

    static void init() {
        ModLoadingContext ctx = ModLoadingContext.get();

        // All settings are client settings.
        ctx.registerConfig(ModConfig.Type.CLIENT, NatureConfig.SPEC);

        // Config button in the mod list.
        ctx.registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (mc, parent) -> NatureConfigScreen.create(parent)));

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Resource reloads rebuild grass state through GrassRenderer.reload.
        modBus.addListener(NatureClientEvents::onRegisterReloadListeners);
        modBus.addListener(NatureClientEvents::onConfigLoading);
        modBus.addListener(NatureClientEvents::onConfigReloading);
        modBus.addListener(HiddenGrassModels::onModifyBakingResult);
        modBus.addListener(VivsNatureClient::onAddPackFinders);
        modBus.addListener(NatureClientEvents::onRegisterKeyMappings);
        modBus.addListener(NatureClientEvents::onRegisterParticleProviders);
        // The overworld's clouds and weather are drawn through its dimension effects.
        modBus.addListener(NatureSkyEffects::onRegisterDimensionEffects);
        // Registers the class, so only its static @SubscribeEvent methods go on the FORGE bus; the
        // lifecycle handlers above are added to the MOD bus one by one.
        MinecraftForge.EVENT_BUS.register(NatureClientEvents.class);
    }

    /**
     * Adds the bundled foliage sway resource pack as a required pack at the
     * top of the list, but only when the vanilla terrain renderer is in use.
     */
    private static void onAddPackFinders(AddPackFindersEvent event) {
        // Runs for both pack types; only client resources get the pack, and only under the vanilla
        // terrain renderer, since another renderer would not use its sway assets.
        if (event.getPackType() != PackType.CLIENT_RESOURCES
                || !RendererCompat.vanillaTerrain()) return;

        // Points at the pack folder inside this mod's own jar, so the pack ships with the mod and
        // needs no separate install.
        Path path = ModList.get().getModFileById(VivsNature.MODID).getFile()
                .findResource("resourcepacks/terrain_sway");
        event.addRepositorySource(packs -> {
            // Marked required and placed at the top, so players cannot turn it off and its files
            // override lower packs.
            Pack pack = Pack.m_245429_(
                    "vivsnature:terrain_sway",
                    Component.m_237113_("Viv's Nature: foliage sway"),
                    true,
                    id -> new PathPackResources(id, true, path),
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP,
                    PackSource.f_10528_);
            // Pack creation may return null, for instance when the pack's metadata cannot be read;
            // in that case nothing is offered rather than a broken entry.
            if (pack != null) {
                packs.accept(pack);
            }
        });
    }
}
