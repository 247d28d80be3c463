/*
 * Adds two optional passes in dimensions whose id is listed in END_DIMENSIONS. They run only while
 * m_167685_ reports FogType.NONE and no shader pack is active. A fullscreen sky pass reads the
 * SceneCopy depth and draws with alpha blending and no depth test. An instanced mote pass draws
 * depth-tested quads with additive blending. Both share one empty vertex array, a time value
 * wrapped to PERIOD and the brightness setting, and each runs only when its program is loaded and
 * its strength is positive.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryStack;

/**
 * Void glow, stars and drifting motes for the configured End-like dimensions.
 */
public final class EndVoid {
    private static final int DEPTH_UNIT = 0;

    /** Side length of the wrapped box the motes drift in. */
    private static final double BOX = 48.0;

    /**
     * Seconds are wrapped to [0, 4800) so the float sent to the shaders keeps its precision.
     */
    private static final double PERIOD = 4800.0;
    /**
     * Mote count at full strength, scaled by END_MOTES.
     */
    private static final int MOTES = 420;

    private static GlProgram skyProgram;
    private static GlProgram moteProgram;
    private static int emptyVertexArray;

    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

    private EndVoid() {}

    /**
     * Closes both previous programs. A null program disables its pass.
     */
    static void setPrograms(GlProgram sky, GlProgram motes) {
        if (skyProgram != null) skyProgram.close();
        if (moteProgram != null) moteProgram.close();
        skyProgram = sky;
        moteProgram = motes;
    }

    private static boolean wantedIn(ClientLevel level) {
        // Matched by dimension id against the configured list.
        List<? extends String> dimensions = NatureConfig.END_DIMENSIONS.get();
        // An exact match against the string form of the dimension id.
        return dimensions.contains(level.m_46472_().m_135782_().toString());
    }

    public static void render(ClientLevel level, Matrix4f modelView, Matrix4f projection, Vec3 cameraPos) {
        Minecraft mc = Minecraft.m_91087_();
        if (level == null || !NatureConfig.isLoaded()) return;
        if (ShaderPackCompat.isShaderPackInUse()) return;
        if (!wantedIn(level)) return;
        if (mc.f_91063_.m_109153_().m_167685_() != FogType.NONE) return;

        float glow = NatureConfig.END_VOID_GLOW.get().floatValue();
        float stars = NatureConfig.END_STARS.get().floatValue();
        float motes = NatureConfig.END_MOTES.get().floatValue();
        // The sky pass needs glow or stars above zero, and the mote pass needs motes above zero.
        boolean sky = skyProgram != null && (glow > 0 || stars > 0);
        boolean drift = moteProgram != null && motes > 0;
        if (!sky && !drift) return;

        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        if (emptyVertexArray == 0) emptyVertexArray = GL30C.glGenVertexArrays();

        float seconds = (float) (WindState.seconds() % PERIOD);
        float brightness = NatureConfig.END_VOID_BRIGHTNESS.get().floatValue();

        // Shared by both passes: alpha is untouched and depth writes are off, so neither pass
        // writes depth.
        RenderSystem.disableCull();
        RenderSystem.colorMask(true, true, true, false);
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        GL30C.glBindVertexArray(emptyVertexArray);

        // Void glow and stars as a fullscreen pass, reading depth from the scene copy.
        if (sky && SceneCopy.capture(false)) {
            // Drawn over the whole screen regardless of stored depth, because the shader gets the
            // depth copy instead. If the capture fails, this pass is skipped but the motes still
            // draw.
            RenderSystem.disableDepthTest();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
            RenderSystem.bindTexture(SceneCopy.depthTextureId());

            GlProgram p = skyProgram;
            GlStateManager._glUseProgram(p.id);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer mat = stack.mallocFloat(16);
                GL20C.glUniformMatrix4fv(p.uniform("uModelView"), false, modelView.get(mat));
                GL20C.glUniformMatrix4fv(p.uniform("uInvProj"), false, INVERSE_PROJECTION
                        .set(projection)
                        .invert()
                        .get(mat));
            }
            GL20C.glUniform4f(
                    p.uniform("uVoid"),
                    (float) (cameraPos.f_82480_ - NatureConfig.END_VOID_LEVEL.get()),
                    NatureConfig.END_VOID_HEIGHT.get().floatValue(),
                    glow,
                    brightness);
            GL20C.glUniform4f(
                    p.uniform("uSky"),
                    stars,
                    seconds,
                    mc.f_91066_.m_193772_() * 16f,
                    0);
            GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        }

        // Motes: depth-tested so blocks hide them, blended additively.
        if (drift) {
            // Depth testing is turned back on after the sky pass disabled it.
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11C.GL_LEQUAL);
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);

            GlProgram p = moteProgram;
            GlStateManager._glUseProgram(p.id);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer mat = stack.mallocFloat(16);
                GL20C.glUniformMatrix4fv(p.uniform("uModelView"), false, modelView.get(mat));
                GL20C.glUniformMatrix4fv(p.uniform("uProj"), false, projection.get(mat));
            }
            // Each axis, y included, is wrapped into the 48-block box, so y = 100 gives 100 - 2 ×
            // 48 = 4.
            GL20C.glUniform3f(p.uniform("uCamera"), (float) wrap(cameraPos.f_82479_), (float) wrap(cameraPos.f_82480_), (float)
                    wrap(cameraPos.f_82481_));
            GL20C.glUniform4f(
                    p.uniform("uMotes"),
                    seconds,
                    NatureConfig.END_MOTE_SIZE.get().floatValue(),
                    NatureConfig.END_MOTE_GLOW.get().floatValue(),
                    brightness);
            // One 4-vertex strip per mote, with count = round(420 × motes) and at least 1. motes
            // 0.5 gives 210, and motes 0.001 gives round(0.42) = 0, raised to 1.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, Math.max(1, Math.round(MOTES * motes)));
        }

        // Restores defaults whether or not each pass ran.
        GL30C.glBindVertexArray(0);
        BufferUploader.m_231208_();
        GlStateManager._glUseProgram(previousProgram);

        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        RenderSystem.enableCull();
    }

    private static double wrap(double v) {
        // The result lies in [0, 48), so -1 gives 47.
        return v - Math.floor(v / BOX) * BOX;
    }
}
