package com.welnerio.vivsnature.client;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;
import com.welnerio.vivsnature.client.gui.NatureConfigScreen;
import com.welnerio.vivsnature.client.render.BlendBlocks;
import com.welnerio.vivsnature.client.render.BlendRenderer;
import com.welnerio.vivsnature.client.render.ChunkVeil;
import com.welnerio.vivsnature.client.render.Denoise;
import com.welnerio.vivsnature.client.render.EndVoid;
import com.welnerio.vivsnature.client.render.ExplosionFx;
import com.welnerio.vivsnature.client.render.FlowField;
import com.welnerio.vivsnature.client.render.FoliageTagger;
import com.welnerio.vivsnature.client.render.FrameProfiler;
import com.welnerio.vivsnature.client.render.GrassBlocks;
import com.welnerio.vivsnature.client.render.GrassRenderer;
import com.welnerio.vivsnature.client.render.GrassShapes;
import com.welnerio.vivsnature.client.render.LavaLight;
import com.welnerio.vivsnature.client.render.LavaRenderer;
import com.welnerio.vivsnature.client.render.MainTarget;
import com.welnerio.vivsnature.client.render.NetherHaze;
import com.welnerio.vivsnature.client.render.PlantTint;
import com.welnerio.vivsnature.client.render.RendererCompat;
import com.welnerio.vivsnature.client.render.SkyLighting;
import com.welnerio.vivsnature.client.render.TerrainSway;
import com.welnerio.vivsnature.client.render.WaterRenderer;
import com.welnerio.vivsnature.client.render.WindState;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.particle.HugeExplosionParticle;
import net.minecraft.client.particle.HugeExplosionSeedParticle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Client-only event wiring.
 *
 * Two buses are involved: the MOD bus for lifecycle/resource events, and the
 * FORGE bus for per-frame rendering and gameplay hooks.
 */
public final class NatureClientEvents {

    /**
     * Opens the settings screen; a plain vanilla {@link KeyMapping}, so it can
     * be rebound in the controls screen. Defaults to N (GLFW key code 78).
     */
    public static final KeyMapping OPEN_SETTINGS = new KeyMapping(
            "key.vivsnature.settings", 78,
            "key.categories.vivsnature");

    private NatureClientEvents() {}

    // ---------------------------------------------------------------- bus ----

    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) GrassRenderer::reload);
    }

    /**
     * Fires when this mod's config is first loaded. Remembers the current
     * plants-as-blades setting and derives the block and shape lists from the
     * config.
     */
    public static void onConfigLoading(ModConfigEvent.Loading event) {
        // Config events go to every config of this mod, so anything but NatureConfig.SPEC is
        // ignored.
        if (event.getConfig().getSpec() == NatureConfig.SPEC) {
            // Records the baseline that applyStructuralChanges compares against; without it the
            // first reload would compare with false and might remesh for no reason.
            lastPlantsAsBlades = NatureConfig.grassPlantsAsBlades();
            FoliageTagger.refresh();
            GrassShapes.refresh();
            GrassBlocks.refresh();
            BlendBlocks.refresh();
        }
    }

    private static boolean lastPlantsAsBlades;

    /**
     * Fires when this mod's config changes after loading; re-applies
     * everything that depends on it.
     */
    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        // Same spec check as on loading.
        if (event.getConfig().getSpec() == NatureConfig.SPEC) {
            applyStructuralChanges();
        }
    }

    /**
     * Re-derives everything meshing or scanning depends on, and re-meshes the
     * world when the plants-as-blades setting or the sway materials changed.
     */
    public static void applyStructuralChanges() {
        boolean plantsAsBlades = NatureConfig.grassPlantsAsBlades();
        // refresh reports whether the sway materials changed; that result decides whether chunks
        // are remeshed.
        boolean swayChanged = FoliageTagger.refresh();
        GrassShapes.refresh();
        GrassBlocks.refresh();
        BlendBlocks.refresh();
        // Chunk meshes only need rebuilding if something they bake in changed.
        boolean remesh = plantsAsBlades != lastPlantsAsBlades || swayChanged;
        lastPlantsAsBlades = plantsAsBlades;
        // Hops to the render thread.
        Minecraft mc = Minecraft.m_91087_();
        // Config reloads can arrive off the render thread, so the dirty flags and the chunk
        // rebuild are posted to the client thread.
        mc.execute(() -> {
            GrassRenderer.markAllDirty();
            FlowField.markDirty();
            // A chunk rebuild only makes sense with a level loaded; in menus only the dirty flags
            // get set.
            if (remesh && mc.f_91073_ != null) mc.f_91060_.m_109818_();
        });
    }

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_SETTINGS);
    }

    /**
     * Explosions go to ExplosionFx through the particles vanilla makes for them: while it takes
     * the puff (it is on) no particle is made, otherwise vanilla's provider makes its own.
     * f_123813_ is the EXPLOSION puff, f_123812_ the EXPLOSION_EMITTER of a large one.
     */
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ParticleTypes.f_123813_, sprites -> {
            ParticleProvider<SimpleParticleType> vanilla = new HugeExplosionParticle.Provider(sprites);
            return (type, level, x, y, z, xSpeed, ySpeed, zSpeed) -> ExplosionFx.puff(x, y, z, false)
                    ? null : vanilla.m_6966_(type, level, x, y, z, xSpeed, ySpeed, zSpeed);
        });
        ParticleProvider<SimpleParticleType> emitter = new HugeExplosionSeedParticle.Provider();
        event.registerSpecial(ParticleTypes.f_123812_, (type, level, x, y, z, xSpeed, ySpeed, zSpeed) ->
                ExplosionFx.puff(x, y, z, true)
                        ? null : emitter.m_6966_(type, level, x, y, z, xSpeed, ySpeed, zSpeed));
    }

    // -------------------------------------------------------------- forge ----

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();

        // The per-frame order matters: the profiler and water start here, and wind, sway and sky
        // light are updated before any terrain is drawn, so later stages read this frame's values.
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            Minecraft mc = Minecraft.m_91087_();
            FrameProfiler.beginFrame();
            // Runs even without a level.
            WaterRenderer.beginFrame();

            // Wind, sky and veil state need a level and the config values; without them these
            // steps are skipped for the frame.
            if (mc.f_91073_ != null && NatureConfig.isLoaded()) {
                // Once per frame, before any terrain is drawn.
                float pt = event.getPartialTick();
                WindState.update(mc.f_91073_, pt);
                TerrainSway.apply(event.getCamera().m_90583_());
                SkyLighting.update(mc.f_91073_, event.getCamera().m_90583_(), pt, event.getRenderTick());
                // Opens the sky-light patch with true; the AFTER_LEVEL stage closes it with false.
                // Both calls must stay in step.
                SkyLighting.apply(event.getCamera().m_90583_(), true);
                ChunkVeil.prepare(mc.f_91073_, event.getCamera().m_90583_());
            }
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            Minecraft mc = Minecraft.m_91087_();
            PlantTint.render(event.getPoseStack().m_85850_().m_252922_(),
                    event.getProjectionMatrix(), event.getCamera().m_90583_());
            BlendRenderer.render(event.getCamera(), event.getFrustum(),
                    event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix());
            Denoise.render(event.getProjectionMatrix());
            BlendRenderer.renderRims(event.getCamera(), event.getFrustum(),
                    event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix());
            if (mc.f_91073_ != null && NatureConfig.isLoaded()) {
                SkyLighting.renderTerrainPass(mc.f_91073_,
                        event.getPoseStack().m_85850_().m_252922_(),
                        event.getProjectionMatrix(),
                        event.getCamera().m_90583_());
            }
            GrassRenderer.render(event.getCamera(), event.getFrustum(),
                    event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix(), event.getPartialTick());
            LavaRenderer.render(event.getCamera(), event.getFrustum(),
                    event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix(), event.getPartialTick());

        } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            // The level may be null here; this stage does no level check before the call.
            LavaLight.render(Minecraft.m_91087_().f_91073_,
                    event.getPoseStack().m_85850_().m_252922_(),
                    event.getProjectionMatrix(), event.getCamera().m_90583_());
            // Forge has no stage just before the translucent layer, and the fallback below never
            // captures under a shader pack, so the pack's picture is taken here, the last stage
            // before that layer; without a pack the fallback keeps its course.
            if (RendererCompat.shaderPackInUse()) WaterRenderer.beforeTranslucentLayer();
            WaterRenderer.afterBlockEntities();

        } else if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Draw into the main target for these passes, then put back
            // whatever was bound before.
            int restore = MainTarget.bindIfLayered();
            try {
                ChunkVeil.render(event.getPoseStack().m_85850_().m_252922_(),
                        event.getProjectionMatrix(), event.getCamera().m_90583_());

                ExplosionFx.render(event.getPoseStack().m_85850_().m_252922_(),
                        event.getProjectionMatrix(), event.getCamera().m_90583_());
                NetherHaze.render(Minecraft.m_91087_().f_91073_,
                        event.getPoseStack().m_85850_().m_252922_(),
                        event.getProjectionMatrix(), event.getCamera().m_90583_());
                EndVoid.render(Minecraft.m_91087_().f_91073_,
                        event.getPoseStack().m_85850_().m_252922_(),
                        event.getProjectionMatrix(), event.getCamera().m_90583_());
            } finally {
                MainTarget.restore(restore);
            }

        } else if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            WaterRenderer.render(event.getCamera(), event.getFrustum(),
                    event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix(), event.getPartialTick());

        } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // Close the lighting patch opened after the sky.
            SkyLighting.apply(event.getCamera().m_90583_(), false);
            FrameProfiler.endFrame();
        }
    }

    // ------------------------------------------------------- chunk hooks ----

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client levels only, since chunk events also fire for the integrated server's levels.
        // Keys are chunk x and z.
        if (!event.getLevel().m_5776_()) return;
        ChunkPos pos = event.getChunk().m_7697_();
        GrassRenderer.markDirty(pos.f_45578_, pos.f_45579_);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!event.getLevel().m_5776_()) return;
        ChunkPos pos = event.getChunk().m_7697_();
        // Column data goes away with the chunk; a later load marks it dirty again.
        GrassRenderer.removeColumn(pos.f_45578_, pos.f_45579_);
    }

    @SubscribeEvent
    public static void onBlockChanged(BlockEvent.NeighborNotifyEvent event) {
        // Client levels only, as for the chunk events. The column of the block is rebuilt, and its
        // neighbour's too when the block lies on a chunk edge.
        if (!event.getLevel().m_5776_()) return;
        GrassRenderer.markBlockDirty(event.getPos().m_123341_(), event.getPos().m_123343_());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Drop everything when leaving the world.
        if (event.getLevel().m_5776_()) GrassRenderer.clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Also cleared on logout, which covers disconnects as well as unloads.
        GrassRenderer.clear();
    }

    // ------------------------------------------------------ debug screen ----

    @SubscribeEvent
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        // Adds lines only while the debug overlay is open.
        if (!Minecraft.m_91087_().f_91066_.f_92063_) return;
        if (GrassRenderer.isActive()) event.getLeft().add(GrassRenderer.debugLine());
        // Frame budget line, shown only once there is something to report.
        if (!FrameProfiler.summary().isEmpty()) {
            event.getLeft().add("[Viv's Nature] " + FrameProfiler.summary());
        }
        // Terrain renderer in use and which features are active.
        event.getLeft().add("[Viv's Nature] terrain by " + RendererCompat.terrainRendererName()
                + ", foliage sway " + (TerrainSway.isAvailable() && RendererCompat.vanillaTerrain() ? "on" : "off")
                + ", water " + (WaterRenderer.isActive() ? "on" : "off")
                + ", sky light " + (SkyLighting.terrainPassRan() ? "on" : "off")
                + (RendererCompat.shaderPackInUse()
                ? " (shader pack in use: grass is drawn by the pack's programs, water reads the pack's picture; clouds and sky light are left to it)"
                : ""));
    }

    // ---------------------------------------------- options screen button ----

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof OptionsScreen screen)) return;

        // Button is 100 wide by 20 high, placed 6 pixels from the top-right corner: x = screen
        // width - 106.
        int width = 100;
        Button button = Button.m_253074_(
                Component.m_237115_("vivsnature.options.button"),
                b -> NatureConfigScreen.open())
                .m_252987_(screen.f_96543_ - 6 - width, 6, width, 20)
                .m_253136_();
        event.addListener(button);
    }

    // -------------------------------------------------------------- keys ----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drains every queued press so presses are not carried over; the screen opens only when no
        // other screen is open.
        while (OPEN_SETTINGS.m_90859_()) {
            if (mc.f_91080_ == null) NatureConfigScreen.open();
        }
        // Dev-only capture hook.
        if (DebugCapture.ENABLED) DebugCapture.tick(mc);
    }

    static void log(String message, Object... args) {
        VivsNature.LOGGER.info(message, args);
    }
}
