package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.pipeline.ShaderPack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the client's start-up and game loop: does Forge's part and no more. Opens the window,
 * loads the mods, posts the mod-bus events in Forge's order, then runs ticks (20 a second) and
 * frames until the window closes or {@link Minecraft#m_91395_()} is called.
 */
public final class GameLoop {

    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    /** The level stages in the order vanilla's level renderer reaches them. */
    static final RenderLevelStageEvent.Stage[] STAGES = {
            RenderLevelStageEvent.Stage.AFTER_SKY,
            RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_ENTITIES,
            RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
            RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_PARTICLES,
            RenderLevelStageEvent.Stage.AFTER_WEATHER,
            RenderLevelStageEvent.Stage.AFTER_LEVEL,
    };

    /** What the mods registered: kept for the controls and the reloads. */
    static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final List<ResourceManagerReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    private static final List<Pack> PACKS = new ArrayList<>();
    private static ResourceManager resources;
    /** Sky effects the mods registered, by effects id; the stand-in's dimensions use their own id as it. */
    private static final Map<ResourceLocation, DimensionSpecialEffects> DIMENSION_EFFECTS = new HashMap<>();
    private static int renderTick;

    private GameLoop() {}

    /** Starts the client and runs it; returns when it stops. maxTicks < 0 runs until closed. */
    public static void run(File gameDir, int width, int height, long maxTicks) {
        Minecraft mc = start(gameDir, width, height);
        try {
            loop(mc, maxTicks);
        } finally {
            stop(mc);
        }
    }

    /** Opens the window, loads the mods and the world; the client is ready to tick and draw. */
    public static Minecraft start(File gameDir, int width, int height) {
        Window window = new Window(width, height, "Minecraft 1.20.1 (stand-in)");
        Minecraft mc = new Minecraft(gameDir, window);
        ModLoader.loadMods(Dist.CLIENT);
        ModLoader.loadConfigs(new File(gameDir, "config").toPath());
        ModLoader.postModEvent(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        ModLoader.postModEvent(new RegisterClientReloadListenersEvent(RELOAD_LISTENERS));
        PACKS.add(Placeholders.pack());
        PACKS.addAll(ModLoader.modPacks());
        PACKS.addAll(ModLoader.findPacks(PackType.CLIENT_RESOURCES));
        ModLoader.findPacks(PackType.SERVER_DATA);
        mc.mainTarget = RenderTarget.main(window.m_85441_(), window.m_85442_());
        reloadResources(mc);
        ModLoader.postModEvent(new RegisterParticleProvidersEvent(mc.particleEngine));
        ModLoader.postModEvent(new RegisterDimensionSpecialEffectsEvent(DIMENSION_EFFECTS));
        Input.install(mc);
        WorldHost.openWorld(mc);
        return mc;
    }

    /** The first resource reload and F3+T: shaders, atlas, models, languages, then the mods' listeners. */
    public static void reloadResources(Minecraft mc) {
        resources = ResourceManager.of(PACKS);
        LOGGER.info("Reloading resources: {}", resources.packNames());
        mc.textureManager.reload(resources);
        mc.modelManager.reload(resources, mc.textureManager);
        mc.f_91063_.reloadShaders(resources);
        try {
            I18n.reload(resources, ModLoader.namespaces());
        } catch (IOException e) {
            LOGGER.error("Language files could not be read", e);
        }
        for (ResourceManagerReloadListener listener : RELOAD_LISTENERS) {
            listener.onResourceManagerReload(resources);
        }
    }

    /** Hands a client level the sky effects registered for its dimension, if a mod registered some. */
    static void giveEffects(ClientLevel level) {
        DimensionSpecialEffects effects = DIMENSION_EFFECTS.get(level.m_46472_().m_135782_());
        if (effects != null) level.setEffects(effects);
    }

    public static ResourceManager resources() {
        return resources;
    }

    static void loop(Minecraft mc, long maxTicks) {
        long ticks = 0;
        long last = System.nanoTime();
        double pending = 0;
        long second = last;
        int frames = 0;
        while (mc.running && !mc.window.shouldClose() && (maxTicks < 0 || ticks < maxTicks)) {
            long now = System.nanoTime();
            pending += (now - last) / 50_000_000.0;
            last = now;
            // Catch up at most a few ticks after a stall, as vanilla does.
            for (int i = 0; pending >= 1 && i < 10; i++, pending--) {
                tick(mc);
                ticks++;
            }
            pending = Math.min(pending, 1);
            frame(mc, (float) pending);
            frames++;
            if (now - second >= 1_000_000_000L) {
                mc.fps = frames;
                frames = 0;
                second = now;
                if (mc.f_91066_.f_92063_) logDebugText();
            }
        }
    }

    static void stop(Minecraft mc) {
        WorldHost.closeWorld(mc);
        ModLoader.shutdown();
        mc.window.close();
    }

    /** One client tick: 20 a second. */
    public static void tick(Minecraft mc) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mc.runTasks();
        ModLoader.runPendingConfigReloads();
        if (mc.f_91080_ == null) Input.movePlayer(mc);
        WorldHost.tick(mc);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One frame: the sky colour, the level stages, the screen, then the main target to the window. */
    public static void frame(Minecraft mc, float partialTick) {
        mc.window.pollEvents();
        RenderTarget main = mc.mainTarget;
        if (main.f_83915_ != mc.window.m_85441_() || main.f_83916_ != mc.window.m_85442_()) {
            main.resize(mc.window.m_85441_(), mc.window.m_85442_());
            // The open screen is laid out again for the new GUI size (its init events too).
            if (mc.f_91080_ != null) setScreen(mc, mc.f_91080_);
        }
        main.m_83947_(true);
        Vec3 sky = WorldHost.skyColor(mc, partialTick);
        GL11C.glClearColor((float) sky.f_82479_, (float) sky.f_82480_, (float) sky.f_82481_, 1f);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        if (mc.f_91073_ != null && mc.f_91074_ != null) renderLevel(mc, partialTick, sky);
        if (mc.f_91080_ != null) {
            RenderSystem.disableDepthTest();
            GL11C.glViewport(0, 0, main.f_83915_, main.f_83916_);
            GuiGraphics gui = new GuiGraphics(mc.window.getGuiWidth(), mc.window.getGuiHeight());
            mc.f_91080_.m_88315_(gui, (int) Input.mouseX(mc), (int) Input.mouseY(mc), partialTick);
            gui.flush();
        }
        main.blitToScreen(mc.window.m_85441_(), mc.window.m_85442_());
        mc.window.swapBuffers();
    }

    private static void renderLevel(Minecraft mc, float partialTick, Vec3 sky) {
        Vec3 eye = WorldHost.eyePosition(mc, partialTick);
        float yaw = mc.f_91074_.m_146908_();
        float pitch = mc.f_91074_.m_146909_();
        Camera camera = mc.f_91063_.m_109153_();
        camera.setup(eye, yaw, pitch, WorldHost.fluidAt(mc, eye));
        float far = Math.max(mc.f_91066_.m_193772_() * 16f * 4f, 256f);
        Matrix4f projection = new Matrix4f().setPerspective(
                (float) Math.toRadians(mc.f_91066_.m_231837_().m_231551_()),
                mc.window.m_85441_() / (float) Math.max(1, mc.window.m_85442_()), 0.05f, far);
        // Camera-relative, as vanilla's pose stack: the world is drawn around the camera at the origin.
        Matrix4f modelView = new Matrix4f()
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw + 180f));
        RenderSystem.setProjectionMatrix(projection);
        RenderSystem.setModelViewMatrix(modelView);
        RenderSystem.setShaderFogColor((float) sky.f_82479_, (float) sky.f_82480_, (float) sky.f_82481_);
        RenderSystem.setShaderFogStart(mc.f_91066_.m_193772_() * 16f * 0.9f);
        RenderSystem.setShaderFogEnd(mc.f_91066_.m_193772_() * 16f);
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        PoseStack pose = new PoseStack(modelView);
        renderTick++;
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        // A shader pack that casts shadows (the Iris stand-in) first runs the terrain stages,
        // AFTER_SOLID_BLOCKS to AFTER_TRIPWIRE_BLOCKS, into its shadow map.
        ShaderPack.renderShadowPass((view, sunProjection) -> {
            Frustum sunFrustum = new Frustum(view, sunProjection);
            sunFrustum.prepare(eye.f_82479_, eye.f_82480_, eye.f_82481_);
            for (int i = 1; i <= 7; i++) {
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(STAGES[i], new PoseStack(view),
                        sunProjection, renderTick, partialTick, camera, sunFrustum));
            }
        });
        for (RenderLevelStageEvent.Stage stage : STAGES) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
                CloudsAndWeather.render(mc, renderTick, partialTick, pose, projection, eye);
            }
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection,
                    renderTick, partialTick, camera, frustum));
            // The main target is bound again after each stage, as vanilla's passes do.
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, mc.mainTarget.f_83920_);
        }
    }

    /** Posts the F3 overlay's text event and prints its lines to the log. */
    static void logDebugText() {
        List<String> left = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(left));
        for (String line : left) LOGGER.info("[F3] {}", line);
    }

    /** Opens a screen and posts Forge's init events, or closes the open one. */
    static void setScreen(Minecraft mc, Screen screen) {
        mc.f_91080_ = screen;
        if (screen != null) {
            screen.init(mc, mc.window.getGuiWidth(), mc.window.getGuiHeight());
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen, screen::addListener));
        }
        Input.screenChanged(mc);
    }

    /** Esc in game: the Options screen. */
    static void openOptions(Minecraft mc) {
        mc.m_91152_(new OptionsScreen(null, mc.f_91066_));
    }

    static void toggleDebugOverlay(Minecraft mc) {
        mc.f_91066_.f_92063_ = !mc.f_91066_.f_92063_;
        if (mc.f_91066_.f_92063_) logDebugText();
    }

    static boolean keyDown(Minecraft mc, int key) {
        return GLFW.glfwGetKey(mc.window.handle(), key) == GLFW.GLFW_PRESS;
    }
}
