package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryStack;

/**
 * Shader-drawn explosion clouds. Each blast is rendered as instanced quads
 * from a single program: an opaque pass of puffs with depth writes, then
 * additive layers on top.
 */
public final class ExplosionFx {

    /** Bloom radius per unit of explosion power (power 4 = creeper ~ 5.2). */
    private static final float RADIUS_PER_POWER = 1.3F;

    /** How many seconds an explosion survives before being swept. */
    private static final double LIFETIME = 4.0;

    /** Cap on how many explosions to animate at once. */
    private static final int MAX_ACTIVE = 48;

    private record Blast(double x, double y, double z, float radius, double start, float seed) {}

    private static final List<Blast> ACTIVE = new ArrayList<>();

    private static GlProgram program;
    private static int emptyVertexArray;

    /** One-shot announcement of the first cloud, see {@link #add}. */
    private static boolean announced;

    private ExplosionFx() {}

    static void setProgram(GlProgram loaded) {
        if (ExplosionFx.program != null) ExplosionFx.program.close();
        ExplosionFx.program = loaded;
    }

    /** Whether explosions should be rendered at all. A shader pack in use
     * disables them. */
    public static boolean isActive() {
        return program != null
                && NatureConfig.isLoaded()
                && NatureConfig.EXPLOSIONS_ENABLED.get()
                && !ShaderPackCompat.isShaderPackInUse();
    }

    /**
     * Adds a small blast at the given point, unless a blast that started
     * less than a second ago already covers it. Emitter puffs are larger.
     *
     * @return false if the effect is inactive
     */
    public static boolean puff(double x, double y, double z, boolean emitter) {
        if (!isActive()) return false;
        double now = WindState.seconds();
        for (Blast blast : ACTIVE) {
            double reach = Math.max(3.0, blast.radius);
            double ex = blast.x - x;
            double ey = blast.y - y;
            double ez = blast.z - z;
            // A blast only absorbs a puff during its first second, and only if it has already
            // started. Reach is at least 3 blocks, so small blasts still merge puffs that land
            // nearby.
            if (now - blast.start < 1.0 && now >= blast.start
                    && ex * ex + ey * ey + ez * ez < reach * reach) {
                // A merged puff still reports true: the effect is active, it just adds no new
                // blast.
                return true;
            }
        }
        add(x, y, z, emitter ? 4.0F : 1.6F);
        return true;
    }

    public static void add(double x, double y, double z, float power) {
        if (!isActive()) return;
        if (ACTIVE.size() >= MAX_ACTIVE) {
            // At MAX_ACTIVE the oldest blast is evicted, since blasts are appended in start order.
            // The list never holds more than 48.
            ACTIVE.remove(0);
        }
        if (!announced) {
            announced = true;
            VivsNature.LOGGER.info("First explosion drawn by Viv's Nature, power {}", power);
        }
        double now = WindState.seconds();
        // Radius is floored at 0.6. Power 4 at scale 1.0 gives 4 * 1.3 = 5.2, and an emitter puff
        // (power 4.0) gives the same size as a creeper.
        float radius = Math.max(0.6F, power * RADIUS_PER_POWER * NatureConfig.EXPLOSION_SCALE.get().floatValue());
        // seed mixes position and start time so blasts look different
        float seed = (float) Math.abs((x * 13.7 + y * 5.1 + z * 29.3 + now * 3.0) % 1000.0);
        // The modulo runs before abs, so the seed stays in [0, 1000) even for negative
        // coordinates.
        ACTIVE.add(new Blast(x, y, z, radius, now, seed));
    }

    /**
     * Draws all active blasts, dropping expired ones first. The first pass
     * draws the puffs unblended with depth writes; the second draws additive
     * layers without depth writes, one of them also without the depth test.
     * GL state is restored afterwards.
     */
    public static void render(Matrix4f modelView, Matrix4f projection, Vec3 cameraPos) {
        if (ACTIVE.isEmpty()) return;
        double now = WindState.seconds();
        // Sweeps blasts older than LIFETIME, and also blasts whose start lies more than a second
        // ahead of now, so a clock that moves backwards cannot leave a blast stuck in the list.
        ACTIVE.removeIf(blast -> now - blast.start > LIFETIME || now < blast.start - 1.0);
        if (ACTIVE.isEmpty() || program == null) return;

        // The caller's program is saved here and put back at the end, so later vanilla rendering
        // runs with the program it expects.
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);

        // The vertex array is created lazily on the first render and then kept for reuse. Zero
        // means it has not been made yet.
        if (emptyVertexArray == 0) {
            // no vertex attributes: the quads come from the vertex shader
            emptyVertexArray = GL30C.glGenVertexArrays();
        }

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        RenderSystem.disableCull();
        // leave the target's alpha untouched
        RenderSystem.colorMask(true, true, true, false);

        GlProgram p = program;
        // Uniforms below apply to the program in use, so it has to be bound before any glUniform
        // call.
        GlStateManager._glUseProgram(p.id);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            // The same stack buffer is refilled for each matrix. That works because each upload
            // reads it right away.
            GL20C.glUniformMatrix4fv(p.uniform("uModelView"), false, modelView.get(matrix));
            GL20C.glUniformMatrix4fv(p.uniform("uProj"), false, projection.get(matrix));
        }
        // pass the current vanilla fog to the shader
        float[] fogColor = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(p.uniform("uFogColor"), fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        GL20C.glUniform2f(p.uniform("uFogRange"),
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
        GL20C.glUniform1i(p.uniform("uFogShape"), RenderSystem.getShaderFogShape().m_202324_());

        GL30C.glBindVertexArray(emptyVertexArray);

        float density = NatureConfig.EXPLOSION_DENSITY.get().floatValue();
        int uCenter = p.uniform("uCenter");
        int uBoom = p.uniform("uBoom");

        // -- pass 1: puffs, unblended, with depth writes --------------------
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        for (Blast blast : ACTIVE) {
            // Centers are sent relative to the camera, so float precision holds up far from the
            // world origin.
            GL20C.glUniform3f(
                    uCenter,
                    (float) (blast.x - cameraPos.f_82479_),
                    (float) (blast.y - cameraPos.f_82480_),
                    (float) (blast.z - cameraPos.f_82481_));
            GL20C.glUniform4f(uBoom, blast.radius, (float) (now - blast.start), blast.seed, 0.0F);
            // instance count grows with blast size, clamped to 40..1400
            int puffs = Math.max(40,
                    Math.min(1400, Math.round(460.0F * density * (float) Math.pow(blast.radius / 5.0, 1.2))));
            // Each instance is one 4-vertex strip quad. Its position comes from the shader, which
            // uses gl_InstanceID and uBoom.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, puffs);
        }

        // -- pass 2: additive layers, no depth writes -----------------------
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11C.GL_ONE, GL11C.GL_ONE);
        RenderSystem.depthMask(false);
        for (Blast blast : ACTIVE) {
            float age = (float) (now - blast.start);
            GL20C.glUniform3f(
                    uCenter,
                    (float) (blast.x - cameraPos.f_82479_),
                    (float) (blast.y - cameraPos.f_82480_),
                    (float) (blast.z - cameraPos.f_82481_));
            // the layer mode goes in uBoom.w
            GL20C.glUniform4f(uBoom, blast.radius, age, blast.seed, 1.0F);
            // Mode 1 draws at least 12 instances, even when density is very low or zero.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, Math.max(12, Math.round(70.0F * density)));
            GL20C.glUniform4f(uBoom, blast.radius, age, blast.seed, 3.0F);
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, 1);
            GL20C.glUniform4f(uBoom, blast.radius, age, blast.seed, 4.0F);
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, 8);
            // mode 2 is drawn over everything
            RenderSystem.disableDepthTest();
            GL20C.glUniform4f(uBoom, blast.radius, age, blast.seed, 2.0F);
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, 1);
            // Depth testing is turned back on right after mode 2, so the next blast's modes 1, 3
            // and 4 are still depth tested.
            RenderSystem.enableDepthTest();
        }

        // -- restore state ---------------------------------------------------
        GL30C.glBindVertexArray(0);
        // The vertex array and program were changed behind the buffer uploader's back, so its
        // cached state is reset before vanilla draws again.
        BufferUploader.m_231208_();
        GlStateManager._glUseProgram(previousProgram);
        // Restores the full color mask that was narrowed to leave alpha alone, along with depth
        // writes and the default blending.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
    }

}
