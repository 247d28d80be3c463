package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryStack;

/**
 * Draws {@link GrassRenderer}'s water faces as a refracting surface.
 *
 * <p>The scene behind the water is captured before the translucent layer, either as a plain
 * copy ({@link SceneCopy}) or, under a shader pack, inside the pack's own shader
 * ({@link PackScene}). The water is then drawn as instanced faces per visible column.
 */
public final class WaterRenderer {
    /** Texture units this pass reads from. */
    private static final int NOISE_UNIT = 0;
    private static final int SCENE_COLOR_UNIT = 1;
    private static final int LIGHTMAP_UNIT = 2;
    private static final int SCENE_DEPTH_UNIT = 3;
    private static final int FLOW_UNIT = 4;
    private static final int CLOUD_UNIT = 5;

    /** Seconds per flow cycle. */
    private static final double FLOW_CYCLE_SECONDS = 3.0;

    /** Period, in blocks, the camera position is wrapped to before it reaches the shader. */
    private static final double WORLD_PERIOD = 512.0;

    /** Sent as {@code uWater.x}. */
    private static final float FLOW_RANGE = 240f;

    /** Blocks per second the falling-water term advances. */
    private static final double FALL_SPEED = 2.5;

    /** Wrap period of the falling-water term. */
    private static final double FALL_PERIOD = 8.0;

    private static final float TAU = (float) (Math.PI * 2.0);

    /** {@code -Dvivsnature.debug.flow=true} turns on the shader's flow debug flag. */
    private static final boolean DEBUG_FLOW = Boolean.getBoolean("vivsnature.debug.flow");

    private static GlProgram program;

    /** Scratch matrix for the inverse projection. */
    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

    /** Whether this frame's scene has been captured for refraction. Cleared in {@link #beginFrame}. */
    private static boolean sceneCaptured;

    /**
     * Set when {@link #render} ran before any scene capture this frame, so
     * {@link #afterBlockEntities} can capture one.
     */
    private static boolean hookMissing;

    /** Whether this frame's water is drawn inside the shader pack's program. */
    private static boolean packLit;

    private static int statFaces;

    private WaterRenderer() {}

    static void setProgram(GlProgram loaded) {
        if (program != null) {
            program.close();
        }
        program = loaded;
    }

    /** Whether there is anything for {@link #render} to do. */
    public static boolean isActive() {
        return program != null
                && NatureConfig.isLoaded()
                && NatureConfig.WATER_ENABLED.get()
                && GrassRenderer.noiseTextureId() != 0
                && ShaderPackCompat.waterAllowed();
    }

    /** Faces submitted by the last {@link #render}. */
    static int facesDrawn() {
        return statFaces;
    }

    /** Clears last frame's tracking flags at the start of level rendering. */
    public static void beginFrame() {
        sceneCaptured = false;
    }

    /**
     * Captures the scene before the translucent layer: inside the shader pack's program when one
     * is in use, otherwise as a plain copy.
     */
    public static void beforeTranslucentLayer() {
        if (ShaderPackCompat.isRenderingShadowPass()) {
            return;
        }

        // Reset each time the hook fires; set again by render only if it finds no capture.
        hookMissing = false;
        if (!isActive()) {
            return;
        }

        packLit = ShaderPackCompat.isShaderPackInUse();
        if (packLit) {
            ShaderInstance packShader = GameRenderer.m_172649_();
            // With no pack shader, sceneCaptured stays false and render then sets hookMissing, but
            // afterBlockEntities never captures under a pack, so no water is drawn.
            if (packShader != null) {
                packShader.m_173363_();
                sceneCaptured = PackScene.capture();
                packShader.m_173362_();
            }
            return;
        }

        sceneCaptured = SceneCopy.capture(true);
    }

    /**
     * Captures the scene here when {@link #render} found none earlier this frame and no shader
     * pack is in use.
     */
    public static void afterBlockEntities() {
        // Only a fallback: runs when render asked for a capture, none exists yet, and no pack is
        // in use, because a plain copy cannot stand in for the pack's scene.
        if (!hookMissing || sceneCaptured || !isActive() || ShaderPackCompat.isShaderPackInUse()) {
            return;
        }

        packLit = false;
        sceneCaptured = SceneCopy.capture(true);
    }

    /**
     * Draws this frame's water faces against the captured scene. Skipped during a shader pack's
     * shadow pass.
     */
    public static void render(Camera camera, Frustum frustum, Matrix4f modelView, Matrix4f projection, float partialTick) {
        // Reset first so every early return reports zero faces.
        statFaces = 0;

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || !isActive() || ShaderPackCompat.isRenderingShadowPass()) {
            return;
        }
        if (!sceneCaptured) {
            // No capture yet; let afterBlockEntities take one.
            hookMissing = true;
            return;
        }

        Vec3 cameraPos = camera.m_90583_();
        List<GrassColumn> visible = GrassRenderer.cache().collectWaterFaces(cameraPos, frustum);
        if (visible.isEmpty()) {
            return;
        }
        FrameProfiler.mark(FrameProfiler.Mark.WATER_START);

        // Under a shader pack the surface is drawn inside the pack's program.
        ShaderInstance packShader = packLit ? GameRenderer.m_172649_() : null;
        // packLit was decided at capture time; if the pack shader is gone by now, nothing is drawn
        // rather than mixing pipelines.
        if (packLit && packShader == null) {
            return;
        }
        if (packLit) {
            packShader.m_173363_();
            PackScene.restrict();
            // Clear the pack's bindings on every unit this pass uses.
            for (int unit = 0; unit <= CLOUD_UNIT; unit++) {
                bind(unit, 0);
            }
        }

        // Program and draw framebuffer are read back here and restored after drawing, so the
        // surrounding pass continues with its own state.
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);

        RenderTarget translucent = minecraft.f_91060_.m_109828_();
        RenderTarget target = translucent != null ? translucent : minecraft.m_91385_();
        // Under a pack keep the pack's draw framebuffer; otherwise draw into the translucent
        // target, or the main one when there is none.
        int targetBuffer = packLit ? previousDraw : target.f_83920_;
        if (previousDraw != targetBuffer) {
            // Only the draw binding changes, and the read binding
            // is left alone.
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, targetBuffer);
        }

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        // Pull the surface slightly toward the camera.
        RenderSystem.polygonOffset(-1.0f, -4.0f);
        RenderSystem.enablePolygonOffset();

        // Turn the lightmap on so its texture id can be read back.
        minecraft.f_91063_.m_109154_().m_109896_();
        // Must follow the lightmap turn-on above; before it, slot 2 may not hold the lightmap
        // texture.
        int lightmap = RenderSystem.getShaderTexture(2);

        bind(LIGHTMAP_UNIT, lightmap);
        bind(SCENE_COLOR_UNIT, packLit ? PackScene.textureId() : SceneCopy.colorTextureId());
        bind(SCENE_DEPTH_UNIT, packLit ? PackScene.depthTextureId() : SceneCopy.depthTextureId());
        bind(FLOW_UNIT, FlowField.textureId());
        // With no cloud texture, unit 5 keeps what it held; under a pack it was cleared to 0
        // above.
        if (SkyLighting.cloudTextureId() != 0) {
            bind(CLOUD_UNIT, SkyLighting.cloudTextureId());
        }
        // Bound last so that unit 0 is the active texture unit when drawing starts.
        bind(NOISE_UNIT, GrassRenderer.noiseTextureId());

        GlProgram glProgram = program;
        GlStateManager._glUseProgram(glProgram.id);

        setUniforms(glProgram, level, camera, cameraPos, modelView, projection, partialTick,
                packLit ? PackScene.width() : target.f_83915_, packLit ? PackScene.height() : target.f_83916_);

        // Floored, not truncated, so negative coordinates land on the block the camera is in, e.g.
        // -0.3 gives -1.
        int camBlockX = Mth.m_14107_(cameraPos.f_82479_);
        int camBlockY = Mth.m_14107_(cameraPos.f_82480_);
        int camBlockZ = Mth.m_14107_(cameraPos.f_82481_);
        int uColumnRel = glProgram.uniform("uColumnRel");
        int uColumnWorld = glProgram.uniform("uColumnWorld");

        int faces = 0;
        for (int i = 0; i < visible.size(); i++) {
            GrassColumn column = visible.get(i);

            // Column origin relative to the camera block, so the vertex shader works in small
            // integers.
            int originX = column.chunkX << 4;
            int originZ = column.chunkZ << 4;
            GL20C.glUniform3i(uColumnRel, originX - camBlockX, -camBlockY, originZ - camBlockZ);
            GL20C.glUniform2i(uColumnWorld, originX, originZ);

            GL30C.glBindVertexArray(column.waterFaces.vao());
            // Each instance is one face of 12 vertices, i.e. four triangles; the instance count is
            // the column's face count.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES, 0, 12, column.waterFaces.count());
            faces += column.waterFaces.count();
        }
        statFaces = faces;
        FrameProfiler.mark(FrameProfiler.Mark.WATER_END);

        GL30C.glBindVertexArray(0);

        // Reset the vertex buffer state cached by vanilla after binding our own arrays.
        BufferUploader.m_231208_();

        GlStateManager._glUseProgram(previousProgram);
        RenderSystem.polygonOffset(0.0f, 0.0f);
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableCull();
        if (previousDraw != targetBuffer) {
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);
        }
        if (packLit) {
            // Undoes PackScene.restrict and releases the pack shader in the reverse order they
            // were set up.
            PackScene.end();
            packShader.m_173362_();
        }
    }

    private static void setUniforms(GlProgram glProgram, ClientLevel level, Camera camera, Vec3 cameraPos, Matrix4f modelView, Matrix4f projection, float partialTick, int width, int height) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(glProgram.uniform("uModelView"), false, modelView.get(matrix));
            GL20C.glUniformMatrix4fv(glProgram.uniform("uProj"), false, projection.get(matrix));
            // The scratch matrix is overwritten from projection each call, so earlier contents
            // never leak into the result; the buffer is reused because each upload reads it right
            // away.
            GL20C.glUniformMatrix4fv(glProgram.uniform("uInvProj"), false, INVERSE_PROJECTION.set(projection).invert().get(matrix));
        }

        // Fractional part of the camera, in [0, 1); with uColumnRel the shader gets
        // camera-relative positions without large floats.
        GL20C.glUniform3f(glProgram.uniform("uCamFrac"),
                (float) (cameraPos.f_82479_ - Mth.m_14107_(cameraPos.f_82479_)),
                (float) (cameraPos.f_82480_ - Mth.m_14107_(cameraPos.f_82480_)),
                (float) (cameraPos.f_82481_ - Mth.m_14107_(cameraPos.f_82481_)));
        GL20C.glUniform2f(glProgram.uniform("uScreenSize"), width, height);
        GL20C.glUniform4f(glProgram.uniform("uPack"), packLit ? 1.0f : 0.0f, 0.0f, 0.0f, 0.0f);

        float[] fogColor = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(glProgram.uniform("uFogColor"), fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        GL20C.glUniform2f(glProgram.uniform("uFogRange"), RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
        GL20C.glUniform1i(glProgram.uniform("uFogShape"), RenderSystem.getShaderFogShape().m_202324_());

        // Absorption coefficient derived from the configured visibility.
        float absorption = 3.5f / NatureConfig.WATER_VISIBILITY.get().floatValue();
        GL20C.glUniform1f(glProgram.uniform("uSoften"), NatureConfig.WATER_SOFTEN.get().floatValue());
        GL20C.glUniform4f(glProgram.uniform("uWater"),
                FLOW_RANGE,
                absorption,
                NatureConfig.WATER_REFRACTION.get().floatValue(),
                NatureConfig.WATER_REFLECTION.get().floatValue());

        // `uWaves.y` is the phase within the flow cycle.
        double seconds = WindState.seconds();
        // Phase in [0, 1) for non-negative seconds, e.g. 7.5 s gives 0.5, since 7.5 / 3 = 2.5.
        float cyclePhase = (float) ((seconds / FLOW_CYCLE_SECONDS) % 1.0);
        GL20C.glUniform4f(glProgram.uniform("uWaves"),
                NatureConfig.WATER_WAVES.get().floatValue(),
                cyclePhase,
                NatureConfig.WATER_FLOW_SPEED.get().floatValue() * (float) FLOW_CYCLE_SECONDS,
                NatureConfig.WATER_FOAM.get().floatValue());

        // Wind drift, wrapped to the noise tile.
        float tile = 32.0f;
        double drift = seconds * 0.9 * NatureConfig.WIND_SPEED.get();
        GL20C.glUniform4f(glProgram.uniform("uDrift"),
                wrap(-WindState.directionX * drift, tile),
                wrap(-WindState.directionZ * drift, tile),
                wrap(WindState.directionZ * drift * 0.45, tile),
                wrap(-WindState.directionX * drift * 0.45, tile));

        GL20C.glUniform4f(glProgram.uniform("uSwell"),
                NatureConfig.WATER_WAVE_HEIGHT.get().floatValue(),
                NatureConfig.WATER_REFLECT_SCENE.get() ? 1.0f : 0.0f,
                WindState.gust,
                DEBUG_FLOW ? 1.0f : 0.0f);
        // y and z are time phases wrapped to their periods.
        GL20C.glUniform4f(glProgram.uniform("uFoam"),
                NatureConfig.WATER_SHORE_FOAM.get().floatValue(),
                wrap(seconds * 1.1, Math.PI * 2.0),
                wrap(seconds * 0.35, 32.0),
                0.0f);

        // Camera position wrapped to WORLD_PERIOD; w is the falling-water phase.
        GL20C.glUniform4f(glProgram.uniform("uCameraMod"),
                wrap(cameraPos.f_82479_, WORLD_PERIOD),
                wrap(cameraPos.f_82480_, WORLD_PERIOD),
                wrap(cameraPos.f_82481_, WORLD_PERIOD),
                wrap(seconds * FALL_SPEED, FALL_PERIOD));

        // Sun direction by day; below the horizon the opposite direction is used, dimmed by
        // the moon's brightness.
        float dayAngle = level.m_46942_(partialTick) * TAU;
        float sunX = -(float) Math.sin(dayAngle);
        float sunY = (float) Math.cos(dayAngle);
        float clear = 1f - level.m_46722_(partialTick);
        // At dayAngle 0 the sun is straight up (sunY 1); past a quarter turn sunY goes negative
        // and the mirrored vector is the moon.
        if (sunY >= 0f) {
            GL20C.glUniform4f(glProgram.uniform("uSun"), sunX, sunY, 0f, clear);
        } else {
            GL20C.glUniform4f(glProgram.uniform("uSun"), -sunX, -sunY, 0f, clear * 0.3f * level.m_46940_());
        }

        // `w` flags that the camera is underwater.
        Vec3 sky = level.m_171660_(cameraPos, partialTick);
        boolean submerged = camera.m_167685_() == FogType.WATER;
        GL20C.glUniform4f(glProgram.uniform("uSky"), (float) sky.f_82479_, (float) sky.f_82480_, (float) sky.f_82481_, submerged ? 1f : 0f);

        // Height of the cloud base above the camera, or far below when there is none.
        float cloudAbove = Float.isNaN(SkyLighting.cloudBase) ? -1.0e6f : SkyLighting.cloudBase - (float) cameraPos.f_82480_;
        GL20C.glUniform4f(glProgram.uniform("uSkyShadow"),
                SkyLighting.cloudTextureId() != 0 ? SkyLighting.shadowStrength : 0.0f,
                SkyLighting.directional,
                SkyLighting.tint,
                0f);
        GL20C.glUniform4f(glProgram.uniform("uSkySun"), SkyLighting.sunX, SkyLighting.sunY, SkyLighting.sunZ, SkyLighting.daylight);
        GL20C.glUniform4f(glProgram.uniform("uSkyCloud"), SkyLighting.cloudU, SkyLighting.cloudV, cloudAbove, 0f);
    }

    private static void bind(int unit, int texture) {
        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
        RenderSystem.bindTexture(texture);
    }

    /** Wraps into {@code [0, period)}, also for negative values. */
    private static float wrap(double value, double period) {
        // For example, wrap(-1, 512) gives 511; a float result can round up to period itself for
        // values just below 0.
        return (float) (value - Math.floor(value / period) * period);
    }
}
