package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

/**
 * Per-frame sky lighting: derives the sun, daylight, rain and cloud terms once in update(), pushes
 * them to the vanilla shaders in apply(), and multiplies them onto the scene in
 * renderTerrainPass(). All state is static and set on the render thread.
 */
public final class SkyLighting {
    private static final ResourceLocation CLOUDS = new ResourceLocation("textures/environment/clouds.png");
    /** World size of one cell of the cloud pattern, in blocks. */
    static final float CLOUD_CELL = 12f;
    /** The period, in cells, at which the cloud pattern position wraps. */
    static final float CLOUD_CELLS = 256f;
    /** Texture unit the cloud pattern is bound to for the vanilla shaders. */
    private static final int CLOUD_SAMPLER = 7;

    /** Units of the terrain pass: scene depth, lightmap, cloud pattern, light volume. */
    private static final int DEPTH_UNIT = 0;
    private static final int LIGHTMAP_UNIT = 1;
    private static final int CLOUD_UNIT = 2;
    private static final int VOLUME_UNIT = 3;

    /** Second range term handed to the terrain pass. */
    private static final float NORMAL_RANGE = 192f;

    /** GL texture handle of the cloud pattern, or 0 when it is not loaded. */
    private static int cloudTexture;
    /** The fullscreen terrain-lighting program, or {@code null} when none is loaded. */
    private static GlProgram terrainProgram;
    /** Empty VAO for the fullscreen terrain pass; core profiles need one bound to draw. */
    private static int emptyVertexArray;
    /** False in dimensions without sky light, where the terrain pass does not apply. */
    private static boolean skyLit;
    /** True once this frame's terrain pass has darkened the colour buffer. */
    private static boolean terrainPassRan;
    /** Scratch matrix for the inverse projection, rebuilt on each terrain pass. */
    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

    /**
     * Unit direction towards the sun in the X/Y plane. It starts pointing straight up so the
     * shaders read a sane value before the first update().
     */
    static float sunX, sunY = 1f, sunZ;
    /** 0 at night, rising to 1 once the sun is well above the horizon. */
    static float daylight;
    /** Cloud-shadow strength, already gated to daylight and the presence of real clouds. */
    static float shadowStrength;
    /** Direct sun strength on the ground, and its colour tint, already gated to daylight. */
    static float directional, tint;
    /** Cloud-pattern position, in [0, CLOUD_CELLS) cells. */
    static float cloudU, cloudV;
    /** Absolute Y of the cloud layer, or NaN when the dimension has none. */
    static float cloudBase = Float.NaN;
    /**
     * True only when the effects are usable, the pattern loaded, the dimension has a cloud layer
     * and clouds are not switched off in the options.
     */
    static boolean cloudsOn;

    private SkyLighting() {}

    /** Loads or reloads the cloud pattern. Safe to call repeatedly (resource reloads). */
    public static void reload(ResourceManager resources) {
        // The old handle is released before loading, so a failed reload leaves cloudTexture at 0
        // rather than pointing at a freed texture.
        if (cloudTexture != 0) {
            TextureUtil.releaseTextureId(cloudTexture);
            cloudTexture = 0;
        }
        try (InputStream in = resources.m_215593_(CLOUDS).m_215507_()) {
            NativeImage image = NativeImage.m_85058_(in);
            int id = TextureUtil.generateTextureId();
            TextureUtil.prepareImage(id, image.m_84982_(), image.m_85084_());
            image.m_85013_(0, 0, 0, 0, 0, image.m_84982_(), image.m_85084_(), true, false, false, true);
            cloudTexture = id;
        } catch (IOException e) {
            VivsNature.LOGGER.error("Could not load the cloud pattern: cloud shadows and soft clouds are disabled", e);
        }
    }

    /** Hands over the compiled terrain-lighting program, closing any it replaces. */
    static void setTerrainProgram(GlProgram loaded) {
        // This class owns the program it holds and closes the one it replaces. Passing null
        // unloads the pass.
        if (terrainProgram != null) {
            terrainProgram.close();
        }
        terrainProgram = loaded;
    }

    static int cloudTextureId() {
        return cloudTexture;
    }

    /** Whether the terrain pass actually ran this frame. */
    public static boolean terrainPassRan() {
        return terrainPassRan;
    }

    /**
     * Derives this frame's sky terms. When the effects are unusable the terms are zeroed rather
     * than left over, so the shaders read neutral values instead of stale lighting.
     */
    public static void update(ClientLevel level, Vec3 cameraPos, float partialTick, int renderTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean usable = NatureConfig.isLoaded() && !ShaderPackCompat.isShaderPackInUse();

        // Vanilla's own day arc: the angle the sky sun and moon turn on.
        float dayAngle = level.m_46942_(partialTick) * 6.2831855F;
        // Celestial angle 0 gives dayAngle 0, so sunX 0 and sunY 1 (sun overhead). Angle 0.25
        // gives pi/2, so sunX -1 and sunY 0 (on the horizon).
        sunX = -(float) Math.sin(dayAngle);
        sunY = (float) Math.cos(dayAngle);
        sunZ = 0f;
        float clear = 1f - level.m_46722_(partialTick); // 1 clear, 0 full rain

        // Fade in as the sun rises and out as it sets.
        daylight = usable ? smoothstep(-0.05f, 0.25f, sunY) : 0f;

        // Only dimensions with sky light get the ground lighting.
        skyLit = level.m_6042_().f_223549_();

        // NaN disables the cloud clamp.
        cloudBase = level.m_104583_().m_108871_();
        cloudsOn = usable && cloudTexture != 0 && !Float.isNaN(cloudBase)
                && minecraft.f_91066_.m_92174_() != CloudStatus.OFF;

        // Scroll the cloud pattern slowly along X with time.
        double drift = (renderTick + partialTick) * 0.03;
        // Camera X 100 with no drift gives 100 / 12 = 8.33 cells. Wrapping keeps the value in [0,
        // 256) so the float keeps its precision far from the origin.
        cloudU = wrap((cameraPos.f_82479_ + drift) / CLOUD_CELL, CLOUD_CELLS);
        cloudV = wrap(cameraPos.f_82481_ / CLOUD_CELL + 0.33, CLOUD_CELLS);

        // Rain weakens the cloud shadows; it dims the sun and its tint fully.
        shadowStrength = cloudsOn && NatureConfig.CLOUD_SHADOWS.get()
                ? NatureConfig.CLOUD_SHADOW_STRENGTH.get().floatValue()
                        * daylight * (1f - 0.80f * (1f - clear))
                : 0f;
        directional = usable
                ? NatureConfig.SUN_DIRECTION.get().floatValue() * daylight * clear : 0f;
        tint = usable ? NatureConfig.LIGHT_WARMTH.get().floatValue() * daylight * clear : 0f;

        // Reset every frame, so terrainPassRan() reports only a pass that ran after this update.
        terrainPassRan = false;
    }

    /**
     * Binds the cloud pattern and pushes the sky terms to the shaders that read them.
     *
     * @param inWorld true when terrain is about to be drawn, so the shadows apply; false otherwise.
     */
    public static void apply(Vec3 cameraPos, boolean inWorld) {
        if (cloudTexture != 0) {
            RenderSystem.setShaderTexture(CLOUD_SAMPLER, cloudTexture);
        }
        // A sentinel far below the world makes the cloud clamp a no-op.
        float cloudAbove = Float.isNaN(cloudBase) ? -1e6f : cloudBase - (float) cameraPos.f_82480_;
        set(GameRenderer.m_172661_(), inWorld, cloudAbove);
        set(GameRenderer.m_172664_(), inWorld, cloudAbove);
        set(GameRenderer.m_172667_(), inWorld, cloudAbove);
        set(GameRenderer.m_172670_(), inWorld, cloudAbove);
        set(GameRenderer.m_172682_(), inWorld, cloudAbove);
        set(GameRenderer.m_172679_(), inWorld, cloudAbove);
        set(GameRenderer.m_172676_(), inWorld, cloudAbove);
        set(GameRenderer.m_172673_(), inWorld, cloudAbove);
        set(GameRenderer.m_172658_(), inWorld, cloudAbove);
    }

    private static void set(ShaderInstance shader, boolean inWorld, float cloudAbove) {
        if (shader == null) {
            return;
        }
        Uniform shadow = shader.m_173348_("VivsShadow");
        Uniform sun = shader.m_173348_("VivsSunLight");
        Uniform cloud = shader.m_173348_("VivsCloud");
        // All three uniforms must be present, or nothing on this shader is touched.
        if (shadow == null || sun == null || cloud == null) {
            return; // shaders without these uniforms are left alone
        }
        // Outside the world pass, shadow, sun and tint are zeroed, while the sun and cloud vectors
        // are still sent.
        if (inWorld) {
            shadow.m_5805_(shadowStrength, directional, tint, 0f);
        } else {
            shadow.m_5805_(0f, 0f, 0f, 0f);
        }
        sun.m_5805_(sunX, sunY, sunZ, daylight);
        cloud.m_5805_(cloudU, cloudV, cloudAbove, 0f);
    }

    /**
     * Multiplies the sky lighting (cloud shadows, sun direction and warmth) onto the scene colour
     * in one fullscreen pass, using the scene depth and the sky light volume.
     */
    public static void renderTerrainPass(ClientLevel level, Matrix4f modelView, Matrix4f projection, Vec3 cameraPos) {
        // Skipped when no program is loaded, the dimension has no sky light, or every term is
        // zero, since the pass would change nothing.
        if (terrainProgram == null || !skyLit || shadowStrength <= 0f && directional <= 0f && tint <= 0f) {
            return;
        }
        { long start = FrameProfiler.clock();
          SkyLightVolume.update(level, cameraPos);
          FrameProfiler.cpu(FrameProfiler.Cpu.LIGHT, FrameProfiler.clock() - start); }
        FrameProfiler.mark(FrameProfiler.Mark.SKY_START);
        // Returns before any GL state is changed here, so there is nothing to restore.
        if (SkyLightVolume.textureId() == 0 || !SceneCopy.capture(false)) {
            return; // the pass needs both the light volume and the depth copy
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Saved so the caller's program is restored after the draw.
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);

        if (emptyVertexArray == 0) {
            emptyVertexArray = GL30C.glGenVertexArrays();
        }

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // Leave alpha untouched.
        RenderSystem.colorMask(true, true, true, false);
        // Multiply the output onto the scene colour.
        RenderSystem.enableBlend();
        // Blending gives src*dst + dst*src = 2*src*dst, so a shader output of 0.5 leaves the
        // colour unchanged, below 0.5 darkens and above 0.5 brightens.
        RenderSystem.blendFunc(GL11C.GL_DST_COLOR, GL11C.GL_SRC_COLOR);
        // Make sure the lightmap is bound, then reuse it on this pass's unit.
        minecraft.f_91063_.m_109154_().m_109896_();
        // Reads whatever texture sits on shader sampler 2 after the lightmap is turned on above.
        int lightmap = RenderSystem.getShaderTexture(2);
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + LIGHTMAP_UNIT);
        RenderSystem.bindTexture(lightmap);
        if (cloudTexture != 0) {
            // Bound here directly rather than relying on apply().
            RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + CLOUD_UNIT);
            RenderSystem.bindTexture(cloudTexture);
        }
        // The volume is a 3D texture, and RenderSystem's binding cache only knows 2D.
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + VOLUME_UNIT);
        // This raw bind bypasses the cache, so it is undone with a raw unbind after the draw.
        GL11C.glBindTexture(org.lwjgl.opengl.GL12.GL_TEXTURE_3D, SkyLightVolume.textureId());
        // The copied scene depth.
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + DEPTH_UNIT);
        // Depth is bound last so unit 0 is the active one when the program runs.
        RenderSystem.bindTexture(SceneCopy.depthTextureId());

        GlProgram program = terrainProgram;
        GlStateManager._glUseProgram(program.id);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(program.uniform("uModelView"), false, modelView.get(matrix));
            // The same 16-float buffer serves both matrices. Each get() fills it just before its
            // upload.
            GL20C.glUniformMatrix4fv(program.uniform("uInvProj"), false,
                    INVERSE_PROJECTION.set(projection).invert().get(matrix));
        }
        // X and Z wrap to 256, matching the volume's 256-wide footprint. Y is measured from the
        // volume's base.
        GL20C.glUniform3f(program.uniform("uCameraMod"),
                wrap(cameraPos.f_82479_, SkyLightVolume.SIZE),
                (float) (cameraPos.f_82480_ - SkyLightVolume.minY()),
                wrap(cameraPos.f_82481_, SkyLightVolume.SIZE));
        GL20C.glUniform3f(program.uniform("uVolume"),
                SkyLightVolume.SIZE, SkyLightVolume.height(), SkyLightVolume.SIZE);
        GL20C.glUniform4f(program.uniform("uRange"),
                SkyLightVolume.RANGE, NORMAL_RANGE, 0f, 0f);

        // Same cloud-height value and sentinel as apply().
        float cloudAbove = Float.isNaN(cloudBase) ? -1e6f : cloudBase - (float) cameraPos.f_82480_;
        GL20C.glUniform4f(program.uniform("uSkyShadow"),
                cloudTexture != 0 ? shadowStrength : 0f, directional, tint, 0f);
        GL20C.glUniform4f(program.uniform("uSkySun"), sunX, sunY, sunZ, daylight);
        GL20C.glUniform4f(program.uniform("uSkyCloud"), cloudU, cloudV, cloudAbove, 0f);

        // Vanilla's current fog, so the shading fades with the terrain.
        float[] fogColor = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(program.uniform("uFogColor"),
                fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        GL20C.glUniform2f(program.uniform("uFogRange"),
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
        GL20C.glUniform1i(program.uniform("uFogShape"), RenderSystem.getShaderFogShape().m_202324_());

        GL30C.glBindVertexArray(emptyVertexArray);
        // No vertex attributes are used, only the three vertices of one triangle drawn with the
        // empty VAO.
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        terrainPassRan = true;
        FrameProfiler.mark(FrameProfiler.Mark.SKY_END);

        GL30C.glBindVertexArray(0);
        BufferUploader.m_231208_();

        GlStateManager._glUseProgram(previousProgram);

        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + VOLUME_UNIT);
        GL11C.glBindTexture(org.lwjgl.opengl.GL12.GL_TEXTURE_3D, 0);
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        // Restores fixed defaults, not the values that were active before the pass.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    /**
     * Result lies in [0, period) for negatives too, so -5 with period 256 gives 251.
     */
    private static float wrap(double value, double period) {
        return (float)(value - Math.floor(value / period) * period);
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // Needs edge0 != edge1. Inputs outside the edges clamp to 0 or 1.
        float t = Math.min(1f, Math.max(0f, (value - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }

    /** Binds the cloud pattern to a texture unit with repeat wrapping. */
    static void bindCloudTexture(int unit) {
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + unit);
        RenderSystem.bindTexture(cloudTexture);
        // Pattern coordinates wrap, so repeat sampling keeps the tiling seamless.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
    }
}
