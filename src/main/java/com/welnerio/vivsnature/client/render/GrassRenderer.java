/*
 * Draws grass blades, leaf cards and grass side quads per chunk column with instanced GL draws,
 * and on resource reload loads the GL programs of the other effects, handing each to its owner or
 * null when loading fails. Each frame, render resets shared caches when the level changes and
 * rebuilds columns when blend or tint state flips. It then updates the column cache within a time
 * budget, collects visible columns per feature, and draws sides, then blades, then leaves. With a
 * shader pack in use, the own programs are joined against the pack's current program and drawn
 * through those joined copies, and the pack's shadow pass goes through renderShadows with a
 * separate joined pair. Programs, joined programs, last-frame states and debug counters are static
 * fields shared by every call.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryStack;

/**
 * Draws instanced grass blades, bushy leaf cards and connected grass sides,
 * and loads the shaders of the other nature effects.
 */
public final class GrassRenderer {

    /**
     * One pixel of a 16-pixel block in block units, used to turn the blade width in pixels into a
     * half width: 2 pixels gives 2 × 0.0625 × 0.5 = 0.0625.
     */
    private static final float PIXEL = 1.0F / 16.0F;
    /**
     * Entities within this many blocks of the camera may bend blades; collectPushers compares
     * squared distances against 400.
     */
    private static final double PUSHER_RANGE = 20.0;
    /**
     * Fixes the length of the uPushers array: 16 vec4 entries, so PUSHERS holds 64 floats.
     */
    private static final int MAX_PUSHERS = 16;

    /**
     * Units bound for the own programs when no shader pack is active; reload gives the same
     * numbers to the uAtlas, uLightmap and uNoise samplers of the grass, leaf and side programs.
     */
    private static final int ATLAS_UNIT = 0;
    private static final int LIGHTMAP_UNIT = 2;
    private static final int NOISE_UNIT = 3;
    /** Cloud cover texture, written by {@link SkyLighting}. */
    private static final int CLOUD_UNIT = 4;
    /** Noise unit used while a shader pack owns the low units. */
    private static final int PACK_NOISE_UNIT = 31;
    /**
     * Sent as the second component of uPack during the shadow pass, and 1.0 in the camera pass.
     */
    private static final float SHADOW_WIDENING = 2.5F;
    /**
     * These two go into uSide as its second and third components, with the side draw distance as
     * the fourth.
     */
    private static final float SIDE_HOLES_CLOSE_START = 28.0F;
    private static final float SIDE_HOLES_CLOSE_END = 64.0F;

    /** Vertices drawn per leaf card. */
    private static final int CARD_VERTICES = 6;

    /**
     * The one column cache that every collection, dirty mark, removal and veil query goes through.
     */
    private static final GrassColumnCache CACHE = new GrassColumnCache();

    /** Reused between frames so the hot path does not allocate. */
    private static final List<Entity> PUSHER_SCRATCH = new ArrayList<>();
    /**
     * Four floats per pusher: x, y and z offset from the camera, then a radius. The shader learns
     * how many are valid through uPusherCount.
     */
    private static final float[] PUSHERS = new float[MAX_PUSHERS * 4];

    /**
     * The own programs; each is null when its shader failed to load or instancing is missing, and
     * a null program switches its feature off.
     */
    private static GlProgram bladeProgram;
    private static GlProgram leafProgram;
    private static GlProgram sideProgram;
    /**
     * Created on the first reload and kept across later reloads.
     */
    private static GrassNoiseTexture noise;
    /**
     * The level seen by the last camera pass. A different level triggers a full reset in render,
     * and renderShadows skips any level render has not yet handled.
     */
    private static ClientLevel cachedLevel;

    /** The blend and tint states of the last frame; a change rebuilds the columns. */
    private static Boolean lastBlendActive;
    private static Boolean lastTintActive;
    /** Spaces out the retry when BlendBlocks comes up empty. */
    private static int blendRetry;

    /** Probed once. */
    private static Boolean instancingSupported;

    /** Blade state of the last frame; a change rebuilds the chunks. */
    private static Boolean lastBladesActive;

    /**
     * Chooses, in use and useBlockAtlas, between the own program with its own atlas binding and
     * the joined pack program. render sets it each frame, and renderShadows forces it true.
     */
    private static boolean packLit;
    /**
     * The pack program the packBlades, packLeaves and packSides copies were joined against;
     * joinWith rejoins only when this differs.
     */
    private static ShaderInstance joinedWith;
    private static PackProgram packBlades;
    private static PackProgram packLeaves;
    private static PackProgram packSides;

    /** The shadow-pass programs, joined against the pack's shadow program. */
    private static ShaderInstance shadowJoinedWith;
    private static PackProgram shadowBlades;
    private static PackProgram shadowLeaves;
    /** Set while drawing into the shadow map. */
    private static boolean shadowPass;

    /**
     * Debug counters for debugLine. statDrawnColumns counts only blade columns, and statColumns
     * and statBuilt are left alone on frames that return early.
     */
    private static int statColumns;
    private static int statDrawnColumns;
    private static long statBlades;
    private static long statCards;
    private static int statSides;
    private static int statBuilt;

    /**
     * Holds only static members and is never instantiated.
     */
    private GrassRenderer() {}

    /**
     * Closes every joined and own program before loading again, so a reload leaves no program from
     * the previous resources. Each load sits in its own try, so one broken shader only turns off
     * its own effect; its owner gets null in the catch.
     */
    public static void reload(ResourceManager resources) {
        closePackPrograms();
        if (bladeProgram != null) { bladeProgram.close(); bladeProgram = null; }
        if (leafProgram != null) { leafProgram.close(); leafProgram = null; }
        if (sideProgram != null) { sideProgram.close(); sideProgram = null; }
        // The noise texture is created once and survives reloads, unlike the programs.
        if (noise == null) noise = GrassNoiseTexture.create();
        CACHE.onResourcesReloaded();
        SkyLighting.reload(resources);

        // Without OpenGL 3.3 this returns before any load, so none of the programs below are
        // handed out by this call either.
        if (!supportsInstancing()) {
            VivsNature.LOGGER.warn("OpenGL 3.3 is not available: grass blades and bushy leaves are disabled");
            return;
        }
        try {
            // The unit numbers given here must match the units render binds for the camera pass.
            bladeProgram = GlProgram.load(resources, "grass_blades",
                "aBlock", "uAtlas", ATLAS_UNIT, "uLightmap", LIGHTMAP_UNIT, "uNoise", NOISE_UNIT,
                "uCloudCover", CLOUD_UNIT);
        } catch (Exception e) {
            VivsNature.LOGGER.error("Could not load the grass shader: grass blades are disabled", e);
        }
        try {
            leafProgram = GlProgram.load(resources, "leaf_cards",
                "aLeaf", "uAtlas", ATLAS_UNIT, "uLightmap", LIGHTMAP_UNIT, "uNoise", NOISE_UNIT,
                "uCloudCover", CLOUD_UNIT);
        } catch (Exception e) {
            VivsNature.LOGGER.error("Could not load the leaf shader: bushy leaves are disabled", e);
        }
        try {
            sideProgram = GlProgram.load(resources, "grass_sides",
                "aSide", "uAtlas", ATLAS_UNIT, "uLightmap", LIGHTMAP_UNIT,
                "uCloudCover", CLOUD_UNIT);
        } catch (Exception e) {
            VivsNature.LOGGER.error("Could not load the grass side shader: connected grass sides are disabled", e);
        }
        try {
            // The water program uses its own unit layout starting at 0, independent of the grass
            // unit constants.
            WaterRenderer.setProgram(GlProgram.load(resources, "water_surface",
                "aFace", "uNoise", 0, "uSceneColor", 1, "uLightmap", 2, "uSceneDepth", 3, "uFlow", 4, "uCloudCover", 5));
        } catch (Exception e) {
            WaterRenderer.setProgram(null);
            VivsNature.LOGGER.error("Could not load the water shader: water stays vanilla", e);
        }
        try {
            // Both lava programs share one try: if either load throws, both owners get null, even
            // when the first had loaded. LavaStyle.reload runs only after both loads succeed.
            LavaStyle.setProgram(GlProgram.load(resources, "lava_style",
                "aNone", "uStill", 0, "uFlow", 1, "uNoise", 2));
            LavaRenderer.setProgram(GlProgram.load(resources, "lava_surface",
                "aFace", "uStyled", 0, "uLightmap", 1, "uNoise", 2));
            LavaStyle.reload(resources);
        } catch (Exception e) {
            LavaStyle.setProgram(null);
            LavaRenderer.setProgram(null);
            VivsNature.LOGGER.error("Could not load the lava shaders: lava stays vanilla", e);
        }
        try {
            BlendRenderer.setProgram(GlProgram.load(resources, "blend_faces",
                "aFace", "uAtlas", 0, "uNoise", 3, "uScene", 1));
        } catch (Exception e) {
            BlendRenderer.setProgram(null);
            VivsNature.LOGGER.error("Could not load the ground blending shader: blocks keep their clean edges", e);
        }
        try {
            BlendRenderer.setRimProgram(GlProgram.load(resources, "layer_rim",
                "aRim", "uAtlas", 0, "uNoise", 3, "uLightmap", 2, "uScene", 4, "uSceneDepth", 5));
        } catch (Exception e) {
            BlendRenderer.setRimProgram(null);
            VivsNature.LOGGER.error("Could not load the layer rim shader: snow keeps its straight edges", e);
        }
        try {
            ExplosionFx.setProgram(GlProgram.load(resources, "explosion", "aNone"));
        } catch (Exception e) {
            ExplosionFx.setProgram(null);
            VivsNature.LOGGER.error("Could not load the explosion shader: explosions stay vanilla", e);
        }
        try {
            ChunkVeil.setProgram(GlProgram.load(resources, "chunk_veil", "aNone",
                "uDepth", 0, "uSky", 1, "uMask", 2));
        } catch (Exception e) {
            ChunkVeil.setProgram(null);
            VivsNature.LOGGER.error("Could not load the chunk veil shader: chunks show before they are ready", e);
        }
        try {
            PlantTint.setProgram(GlProgram.load(resources, "plant_tint", "aNone",
                "uScene", 0, "uDepth", 1, "uPlants", 2));
        } catch (Exception e) {
            PlantTint.setProgram(null);
            VivsNature.LOGGER.error("Could not load the plant tint shader: flowers and sugar cane keep their colours", e);
        }
        try {
            // Both End programs are loaded before setPrograms is called, so a failure in either
            // leaves both null through the catch.
            EndVoid.setPrograms(
                GlProgram.load(resources, "end_void", "aNone", "uDepth", 0),
                GlProgram.load(resources, "end_motes", "aNone"));
        } catch (Exception e) {
            EndVoid.setPrograms(null, null);
            VivsNature.LOGGER.error("Could not load the End void shaders: the End keeps its vanilla sky", e);
        }
        try {
            Denoise.setProgram(GlProgram.load(resources, "denoise", "aNone",
                "uScene", 0, "uDepth", 1));
        } catch (Exception e) {
            Denoise.setProgram(null);
            VivsNature.LOGGER.error("Could not load the noise reduction shader: textures stay as they are", e);
        }
        try {
            WeatherFx.setProgram(GlProgram.load(resources, "weather", "aNone",
                "uSkyVolume", 1, "uLightmap", 2));
        } catch (Exception e) {
            WeatherFx.setProgram(null);
            VivsNature.LOGGER.error("Could not load the weather shader: rain and snow stay vanilla", e);
        }
        try {
            LavaLight.setProgram(GlProgram.load(resources, "warm_light", "aNone",
                "uDepth", 0, "uLavaVolume", 1, "uSkyVolume", 2, "uScene", 3, "uBlockVolume", 4,
                "uLightmap", 5, "uOwned", 6));
        } catch (Exception e) {
            LavaLight.setProgram(null);
            VivsNature.LOGGER.error("Could not load the warm light shader: lava lights as in vanilla", e);
        }
        try {
            NetherHaze.setProgram(GlProgram.load(resources, "nether_haze",
                "aNone", "uDepth", 0, "uNoise", 1));
        } catch (Exception e) {
            NetherHaze.setProgram(null);
            VivsNature.LOGGER.error("Could not load the haze shader: no smoke in the Nether", e);
        }
        try {
            SkyLighting.setTerrainProgram(GlProgram.load(resources, "sky_light", "aNone",
                "uDepth", 0, "uLightmap", 1, "uCloudCover", 2, "uSkyVolume", 3));
        } catch (Exception e) {
            SkyLighting.setTerrainProgram(null);
            VivsNature.LOGGER.error("Could not load the sky lighting shader: the terrain keeps its vanilla light", e);
        }
        try {
            CloudRenderer.setProgram(GlProgram.load(resources, "clouds", "aNone", "uDepth", 0, "uClouds", 1, "uSkyVolume", 2));
        } catch (Exception e) {
            CloudRenderer.setProgram(null);
            VivsNature.LOGGER.error("Could not load the cloud shader: clouds stay vanilla", e);
        }
    }

    /**
     * Queries the capabilities once and caches the answer in instancingSupported for later
     * reloads.
     */
    private static boolean supportsInstancing() {
        if (instancingSupported == null) instancingSupported = GL.getCapabilities().OpenGL33;
        return instancingSupported;
    }

    static int noiseTextureId() {
        // Returns 0 before the first reload has created the noise texture.
        return noise == null ? 0 : noise.id();
    }

    /** Whether grass blades are drawn this frame. */
    public static boolean isActive() {
        // With a pack in use, blades stay on before the first join (joinedWith null) or when the
        // join produced a blade program; a failed join turns them off. That flip makes render
        // queue a chunk rebuild.
        return bladeProgram != null && NatureConfig.enabled()
            && ShaderPackCompat.grassAllowed()
            // With a pack active, use our blades only if the join succeeded.
            && (!ShaderPackCompat.isShaderPackInUse() || joinedWith == null || packBlades != null);
    }

    private static boolean leavesActive() {
        // Leaves and sides do not look at the join result here; render checks packLeaves and
        // packSides before drawing them.
        return leafProgram != null && NatureConfig.isLoaded()
            && NatureConfig.BUSHY_LEAVES.get()
            && ShaderPackCompat.grassAllowed();
    }

    private static boolean sidesActive() {
        return sideProgram != null && NatureConfig.isLoaded()
            && NatureConfig.CONNECTED_SIDES.get()
            && ShaderPackCompat.grassAllowed();
    }

    static GrassColumnCache cache() {
        return CACHE;
    }

    public static void markDirty(int chunkX, int chunkZ) {
        // A change in one chunk also dirties the sky, block and lava light volumes; the lava
        // volume marks the chunks around it as well.
        CACHE.markDirty(chunkX, chunkZ);
        SkyLightVolume.markDirty(chunkX, chunkZ);
        LavaLightVolume.markDirtyAround(chunkX, chunkZ);
        BlockLightVolume.markDirty(chunkX, chunkZ);
    }

    static int veil(ClientLevel level, int camX, int camZ, ByteBuffer mask, int size) {
        return CACHE.veil(level, camX, camZ, mask, size);
    }

    public static void markAllDirty() {
        CACHE.markAllDirty();
    }

    public static void removeColumn(int chunkX, int chunkZ) {
        CACHE.remove(chunkX, chunkZ);
    }

    public static void clear() {
        // Dropping cachedLevel makes the next render run its full level reset, even for the same
        // level.
        CACHE.clear();
        SkyLightVolume.reset();
        LavaLightVolume.reset();
        BlockLightVolume.reset();
        cachedLevel = null;
    }

    public static String debugLine() {
        // Reports the counters of the last camera pass; renderShadows restores the blade and card
        // counts it changes.
        return "[Viv's Nature] columns " + statDrawnColumns + "/" + statColumns
            + ", blades " + statBlades + ", leaf cards " + statCards
            + ", grass sides " + statSides
            + ", water faces " + WaterRenderer.facesDrawn()
            + ", lava faces " + LavaRenderer.facesDrawn()
            + ", blended faces " + BlendRenderer.facesDrawn()
            + ", built " + statBuilt;
    }

    /**
     * Per-frame camera pass: resets state on a level change, tracks feature flips, updates the
     * cache within a budget, then binds state and draws the visible sides, blades and leaves,
     * restoring the previous program and culling afterwards.
     */
    public static void render(Camera camera, Frustum frustum, Matrix4f poseStack,
                              Matrix4f projection, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;

        // In a shader pack's shadow pass only the shadow casters are drawn.
        if (ShaderPackCompat.isRenderingShadowPass()) {
            renderShadows(mc, level, camera, poseStack, projection, partialTick);
            return;
        }

        // A new or absent level clears the column cache, flow field, light volumes, plant tint and
        // shape cache before anything is collected for it.
        if (level != cachedLevel) {
            CACHE.clear();
            FlowField.reset();
            SkyLightVolume.reset();
            LavaLightVolume.reset();
            BlockLightVolume.reset();
            PlantTint.reset();
            GrassShapes.clearCache();
            // The blend block list is refreshed only when a level exists and the config has
            // loaded.
            if (level != null && NatureConfig.isLoaded()) BlendBlocks.refresh(true);
            cachedLevel = level;
        }

        boolean bladesActive = isActive();
        // The first frame only records the state. A later flip queues a rebuild task, which checks
        // the level again when it runs, because the level may be gone by then.
        if (lastBladesActive == null) {
            lastBladesActive = bladesActive;
        } else if (bladesActive != lastBladesActive) {
            lastBladesActive = bladesActive;
            // Let the level renderer rebuild its chunks for the new state.
            mc.m_6937_(() -> {
                if (mc.f_91073_ != null) mc.f_91060_.m_109818_();
            });
        }

        boolean leavesActive = leavesActive();
        boolean sidesActive = sidesActive();
        boolean waterActive = WaterRenderer.isActive();
        boolean lavaActive = LavaRenderer.isActive();
        boolean blendActive = BlendRenderer.isActive();
        boolean tintActive = PlantTint.isActive();
        // A flip of plant tint or blending rebuilds every column; on the first frame the last
        // state is null, so nothing is marked.
        if (lastTintActive != null && tintActive != lastTintActive) CACHE.markAllDirty();
        lastTintActive = tintActive;
        if (lastBlendActive != null && blendActive != lastBlendActive) CACHE.markAllDirty();
        lastBlendActive = blendActive;
        // Retry the block list every 64 frames while it is empty.
        if (blendActive && BlendBlocks.isEmpty()
                && (blendRetry++ & 63) == 0 && BlendBlocks.refresh()) {
            CACHE.markAllDirty();
        }

        // These are zeroed before the early return, so the debug line shows no drawing when every
        // feature is off.
        statBlades = 0;
        statCards = 0;
        statSides = 0;
        statDrawnColumns = 0;
        if (level == null || (!bladesActive && !leavesActive && !sidesActive
            && !waterActive && !lavaActive && !blendActive && !tintActive)) {
            return;
        }

        Vec3 camPos = camera.m_90583_();
        // Render distance in chunks times 16 gives blocks: 12 chunks give 192.
        float renderDistance = mc.f_91066_.m_193772_() * 16.0F;
        float fadeStart = NatureConfig.FADE_START.get().floatValue();

        // Example: MAX_DISTANCE 96 and render distance 192 give maxDistance 96. Full density is
        // then capped at 48, and FADE_START 0.8 starts the fade at 76.8.
        float maxDistance = Math.min(NatureConfig.MAX_DISTANCE.get(), renderDistance);
        DensityCurve bladeCurve = new DensityCurve(
            NatureConfig.BLADES_PER_BLOCK.get(),
            Math.min(NatureConfig.FULL_DENSITY_DISTANCE.get().floatValue(), maxDistance * 0.5F),
            NatureConfig.DENSITY_FALLOFF.get().floatValue(),
            maxDistance,
            maxDistance * fadeStart
        );
        // Leaf full density is capped at three quarters of the leaf radius: a leaf radius of 64
        // caps it at 48.
        float leafMax = Math.min(NatureConfig.LEAF_MAX_DISTANCE.get().floatValue(), renderDistance);
        LeafCurve leafCurve = new LeafCurve(
            NatureConfig.LEAF_CARDS.get(),
            Math.min(NatureConfig.LEAF_FULL_DISTANCE.get().floatValue(), leafMax * 0.75F),
            leafMax
        );
        // Grass sides follow the blade radius.
        float sideMax = maxDistance;
        float waterMax = renderDistance;

        // The cache scans out to the largest radius among the active features; inactive ones count
        // as 0. With blades at 96, leaves at 64 and water on at 192, the scan reaches 192.
        float maxScanDistance = Math.max(Math.max(bladesActive ? maxDistance : 0.0F,
            leavesActive ? leafMax : 0.0F), Math.max(sidesActive ? sideMax : 0.0F,
            (waterActive || lavaActive) ? waterMax : 0.0F));
        if (tintActive) maxScanDistance = Math.max(maxScanDistance,
            Math.min(NatureConfig.PLANT_TINT_DISTANCE.get().floatValue(), renderDistance));
        if (blendActive) maxScanDistance = Math.max(maxScanDistance,
            Math.min(NatureConfig.BLEND_DISTANCE.get().floatValue(), renderDistance));
        // Building is limited to a time budget per frame.
        long budgetNanos = (long) (NatureConfig.BUILD_BUDGET_MS.get() * 1_000_000.0);
        long t = FrameProfiler.clock();
        // update returns how many columns it built this frame, which feeds statBuilt and the
        // profiler.
        statBuilt = CACHE.update(level, camPos, maxScanDistance, budgetNanos);
        statColumns = CACHE.size();
        FrameProfiler.cpu(FrameProfiler.Cpu.SCAN, FrameProfiler.clock() - t);
        FrameProfiler.countScanned(statBuilt);

        if (waterActive) {
            t = FrameProfiler.clock();
            FlowField.tick(CACHE, level, camPos);
            FrameProfiler.cpu(FrameProfiler.Cpu.FLOW, FrameProfiler.clock() - t);
        }

        // Each feature collects its own visible columns from the cache against the camera frustum
        // and its own distance curve.
        List<GrassColumn> visibleBlades = bladesActive
            ? CACHE.collectBlades(camPos, frustum, bladeCurve) : List.of();
        List<GrassColumn> visibleLeaves = leavesActive
            ? CACHE.collectLeaves(camPos, frustum, leafCurve) : List.of();
        List<GrassColumn> visibleSides = sidesActive
            ? CACHE.collectSides(camPos, frustum, sideMax) : List.of();
        statDrawnColumns = visibleBlades.size();

        // With nothing visible, only the vertex array is unbound, and no program, texture or depth
        // state is touched.
        if (visibleBlades.isEmpty() && visibleLeaves.isEmpty()
            && visibleSides.isEmpty()) {
            unbindVertexArray();
            return;
        }

        // With a pack, its current program is fetched and set up here and released at the end. The
        // joined programs are built against it in joinWith, and a null program skips the frame.
        boolean lit = ShaderPackCompat.isShaderPackInUse();
        packLit = lit;
        ShaderInstance packProgram = null;
        if (lit) {
            packProgram = GameRenderer.m_172646_();
            if (packProgram == null) { unbindVertexArray(); return; }
            joinWith(packProgram);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
            mc.f_91063_.m_109154_().m_109896_();
            PackShaders.setDefaultUniforms(packProgram, poseStack, projection, mc.m_91268_());
            if (packProgram.f_173320_ != null) packProgram.f_173320_.m_5889_(0.0F, 0.0F, 0.0F);
            packProgram.m_173363_();
        }
        // The program is saved after the pack program is applied, because use binds programs
        // straight through _glUseProgram and this restores the binding afterwards.
        int savedProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);

        // Depth test with LEQUAL and depth writes on, blending off, and culling off so both faces
        // of blades and cards show; culling is enabled again after drawing.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        if (lit) {
            // The pack owns the low units, so noise goes on unit 31 through raw GL. Unit 0 is made
            // active again so later binds land on unit 0.
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + PACK_NOISE_UNIT);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, noise.id());
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        } else {
            // The lightmap texture is read from shader texture slot 2 after the call above and
            // bound to unit 2. Unit 4 is bound only when SkyLighting has a cloud texture;
            // otherwise setCommonUniforms sends a shadow strength of 0.
            mc.f_91063_.m_109154_().m_109896_();
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + LIGHTMAP_UNIT);
            RenderSystem.bindTexture(RenderSystem.getShaderTexture(2));
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + NOISE_UNIT);
            RenderSystem.bindTexture(noise.id());
            if (SkyLighting.cloudTextureId() != 0) {
                RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + CLOUD_UNIT);
                RenderSystem.bindTexture(SkyLighting.cloudTextureId());
            }
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
        }

        FrameProfiler.mark(FrameProfiler.Mark.GRASS_START);
        // Debug: draw only the named parts (blades, leaves, sides); empty
        // (default) draws all.
        String only = System.getProperty("vivsnature.debug.only", "");
        // Plain substring match: the value "blades,leaves" hides only the sides, and any value
        // without those words hides all three.
        if (!only.isEmpty()) {
            if (!only.contains("sides")) visibleSides = List.of();
            if (!only.contains("blades")) visibleBlades = List.of();
            if (!only.contains("leaves")) visibleLeaves = List.of();
        }
        // Sides are drawn first, then blades, then leaves. With a pack each needs its joined
        // program, and the profiler marks sit between the steps.
        if (!visibleSides.isEmpty() && (!lit || packSides != null)) {
            drawSides(mc, visibleSides, sideMax, camPos, poseStack, projection);
        }
        FrameProfiler.mark(FrameProfiler.Mark.SIDES_END);
        if (!visibleBlades.isEmpty() && (!lit || packBlades != null)) {
            drawBlades(mc, level, visibleBlades, bladeCurve, camPos, poseStack, projection, partialTick);
        }
        FrameProfiler.mark(FrameProfiler.Mark.BLADES_END);
        if (!visibleLeaves.isEmpty() && (!lit || packLeaves != null)) {
            drawLeaves(mc, visibleLeaves, leafCurve, camPos, poseStack, projection);
        }
        FrameProfiler.mark(FrameProfiler.Mark.LEAVES_END);

        unbindVertexArray();
        GlStateManager._glUseProgram(savedProgram);
        RenderSystem.enableCull();

        // Frees unit 31 again and releases the pack program applied at the start.
        if (lit) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + PACK_NOISE_UNIT);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            packProgram.m_173362_();
        }
    }

    /**
     * Draws the blades and leaf cards into a shader pack's shadow map. The
     * debug counters keep the numbers of the camera pass.
     */
    private static void renderShadows(Minecraft mc, ClientLevel level, Camera camera,
                                      Matrix4f poseStack, Matrix4f projection, float partialTick) {
        // Runs only after render has handled this level, so the cache is never read for a level it
        // was not built for; a shadow distance of 0 or less turns these shadows off.
        if (level == null || level != cachedLevel || !NatureConfig.isLoaded() || noise == null) return;
        float range = NatureConfig.GRASS_SHADOW_DISTANCE.get();
        if (range <= 0.0F) return;

        boolean bladesActive = isActive();
        boolean leavesActive = leavesActive();
        if (!bladesActive && !leavesActive) return;

        ShaderInstance packProgram = GameRenderer.m_172646_();
        if (packProgram == null) return;

        // The shadow programs are joined against the pack's shadow program and rebuilt, after
        // closing the old pair, whenever the current pack program differs.
        if (packProgram != shadowJoinedWith) {
            for (PackProgram joined : new PackProgram[]{
                shadowBlades, shadowLeaves}) {
                if (joined != null) joined.close();
            }
            shadowJoinedWith = packProgram;
            int id = packProgram.m_108943_();
            shadowBlades = bladeProgram == null ? null : PackProgram.join(
                "grass blade shadows", id, bladeProgram.vertexSource,
                bladeProgram.fragmentSource, bladeProgram.instanceAttribute);
            shadowLeaves = leafProgram == null ? null : PackProgram.join(
                "leaf card shadows", id, leafProgram.vertexSource,
                leafProgram.fragmentSource, leafProgram.instanceAttribute);
        }

        Vec3 camPos = camera.m_90583_();
        float renderDistance = mc.f_91066_.m_193772_() * 16.0F;
        // The shadow radius is the smallest of the blade distance, render distance and shadow
        // distance: 96, 192 and 32 give 32.
        float maxDistance = Math.min(Math.min(NatureConfig.MAX_DISTANCE.get(), renderDistance), range);
        float fadeStart = NatureConfig.FADE_START.get().floatValue();
        // Shadow blades are thinned out: 20 blades per block become 8, and 6 become the floor of
        // 4.
        DensityCurve bladeCurve = new DensityCurve(
            Math.max(4.0F, NatureConfig.BLADES_PER_BLOCK.get() / 2.5F),
            Math.min(NatureConfig.FULL_DENSITY_DISTANCE.get().floatValue(), maxDistance * 0.5F),
            NatureConfig.DENSITY_FALLOFF.get().floatValue(),
            maxDistance, maxDistance * fadeStart);
        float leafMax = Math.min(Math.min(NatureConfig.LEAF_MAX_DISTANCE.get().floatValue(),
            renderDistance), range);
        LeafCurve leafCurve = new LeafCurve(NatureConfig.LEAF_CARDS.get(),
            Math.min(NatureConfig.LEAF_FULL_DISTANCE.get().floatValue(), leafMax * 0.75F), leafMax);

        // The camera frustum is not passed for the shadow view; collection also requires the
        // matching shadow program to exist.
        List<GrassColumn> visibleBlades = bladesActive && shadowBlades != null
            ? CACHE.collectBlades(camPos, null, bladeCurve) : List.of();
        List<GrassColumn> visibleLeaves = leavesActive && shadowLeaves != null
            ? CACHE.collectLeaves(camPos, null, leafCurve) : List.of();
        if (visibleBlades.isEmpty() && visibleLeaves.isEmpty()) return;

        // Shadows draw every blade with a single segment.
        for (int i = 0; i < visibleBlades.size(); i++) visibleBlades.get(i).drawSegments = 1;

        // Same pack setup as the camera pass, and the program is saved after the pack program is
        // applied.
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
        mc.f_91063_.m_109154_().m_109896_();
        PackShaders.setDefaultUniforms(packProgram, poseStack, projection, mc.m_91268_());
        if (packProgram.f_173320_ != null) packProgram.f_173320_.m_5889_(0.0F, 0.0F, 0.0F);
        packProgram.m_173363_();
        int savedProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        // Noise goes on unit 31, since the pack owns the low units here too.
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + PACK_NOISE_UNIT);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, noise.id());
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);

        // packLit makes use pick joined programs, and shadowPass makes drawBlades and drawLeaves
        // pick the shadow pair and sends the widening. The finally block clears shadowPass even if
        // a draw throws, and restores the counters so debugLine keeps the camera-pass numbers.
        packLit = true;
        shadowPass = true;
        long keptBlades = statBlades;
        long keptCards = statCards;
        try {
            if (!visibleBlades.isEmpty()) {
                drawBlades(mc, level, visibleBlades, bladeCurve, camPos, poseStack, projection, partialTick);
            }
            if (!visibleLeaves.isEmpty()) {
                drawLeaves(mc, visibleLeaves, leafCurve, camPos, poseStack, projection);
            }
        } finally {
            shadowPass = false;
            statBlades = keptBlades;
            statCards = keptCards;
        }

        // Restores the saved program, culling and unit 31, then releases the pack program.
        unbindVertexArray();
        GlStateManager._glUseProgram(savedProgram);
        RenderSystem.enableCull();
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + PACK_NOISE_UNIT);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        packProgram.m_173362_();
    }

    /** Marks the block's chunk dirty, and the neighbouring chunks when the
     *  block lies on a chunk edge. */
    public static void markBlockDirty(int blockX, int blockZ) {
        // Example: block x 32 gives chunk 2 and offset 0, so chunks 1 and 2 are marked. Block x 47
        // gives offset 15, so chunks 2 and 3 are marked. Block x -1 gives chunk -1 and offset 15,
        // so chunks -1 and 0 are marked. A corner block marks four chunks.
        int cx = blockX >> 4;
        int cz = blockZ >> 4;
        int modX = blockX & 15;
        int modZ = blockZ & 15;
        for (int dz = modZ == 0 ? -1 : 0; dz <= (modZ == 15 ? 1 : 0); dz++) {
            for (int dx = modX == 0 ? -1 : 0; dx <= (modX == 15 ? 1 : 0); dx++) {
                markDirty(cx + dx, cz + dz);
            }
        }
    }

    /** Joins our programs with the pack's program, again when the pack
     *  program has changed. */
    private static void joinWith(ShaderInstance packProgram) {
        if (packProgram == joinedWith) return;
        // closePackPrograms also drops the shadow pair and shadowJoinedWith, so a new camera pack
        // program forces the shadow programs to be joined again as well.
        closePackPrograms();
        joinedWith = packProgram;
        int id = packProgram.m_108943_();
        // Each joined program is built from its own program's sources and instance attribute, and
        // stays null when that own program is null.
        packBlades = bladeProgram == null ? null : PackProgram.join(
            "grass blades", id, bladeProgram.vertexSource,
            bladeProgram.fragmentSource, bladeProgram.instanceAttribute);
        packLeaves = leafProgram == null ? null : PackProgram.join(
            "leaf cards", id, leafProgram.vertexSource,
            leafProgram.fragmentSource, leafProgram.instanceAttribute);
        packSides = sideProgram == null ? null : PackProgram.join(
            "grass sides", id, sideProgram.vertexSource,
            sideProgram.fragmentSource, sideProgram.instanceAttribute);
    }

    private static void closePackPrograms() {
        // Closes all five joined programs and clears both join keys, so the next frame joins
        // afresh.
        for (PackProgram joined : new PackProgram[]{
            packBlades, packLeaves, packSides, shadowBlades, shadowLeaves}) {
            if (joined != null) joined.close();
        }
        packBlades = null;
        packLeaves = null;
        packSides = null;
        joinedWith = null;
        shadowBlades = null;
        shadowLeaves = null;
        shadowJoinedWith = null;
    }

    /** Binds our own program, or with a shader pack the joined one with the
     *  pack's uniforms copied over. */
    private static GlProgram use(GlProgram own, PackProgram joined, Block representative) {
        // Without a pack the own program is bound and returned. With a pack, callers check that
        // the joined program exists before calling, and the noise unit and uPack are set on every
        // bind.
        if (!packLit) {
            GlStateManager._glUseProgram(own.id);
            return own;
        }
        GlProgram p = joined.program;
        GlStateManager._glUseProgram(p.id);
        long t = FrameProfiler.clock();
        joined.copyUniforms();
        FrameProfiler.cpu(FrameProfiler.Cpu.PACK, FrameProfiler.clock() - t);
        GL20C.glUniform1i(p.uniform("uNoise"), PACK_NOISE_UNIT);
        // uPack carries the pack's block id for the representative block's state and the shadow
        // widening (1.0 outside the shadow pass).
        GL20C.glUniform4f(p.uniform("uPack"),
            ShaderPackCompat.blockId(representative.m_49966_()),
            shadowPass ? SHADOW_WIDENING : 1.0F, 0.0F, 0.0F);
        return p;
    }

    private static void setCommonUniforms(GlProgram p, Vec3 camPos, Matrix4f poseStack,
                                          Matrix4f projection) {
        // One 16-float stack buffer serves both matrices, since each upload reads it before the
        // next matrix overwrites it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buffer = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(p.uniform("uModelView"), false, poseStack.get(buffer));
            GL20C.glUniformMatrix4fv(p.uniform("uProj"), false, projection.get(buffer));
        }
        // Only the fractional camera position is sent, while columns get integer offsets through
        // uColumnRel. Example: x = 10.3 floors to 10, giving 0.3; x = -10.3 floors to -11, giving
        // 0.7.
        GL20C.glUniform3f(p.uniform("uCamFrac"),
            (float) (camPos.f_82479_ - Mth.m_14107_(camPos.f_82479_)),
            (float) (camPos.f_82480_ - Mth.m_14107_(camPos.f_82480_)),
            (float) (camPos.f_82481_ - Mth.m_14107_(camPos.f_82481_)));
        GL20C.glUniform4f(p.uniform("uWind"), WindState.directionX, WindState.directionZ,
            WindState.strength, WindState.flutterPhase);
        GL20C.glUniform2f(p.uniform("uWindScroll"), WindState.scrollX, WindState.scrollZ);
        GL20C.glUniform4f(p.uniform("uGust"), WindState.gust, WindState.frontX, WindState.frontZ, 0.0F);
        // Cloud shadows; without a known cloud base the deck sits far below.
        float cloudAbove = Float.isNaN(SkyLighting.cloudBase)
            ? -1_000_000.0F : SkyLighting.cloudBase - (float) camPos.f_82480_;
        GL20C.glUniform4f(p.uniform("uSkyShadow"),
            SkyLighting.cloudTextureId() != 0 ? SkyLighting.shadowStrength : 0.0F,
            SkyLighting.directional, SkyLighting.tint, 0.0F);
        GL20C.glUniform4f(p.uniform("uSkySun"),
            SkyLighting.sunX, SkyLighting.sunY, SkyLighting.sunZ, SkyLighting.daylight);
        GL20C.glUniform4f(p.uniform("uSkyCloud"),
            SkyLighting.cloudU, SkyLighting.cloudV, cloudAbove, 0.0F);
        // The current fog color, range and shape are copied into each program.
        float[] fc = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(p.uniform("uFogColor"), fc[0], fc[1], fc[2], fc[3]);
        GL20C.glUniform2f(p.uniform("uFogRange"),
            RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
        GL20C.glUniform1i(p.uniform("uFogShape"), RenderSystem.getShaderFogShape().m_202324_());
    }

    private static void drawBlades(Minecraft mc, ClientLevel level, List<GrassColumn> visibleColumns,
                                   DensityCurve curve, Vec3 camPos, Matrix4f poseStack,
                                   Matrix4f projection, float partialTick) {
        // In the shadow pass the shadow blade program is joined; otherwise the camera one is.
        GlProgram p = use(bladeProgram, shadowPass ? shadowBlades : packBlades, Blocks.f_50034_);
        setCommonUniforms(p, camPos, poseStack, projection);
        useBlockAtlas(mc, p);

        GL20C.glUniform1f(p.uniform("uBladeCount"), curve.blades());
        GL20C.glUniform1f(p.uniform("uColorNoise"), NatureConfig.COLOR_NOISE.get().floatValue());
        // uCalm takes the four Denoise amounts unchanged.
        float[] calm = Denoise.amounts();
        GL20C.glUniform4f(p.uniform("uCalm"), calm[0], calm[1], calm[2], calm[3]);
        GL20C.glUniform4f(p.uniform("uDensity"), curve.near(), curve.falloff(),
            curve.maxDistance(), curve.fadeStart());
        GL20C.glUniform4f(p.uniform("uBlade"), NatureConfig.BLADE_HEIGHT.get().floatValue(),
            NatureConfig.BLADE_WIDTH_PIXELS.get().floatValue() * PIXEL * 0.5F,
            NatureConfig.HEIGHT_VARIATION.get().floatValue(),
            NatureConfig.FAR_WIDENING.get().floatValue());
        GL20C.glUniform4f(p.uniform("uKinds"),
            NatureConfig.SHORT_GRASS_HEIGHT.get().floatValue(),
            NatureConfig.TALL_GRASS_HEIGHT.get().floatValue(),
            NatureConfig.PATCHINESS.get().floatValue(), 0.0F);
        GL20C.glUniform4fv(p.uniform("uForms"), GrassShapes.uniformTable());
        GL20C.glUniform4f(p.uniform("uShape"), NatureConfig.SHAPE_CLUMPING.get().floatValue(),
            NatureConfig.SHAPE_CONTRAST.get().floatValue(),
            NatureConfig.SHAPE_RISE.get().floatValue(), 0.0F);
        GL20C.glUniform4f(p.uniform("uGradient"), NatureConfig.GRADIENT_BOTTOM.get().floatValue(),
            NatureConfig.GRADIENT_TOP.get().floatValue(),
            NatureConfig.GRADIENT_CURVE.get().floatValue(),
            NatureConfig.BRIGHTNESS.get().floatValue());

        // Pushers are gathered only when entity interaction is on, and uPushers is uploaded only
        // when at least one was found.
        int pusherCount = NatureConfig.ENTITY_INTERACTION.get()
            ? collectPushers(level, camPos, partialTick) : 0;
        if (pusherCount > 0) GL20C.glUniform4fv(p.uniform("uPushers"), PUSHERS);

        // Column offsets are integer: chunk 3 starts at block 48, so a camera at 50.7 gives a
        // camera block of 50 and an offset of -2.
        int camBlockX = Mth.m_14107_(camPos.f_82479_);
        int camBlockY = Mth.m_14107_(camPos.f_82480_);
        int camBlockZ = Mth.m_14107_(camPos.f_82481_);
        int locColumnRel = p.uniform("uColumnRel");
        int locColumnWorld = p.uniform("uColumnWorld");
        int locSegments = p.uniform("uSegments");
        int locPusherCount = p.uniform("uPusherCount");

        // Consecutive columns with the same segment count share the uniform.
        int lastSegments = -1;
        long blades = 0;
        for (int i = 0; i < visibleColumns.size(); i++) {
            GrassColumn column = visibleColumns.get(i);
            int segments = column.drawSegments;
            if (segments != lastSegments) {
                lastSegments = segments;
                GL20C.glUniform1i(locSegments, segments);
                // Pushers only bend columns drawn with four or more segments.
                GL20C.glUniform1i(locPusherCount, segments >= 4 ? pusherCount : 0);
            }
            int blockX = column.chunkX << 4;
            int blockZ = column.chunkZ << 4;
            GL20C.glUniform3i(locColumnRel, blockX - camBlockX, -camBlockY, blockZ - camBlockZ);
            GL20C.glUniform2i(locColumnWorld, blockX, blockZ);
            GL30C.glBindVertexArray(column.blades.vao());
            // Each instance draws drawBlades × (2 × segments + 4) strip vertices: 3 blades with 4
            // segments give 3 × 12 = 36 vertices, repeated for each of column.blades.count()
            // instances.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP,
                0, column.drawBlades * (2 * segments + 4), column.blades.count());
            // Counted as a long, so large blade counts across many columns cannot overflow.
            blades += (long) column.drawBlades * column.blades.count();
        }
        statBlades = blades;
    }

    private static void useBlockAtlas(Minecraft mc, GlProgram p) {
        // Without a pack the block atlas is bound to unit 0 here; with a pack render has already
        // given it to shader texture slot 0.
        if (!packLit) {
            AbstractTexture blockAtlas = mc.m_91097_().m_118506_(TextureAtlas.f_118259_);
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + ATLAS_UNIT);
            RenderSystem.bindTexture(blockAtlas.m_117963_());
            blockAtlas.m_117960_(false, true);
        }

        TextureAtlasSprite fallback = mc.m_91304_().m_119428_(TextureAtlas.f_118259_)
            .m_118316_(MissingTextureAtlasSprite.m_118071_());
        // uAtlasSize gets one ratio per axis taken from the fallback sprite. Example: 16 divided
        // by a span of 0.015625 gives 1024.
        float sizeU = fallback.m_245424_().m_246492_() / (fallback.m_118410_() - fallback.m_118409_());
        float sizeV = fallback.m_245424_().m_245330_() / (fallback.m_118412_() - fallback.m_118411_());
        GL20C.glUniform2f(p.uniform("uAtlasSize"), sizeU, sizeV);
    }

    private static void drawSides(Minecraft mc, List<GrassColumn> visibleColumns, float maxDistance,
                                  Vec3 camPos, Matrix4f poseStack, Matrix4f projection) {
        // Sides have no shadow variant, so only packSides is ever joined for them.
        GlProgram p = use(sideProgram, packSides, Blocks.f_50440_);
        setCommonUniforms(p, camPos, poseStack, projection);
        useBlockAtlas(mc, p);
        GL20C.glUniform4f(p.uniform("uSide"), NatureConfig.SIDE_DIRT.get().floatValue(),
            SIDE_HOLES_CLOSE_START, SIDE_HOLES_CLOSE_END, maxDistance);

        int camBlockX = Mth.m_14107_(camPos.f_82479_);
        int camBlockY = Mth.m_14107_(camPos.f_82480_);
        int camBlockZ = Mth.m_14107_(camPos.f_82481_);
        int locColumnRel = p.uniform("uColumnRel");
        int locColumnWorld = p.uniform("uColumnWorld");

        // A negative offset moves the side quads' depth toward the viewer, so where they overlap
        // terrain faces they pass the LEQUAL test instead of fighting them. The offset is reset
        // after the loop.
        RenderSystem.polygonOffset(-1.0F, -4.0F);
        RenderSystem.enablePolygonOffset();
        int sides = 0;
        for (int i = 0; i < visibleColumns.size(); i++) {
            GrassColumn column = visibleColumns.get(i);
            int blockX = column.chunkX << 4;
            int blockZ = column.chunkZ << 4;
            GL20C.glUniform3i(locColumnRel, blockX - camBlockX, -camBlockY, blockZ - camBlockZ);
            GL20C.glUniform2i(locColumnWorld, blockX, blockZ);
            GL30C.glBindVertexArray(column.sides.vao());
            // Each instance is a single quad of four strip vertices.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, column.sides.count());
            sides += column.sides.count();
        }
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        statSides = sides;
    }

    private static void drawLeaves(Minecraft mc, List<GrassColumn> visibleColumns, LeafCurve curve,
                                   Vec3 camPos, Matrix4f poseStack, Matrix4f projection) {
        GlProgram p = use(leafProgram, shadowPass ? shadowLeaves : packLeaves, Blocks.f_50050_);
        setCommonUniforms(p, camPos, poseStack, projection);
        useBlockAtlas(mc, p);

        // Here uDensity has three components: card count, full-density distance and maximum
        // distance.
        GL20C.glUniform3f(p.uniform("uDensity"), curve.cards(), curve.near(), curve.maxDistance());
        // Leaves sway in the wind only when enabled.
        boolean swaying = NatureConfig.SWAY_LEAVES.get();
        GL20C.glUniform4f(p.uniform("uCard"),
            NatureConfig.LEAF_CARD_SIZE.get().floatValue(),
            NatureConfig.LEAF_CARD_OFFSET.get().floatValue(),
            swaying ? NatureConfig.LEAF_SWAY.get().floatValue() : 0.0F,
            NatureConfig.LEAF_CARD_TILT.get().floatValue());

        int camBlockX = Mth.m_14107_(camPos.f_82479_);
        int camBlockY = Mth.m_14107_(camPos.f_82480_);
        int camBlockZ = Mth.m_14107_(camPos.f_82481_);
        int locColumnRel = p.uniform("uColumnRel");
        int locColumnWorld = p.uniform("uColumnWorld");
        long cards = 0;
        for (int i = 0; i < visibleColumns.size(); i++) {
            GrassColumn column = visibleColumns.get(i);
            int blockX = column.chunkX << 4;
            int blockZ = column.chunkZ << 4;
            GL20C.glUniform3i(locColumnRel, blockX - camBlockX, -camBlockY, blockZ - camBlockZ);
            GL20C.glUniform2i(locColumnWorld, blockX, blockZ);
            GL30C.glBindVertexArray(column.leaves.vao());
            // Each instance draws drawCards × 6 vertices: 4 cards give 24.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP,
                0, column.drawCards * CARD_VERTICES, column.leaves.count());
            cards += (long) column.drawCards * column.leaves.count();
        }
        statCards = cards;
    }

    private static void unbindVertexArray() {
        // Unbinding here also covers the early returns in render that follow collection.
        GL30C.glBindVertexArray(0);
        // Make BufferUploader forget its bound buffer so the next upload binds again.
        BufferUploader.m_231208_();
    }

    /** The up to {@code MAX_PUSHERS} entities in range closest to the camera, flattened. */
    private static int collectPushers(ClientLevel level, Vec3 camPos, float partialTick) {
        // Entities for which m_5833_ is true, or with m_20205_ below 0.25, are skipped.
        PUSHER_SCRATCH.clear();
        double rangeSq = PUSHER_RANGE * PUSHER_RANGE;
        for (Entity entity : level.m_104735_()) {
            if (entity.m_5833_() || entity.m_20205_() < 0.25F) continue;
            if (entity.m_20238_(camPos) <= rangeSq) PUSHER_SCRATCH.add(entity);
        }
        // Sorting by distance happens only when more than 16 qualify; with 16 or fewer, all are
        // used in list order.
        if (PUSHER_SCRATCH.size() > MAX_PUSHERS) {
            PUSHER_SCRATCH.sort(Comparator.comparingDouble(e -> e.m_20238_(camPos)));
        }
        int count = Math.min(PUSHER_SCRATCH.size(), MAX_PUSHERS);
        for (int i = 0; i < count; i++) {
            Entity entity = PUSHER_SCRATCH.get(i);
            // Positions are interpolated with partialTick and made relative to the camera; the
            // radius is half of m_20205_ plus 0.55, so 0.6 gives 0.85.
            Vec3 pos = entity.m_20318_(partialTick);
            PUSHERS[i * 4] = (float) (pos.f_82479_ - camPos.f_82479_);
            PUSHERS[i * 4 + 1] = (float) (pos.f_82480_ - camPos.f_82480_);
            PUSHERS[i * 4 + 2] = (float) (pos.f_82481_ - camPos.f_82481_);
            PUSHERS[i * 4 + 3] = entity.m_20205_() * 0.5F + 0.55F;
        }
        // Cleared again, so the scratch list holds no entities between frames.
        PUSHER_SCRATCH.clear();
        return count;
    }
}
