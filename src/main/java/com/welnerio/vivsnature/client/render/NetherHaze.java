/*
 * Draws a depth-aware haze over the frame in the listed dimensions as one full-screen triangle,
 * using a shader program handed in through setProgram. render returns early unless every gate
 * passes. It then copies the scene depth, builds the shared noise texture and empty vertex array
 * on first use, sets blend and texture state, fills the uniforms and draws. Afterwards it puts the
 * GL state back to fixed defaults. The program, texture and vertex array are static and shared by
 * every call, so all calls belong on the thread that owns the GL context.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Distance haze laid over the scene in the configured dimensions.
 *
 * <p>A full-screen pass reads the scene depth, marches the configured
 * number of steps per pixel through a tiling 3D noise texture whose cells
 * are stretched along x and slanted, and blends a fog-coloured haze onto
 * the frame. Wind moves the sample position through the noise rather than
 * the texture.
 */
public final class NetherHaze {

    /**
     * Texture units: the depth copy is sampled from unit 0 and the noise cube from unit 1, and
     * render binds and unbinds both by these numbers.
     */
    private static final int DEPTH_UNIT = 0;
    private static final int NOISE_UNIT = 1;
    /** Edge of the noise cube. */
    private static final int NOISE_SIZE = 32;
    /** Cell sizes in blocks: long axis, thick axis, and the slant of the thick axis with x. */
    private static final double CELL_LONG = 60.0;
    /**
     * With 32 texels per axis these give periods of 1920 blocks on x and z and 640 blocks on the
     * slanted y axis before the noise repeats.
     */
    private static final double CELL_THICK = 20.0;
    private static final double SLANT = 0.33;
    /** Farthest distance, in blocks, the haze is marched to. */
    private static final float MAX_REACH = 256.0f;

    /**
     * Null until setProgram is called, and render draws nothing while it is null. noiseTexture and
     * emptyVertexArray use 0 to mean not yet created, and both are built on the first render that
     * gets past every check.
     */
    private static GlProgram program;
    private static int noiseTexture;
    private static int emptyVertexArray;
    /**
     * A scratch matrix reused every frame: set(projection) copies into it before invert(), so the
     * caller's projection is never changed and no matrix is allocated per frame.
     */
    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

    private NetherHaze() {
    }

    /**
     * Takes over loaded and closes any program it replaces, so only the newest one stays alive;
     * passing null closes the current one and turns the haze off.
     */
    static void setProgram(GlProgram loaded) {
        if (program != null) {
            program.close();
        }
        program = loaded;
    }

    /** Whether the haze may be drawn in {@code level}'s dimension. */
    private static boolean wantedIn(ClientLevel level) {
        final List<? extends String> dimensions = NatureConfig.HAZE_DIMENSIONS.get();
        // Exact match through List.contains: the string built from level by the chained calls must
        // be spelled the same way as a list entry, and an empty list turns the haze off
        // everywhere.
        return dimensions.contains(level.m_46472_().m_135782_().toString());
    }

    /**
     * Lays the haze over the scene, using the depth of the frame drawn so far.
     */
    public static void render(ClientLevel level, Matrix4f modelView, Matrix4f projection,
                              Vec3 cameraPos) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (program == null || level == null || !NatureConfig.isLoaded()
                || ShaderPackCompat.isShaderPackInUse()) {
            return;
        }
        final float strength = NatureConfig.HAZE_STRENGTH.get().floatValue();
        // A strength of 0 or below, an unlisted dimension, or any fog type other than NONE at the
        // camera skips the pass before any GL work is done.
        if (strength <= 0.0f || !wantedIn(level)
                || minecraft.f_91063_.m_109153_().m_167685_() != FogType.NONE) {
            return;
        }
        // The haze reads the scene depth, so it has to be copied first.
        if (!SceneCopy.capture(false)) {
            return;
        }
        // Built on the first frame that actually draws, while the GL context is current, and kept
        // from then on.
        if (noiseTexture == 0) {
            noiseTexture = createNoise();
        }

        // Saved so the caller's shader program can be put back after the draw.
        final int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        if (emptyVertexArray == 0) {
            // A vertex array with no attributes: the draw below feeds three vertices without
            // buffers, so their positions have to come from the vertex shader alone.
            emptyVertexArray = GL30C.glGenVertexArrays();
        }

        // Depth test and depth writes are off so the triangle covers every pixel without touching
        // depth, and alpha writes are off so the frame's alpha stays as it was.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.colorMask(true, true, true, false);
        // Per channel the result is src × (1 − dst) + dst: a frame value of 0.8 under a haze value
        // of 0.5 becomes 0.5 × 0.2 + 0.8 = 0.9, and 1.0 stays 1.0.
        RenderSystem.enableBlend();
        // Screen-like blending: the haze brightens the frame without
        // ever pushing it past white.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                GlStateManager.DestFactor.ONE);
        // The noise is bound on unit 1 first and unit 0 is made active last, so the depth copy
        // bound through RenderSystem lands on unit 0 and unit 0 is left active.
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + NOISE_UNIT);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, noiseTexture);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        RenderSystem.bindTexture(SceneCopy.depthTextureId());
        GlStateManager._glUseProgram(program.id);

        // One 16-float stack buffer serves both matrices, because each upload reads it before the
        // next get() overwrites it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(program.uniform("uModelView"), false, modelView.get(matrix));
            // The shader rebuilds the view position of each pixel from the
            // depth buffer with the inverted projection.
            GL20C.glUniformMatrix4fv(program.uniform("uInvProj"), false,
                    INVERSE_PROJECTION.set(projection).invert().get(matrix));
        }

        // The camera's place in the noise, as a fraction of one period of
        // the tiling cube; the thick axis is slanted with x.
        final double periodLong = CELL_LONG * NOISE_SIZE;
        final double periodThick = CELL_THICK * NOISE_SIZE;
        // Example: camera x = 2000 gives 2000 / 1920 = 1.0417, so 0.0417, and x = −480 gives
        // −0.25, which frac turns into 0.75. The middle term at x = 300, y = 64 is (64 + 99) / 640
        // = 0.2547.
        GL20C.glUniform3f(program.uniform("uCameraNoise"),
                frac(cameraPos.f_82479_ / periodLong),
                frac((cameraPos.f_82480_ + cameraPos.f_82479_ * SLANT) / periodThick),
                frac(cameraPos.f_82481_ / periodLong));
        // The marched distance: the render distance in blocks, capped.
        final float reach = Math.min(MAX_REACH, minecraft.f_91066_.m_193772_() * 16.0f);
        // Example: a value of 12 from the option gives 192 blocks, while 20 gives 320, capped to
        // 256. uHaze packs strength, reach, step count and brightness in that order. In uLayer
        // below, x is altitude minus camera y: a layer at 80 seen from y = 64 gives 16, and seen
        // from y = 100 gives −20.
        GL20C.glUniform4f(program.uniform("uHaze"),
                strength, reach, NatureConfig.HAZE_STEPS.get(),
                NatureConfig.HAZE_BRIGHTNESS.get().floatValue());
        // Altitude of the layer relative to the camera, and its height.
        GL20C.glUniform4f(program.uniform("uLayer"),
                NatureConfig.HAZE_ALTITUDE.get().floatValue() - (float) cameraPos.f_82480_,
                NatureConfig.HAZE_HEIGHT.get().floatValue(), 0.0f, 0.0f);

        // The cube repeats on all three axes, so only the fraction of the
        // wind offset is needed.
        final double drift = WindState.seconds() * 0.002 * NatureConfig.HAZE_SPEED.get();
        // frac is taken on the double before the cast, so the float keeps full precision however
        // large drift grows. Example: at 1000 seconds and speed 1, drift = 2.0 gives offsets 0.0,
        // 0.2 and 0.6, so the noise moves along (1, 0.6, 0.8) in texture space.
        GL20C.glUniform3f(program.uniform("uWind"),
                frac(drift), frac(drift * 0.6), frac(drift * 0.8));

        // The colour is read from RenderSystem at draw time, so the haze matches the shader fog
        // colour current for this frame.
        final float[] fogColor = RenderSystem.getShaderFogColor();
        GL20C.glUniform3f(program.uniform("uColor"), fogColor[0], fogColor[1], fogColor[2]);

        // Three vertices make one triangle, and the empty array is unbound right after so later
        // code does not draw with it.
        GL30C.glBindVertexArray(emptyVertexArray);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        GL30C.glBindVertexArray(0);
        BufferUploader.m_231208_();

        // State is restored to fixed defaults rather than saved values: full colour mask, blend
        // off with the default function, depth test and writes on, culling on.
        GlStateManager._glUseProgram(previousProgram);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + NOISE_UNIT);
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    /**
     * Fractional part in [0, 1) through floor, so negatives wrap upward: frac(−0.25) = 0.75, where
     * subtracting a truncated value would give −0.25.
     */
    private static float frac(double value) {
        return (float) (value - Math.floor(value));
    }

    /**
     * The noise cube: seeded white noise, blurred with its neighbours,
     * then spread around one half by its standard deviation and packed to
     * bytes. It is trilinearly filtered and repeats on every axis.
     */
    private static int createNoise() {
        final int size = NOISE_SIZE;
        final float[] raw = new float[size * size * size];
        // A fixed seed, so the cube comes out the same on every run.
        final Random random = new Random(20241001L);
        for (int i = 0; i < raw.length; i++) {
            raw[i] = random.nextFloat();
        }
        // The blur: each texel with the 26 around it, weighted 1 2 1 per
        // axis, wrapping at the edges.
        final float[] soft = new float[raw.length];
        double total = 0.0;
        double squares = 0.0;
        for (int z = 0; z < size; z++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    float sum = 0.0f;
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                // Weights multiply across axes: 8 for the texel itself, 4 for each
                                // face neighbour, 2 for each edge, 1 for each corner. Together
                                // they add up to 8 + 24 + 24 + 8 = 64 = (1 + 2 + 1)³, which is why
                                // the sum is divided by 64.
                                final float weight = (dx == 0 ? 2.0f : 1.0f)
                                        * (dy == 0 ? 2.0f : 1.0f)
                                        * (dz == 0 ? 2.0f : 1.0f);
                                // & (size − 1) wraps because 32 is a power of two: −1 & 31 = 31
                                // and 32 & 31 = 0. This keeps the blurred cube seamless where it
                                // repeats.
                                sum += weight * raw[(((z + dz) & (size - 1)) * size
                                        + ((y + dy) & (size - 1))) * size
                                        + ((x + dx) & (size - 1))];
                            }
                        }
                    }
                    final float value = sum / 64.0f;
                    soft[(z * size + y) * size + x] = value;
                    // A running sum and sum of squares give the mean and variance below in a
                    // single pass.
                    total += value;
                    squares += value * value;
                }
            }
        }
        // An off-heap buffer for glTexImage3D, freed in finally whether or not the upload throws.
        final ByteBuffer pixels = MemoryUtil.memAlloc(soft.length);
        try {
            // Centred on one half, with 2.5 standard deviations to either
            // edge, clamped.
            final float mean = (float) (total / soft.length);
            // Variance is taken as E[v²] − mean², and spread is 2.5 times its square root.
            final float spread = 2.5f * (float) Math.sqrt(squares / soft.length - mean * mean);
            for (final float value : soft) {
                // Example: a value equal to the mean maps to 0.5, and round(127.5) = 128. Mean +
                // spread maps to 1.0, which becomes 255, and anything beyond 2.5 deviations is
                // clamped to 0 or 255.
                final float unit = Math.min(1.0f, Math.max(0.0f, 0.5f + 0.5f * (value - mean) / spread));
                pixels.put((byte) Math.round(unit * 255.0f));
            }
            // flip sets the limit to the 32768 bytes written and rewinds, so the upload reads the
            // whole cube.
            pixels.flip();

            final int id = GL11C.glGenTextures();
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, id);
            // Linear filtering and REPEAT on all three axes let the shader sample any coordinate
            // and get smooth, wrapped noise. MAX_LEVEL 0 marks level 0 as the only level.
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_WRAP_R, GL11C.GL_REPEAT);
            GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
            // Pixel-store settings are shared GL state that other code may have changed; resetting
            // them makes the upload read the bytes as one tightly packed 32 × 32 × 32 block.
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
            GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, 0);
            GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, 0);
            // One red byte per texel, stored as R8, in the same z, y, x order used to index soft.
            GL12C.glTexImage3D(GL12C.GL_TEXTURE_3D, 0, GL30C.GL_R8,
                    size, size, size, 0, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, pixels);
            // Unbound so the texture is not left attached to the active unit.
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
            return id;
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }
}
