package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryStack;

/**
 * Draws rain and snow with its own instanced shader instead of vanilla's weather.
 *
 * <p>In dimensions with skylight, {@link SkyLightVolume} is bound so the shader can tell where
 * precipitation is sheltered.
 */
public final class WeatherFx {
    /** Texture unit the 3D sky light volume is bound on. */
    private static final int SKY_UNIT = 1;

    /** Texture unit of the lightmap. */
    private static final int LIGHTMAP_UNIT = 2;

    /** Side of the wrapping box around the camera, in blocks. Travel wraps at four boxes. */
    private static final double BOX = 24.0;

    /** Drops at full rain. */
    private static final int RAIN_DROPS = 1600;

    /** Flakes at full snow. */
    private static final int SNOW_FLAKES = 700;

    /** Downward speed of a drop, blocks/second. */
    private static final float RAIN_FALL = 12.0f;

    /** Downward speed of a flake, blocks/second. */
    private static final float SNOW_FALL = 1.3f;

    /** {@code -Dvivsnature.debug.snow=true} draws snow wherever precipitation falls. */
    private static final boolean DEBUG_SNOW = Boolean.getBoolean("vivsnature.debug.snow");

    private static GlProgram program;
    private static int emptyVertexArray;

    /** Distance travelled by the precipitation, accumulated per frame and {@link #wrap wrapped}. */
    private static double travelX;
    private static double travelY;
    private static double travelZ;
    private static double lastSeconds = Double.NaN;
    private static boolean lastSnow;

    private WeatherFx() {
    }

    static void setProgram(GlProgram loaded) {
        if (program != null) {
            program.close();
        }
        program = loaded;
    }

    /**
     * Draws this frame's precipitation around {@code (camX, camY, camZ)}. Returns false when this
     * renderer is unavailable, disabled or a shader pack is in use, true otherwise.
     */
    public static boolean render(float partialTick, double camX, double camY, double camZ) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (program == null || level == null || !NatureConfig.isLoaded() || !NatureConfig.WEATHER_ENABLED.get()) {
            return false;
        }
        if (ShaderPackCompat.isShaderPackInUse()) {
            return false;
        }

        float rain = level.m_46722_(partialTick);
        // True means this renderer handled the frame, so nothing is drawn when there is no rain,
        // rather than falling back.
        if (rain <= 0.0f) {
            return true;
        }

        BlockPos at = BlockPos.m_274561_(camX, camY, camZ);
        Biome.Precipitation kind = level.m_204166_(at).m_203334_().m_264600_(at);
        if (kind == Biome.Precipitation.NONE) {
            return true;
        }
        boolean snow = kind == Biome.Precipitation.SNOW || DEBUG_SNOW;
        float amount = (snow ? NatureConfig.SNOW_AMOUNT : NatureConfig.RAIN_AMOUNT).get().floatValue();
        // Scaled by config amount and rain level, e.g. rain 0.5 at amount 1 gives 800 drops or 350
        // flakes.
        int drops = Math.round((snow ? SNOW_FLAKES : RAIN_DROPS) * amount * rain);
        if (drops <= 0) {
            return true;
        }

        // Wind pushes drops harder than flakes, and more so in gusts.
        float push = NatureConfig.WEATHER_WIND.get().floatValue() * WindState.strength
                * (snow ? 2.5f : 6.5f) * (1.0f + 2.5f * WindState.gust);
        float velocityX = WindState.directionX * push;
        float velocityZ = WindState.directionZ * push;
        float velocityY = -(snow ? SNOW_FALL : RAIN_FALL);

        // Clamped step; no movement on the first frame or after switching between rain and snow.
        double seconds = WindState.seconds();
        // A step clamped to [0, 0.25] s so a stall or a clock reset cannot jump the field. A
        // rain/snow switch skips one step.
        double delta = !Double.isNaN(lastSeconds) && snow == lastSnow
                ? Math.max(0.0, Math.min(0.25, seconds - lastSeconds))
                : 0.0;
        lastSeconds = seconds;
        lastSnow = snow;
        // Accumulated, so a wind change bends the course from the next frame on.
        travelX = wrap(travelX + velocityX * delta, BOX * 4.0);
        travelY = wrap(travelY + velocityY * delta, BOX * 4.0);
        travelZ = wrap(travelZ + velocityZ * delta, BOX * 4.0);

        // The sky light volume is only used in dimensions with skylight.
        boolean sky = level.m_6042_().f_223549_();
        if (sky) {
            SkyLightVolume.update(level, new Vec3(camX, camY, camZ));
            // If the volume has no texture yet, this falls back to the no-volume path below.
            sky = SkyLightVolume.textureId() != 0;
        }

        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        if (emptyVertexArray == 0) {
            // A core profile refuses to draw with VAO 0 bound.
            emptyVertexArray = GL30C.glGenVertexArrays();
        }

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        // Depth writes are off so overlapping translucent drops do not hide each other; they are
        // turned back on at the end.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        minecraft.f_91063_.m_109154_().m_109896_();
        int lightmap = RenderSystem.getShaderTexture(LIGHTMAP_UNIT);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + LIGHTMAP_UNIT);
        RenderSystem.bindTexture(lightmap);

        if (sky) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + SKY_UNIT);
            // Bound with raw GL because the target is GL_TEXTURE_3D; it is unbound after drawing
            // for the same reason.
            GL11C.glBindTexture(GL12.GL_TEXTURE_3D, SkyLightVolume.textureId());
        }
        // Unit 0 is left active, as the state code outside this method expects.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);

        GlProgram glProgram = program;
        GlStateManager._glUseProgram(glProgram.id);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(glProgram.uniform("uModelView"), false, RenderSystem.getModelViewMatrix().get(matrix));
            GL20C.glUniformMatrix4fv(glProgram.uniform("uProj"), false, RenderSystem.getProjectionMatrix().get(matrix));
        }
        // The camera is wrapped to one box; with travel, the shader places particles in a box that
        // follows the camera.
        GL20C.glUniform3f(glProgram.uniform("uCamera"), (float) wrap(camX, BOX), (float) wrap(camY, BOX), (float) wrap(camZ, BOX));
        GL20C.glUniform3f(glProgram.uniform("uTravel"), (float) travelX, (float) travelY, (float) travelZ);
        GL20C.glUniform3f(glProgram.uniform("uVelocity"), velocityX, velocityY, velocityZ);
        GL20C.glUniform4f(glProgram.uniform("uWeather"),
                snow ? 1.0f : 0.0f,
                NatureConfig.WEATHER_OPACITY.get().floatValue() * (snow ? 1.6f : 1.0f),
                // Wall-clock phase, wrapped to keep float precision.
                (float) wrap(seconds, 1000.0),
                NatureConfig.WEATHER_SIZE.get().floatValue());
        if (sky) {
            GL20C.glUniform3f(glProgram.uniform("uCameraMod"),
                    (float) wrap(camX, SkyLightVolume.SIZE),
                    (float) (camY - SkyLightVolume.minY()),
                    (float) wrap(camZ, SkyLightVolume.SIZE));
            GL20C.glUniform3f(glProgram.uniform("uVolume"),
                    SkyLightVolume.SIZE,
                    SkyLightVolume.height(),
                    SkyLightVolume.SIZE);
        } else {
            // A zero volume tells the shader there is no sky light volume.
            GL20C.glUniform3f(glProgram.uniform("uVolume"), 0.0f, 0.0f, 0.0f);
        }

        GL30C.glBindVertexArray(emptyVertexArray);
        // Four strip vertices per instance make one quad; positions come from the shader, so the
        // VAO is empty.
        GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, drops);
        GL30C.glBindVertexArray(0);

        // Reset the vertex buffer state cached by vanilla after binding our own array.
        BufferUploader.m_231208_();
        GlStateManager._glUseProgram(previousProgram);

        if (sky) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + SKY_UNIT);
            GL11C.glBindTexture(GL12.GL_TEXTURE_3D, 0);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        }
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        return true;
    }

    /** Wraps into {@code [0, period)}, also for negative values. */
    private static double wrap(double value, double period) {
        return value - Math.floor(value / period) * period;
    }
}
