/*
 * Drives one shared client frame by frame through the mod's sky lighting, clouds, weather and
 * chunk veil, and checks the results by reading back screen pixels, GL texture contents and shader
 * uniforms. The client is set up once in start. Each test then sets the rain with weather, the
 * ground with ground and the position with look, runs frames through TestClient and samples.
 * Because the client and NatureConfig are static, most tests set the options they rely on
 * themselves, and some put values back at the end.
 */
package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.nio.ByteBuffer;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;

/** Sky lighting, soft clouds, weather and the chunk veil, run in the stand-in host at noon. */
class SkyWeatherVeilTest {

    /**
     * One client shared by every test in the class; tests see each other's camera, weather and
     * config changes.
     */
    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = FrameFill.start();
        mc.m_91092_().m_129783_().m_8615_(6000L);
        weather(0f);
        // The mod's ENABLED switch starts off; the veil tests turn it on and back off around their
        // own checks.
        NatureConfig.ENABLED.set(false);
    }

    /** Sets the rain level at once (the server would ramp it). */
    private static void weather(float rain) {
        mc.m_91092_().m_129783_().m_8606_(rain > 0 ? 0 : 100_000, rain > 0 ? 100_000 : 0, rain > 0, false);
        Level.Data data = mc.f_91073_.data();
        // Both fields get the same value, so any value between the previous and current rain is
        // the target too.
        data.rain = data.rainBefore = rain;
    }

    /** A grey ground this far below the eye, or none for 0. */
    private static void ground(float below) {
        // The painter fills the whole 320x240 frame with mid grey at the depth FrameFill.depthAt
        // gives for that distance under the frame's projection. With null, only the cleared sky
        // colour is left where nothing else draws.
        FrameFill.painter = below <= 0 ? null
                : e -> FrameFill.fill(0, 0, 320, 240, 0.5f, 0.5f, 0.5f, FrameFill.depthAt(e.getProjectionMatrix(), below));
    }

    private static void look(double x, double y, double z, float pitch) {
        mc.f_91074_.m_150110_().f_35935_ = true;
        // Yaw is fixed at 180 and one frame is run, so the camera has the new position before any
        // pixel or uniform is read.
        mc.f_91074_.moveTo(x, y - mc.f_91074_.m_20192_(), z, 180f, pitch);
        TestClient.run(1);
    }

    /** Eye x and z under the middle of 3x3 pattern cells all cloud (or all clear), near the last frame's. */
    private static double[] under(boolean cloud) {
        // Sized for a 256x256 RGBA texture, which the wrap masks below also assume.
        ByteBuffer px = BufferUtils.createByteBuffer(256 * 256 * 4);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, SkyLighting.cloudTextureId());
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, px);
        // The search starts at the texel under the current cloud offset, truncated to whole cells.
        int u = (int) SkyLighting.cloudU, v = (int) SkyLighting.cloudV;
        // Each radius r rescans the whole (2r+1) square, inner cells included, and returns the
        // first match in scan order. That match lies within r cells but is not always the closest
        // one.
        for (int r = 0; r < 128; r++) {
            for (int i = u - r; i <= u + r; i++) {
                for (int j = v - r; j <= v + r; j++) {
                    boolean all = true;
                    for (int k = 0; k < 9 && all; k++) {
                        // Reads the alpha byte (offset 3) of a neighbour; k/3-1 and k%3-1 run over
                        // -1..1, so k 0 is (-1,-1), k 4 the centre and k 8 (+1,+1). The &255 wraps
                        // the pattern so it tiles.
                        int a = px.get((((j + k / 3 - 1) & 255) * 256 + ((i + k % 3 - 1) & 255)) * 4 + 3) & 255;
                        // A texel counts as cloud when its alpha is above 127.
                        all = (a > 127) == cloud;
                    }
                    Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
                    // Each cell spans 12 blocks and +0.5 aims at its middle. For example, with
                    // cloudU = u+0.3 and i = u+2, (2.5-0.3)*12 puts the eye 26.4 blocks east of
                    // its current x.
                    if (all) return new double[] {eye.f_82479_ + (i + 0.5 - SkyLighting.cloudU) * 12,
                            eye.f_82481_ + (j + 0.5 - SkyLighting.cloudV) * 12};
                }
            }
        }
        throw new AssertionError("no such cells");
    }

    /** Whether a pixel shows the sky colour the frame was cleared to. */
    private static boolean isSky(int[] rgb) {
        // The expected colour is the level's sky colour at the camera for partial tick 0, scaled
        // to 0..255 and capped at 255. A pixel matches if the summed per-channel error is under 6.
        // So (100,150,200) against (0.4,0.6,0.8), which is 102,153,204, gives 9 and is not sky.
        Vec3 sky = mc.f_91073_.m_171660_(mc.f_91063_.m_109153_().m_90583_(), 0f);
        return Math.abs(rgb[0] - Math.min(255, sky.f_82479_ * 255)) + Math.abs(rgb[1] - Math.min(255, sky.f_82480_ * 255))
                + Math.abs(rgb[2] - Math.min(255, sky.f_82481_ * 255)) < 6;
    }

    private static int sum(int[] rgb) {
        return rgb[0] + rgb[1] + rgb[2];
    }

    /**
     * Reads the private static program field of the named class in this package by reflection,
     * then fetches up to four floats of the uniform from GL and returns one component.
     */
    private static float uniform(String owner, String name, int component) throws ReflectiveOperationException {
        java.lang.reflect.Field field = Class.forName("com.welnerio.vivsnature.client.render." + owner)
                .getDeclaredField("program");
        field.setAccessible(true);
        GlProgram program = (GlProgram) field.get(null);
        float[] values = new float[4];
        GL20C.glGetUniformfv(program.id, program.uniform(name), values);
        return values[component];
    }

    @Test
    void cloudShadowDarkensTheLitGroundUnderACloud() {
        NatureConfig.HIDE_UNREADY_CHUNKS.set(false);
        mc.f_91066_.cloudStatus().m_231514_(CloudStatus.FANCY);
        ground(20f);
        // Looking straight down from above the origin first gives a frame whose cloud offset under
        // searches from.
        look(0.5, 150, 0.5, 90f);
        double[] clear = under(false);
        look(clear[0], 150, clear[1], 90f);
        // Twenty frames let the lighting settle at the new position before the centre pixel is
        // read.
        TestClient.run(20);
        int[] lit = TestClient.pixel(160, 120);
        double[] cloud = under(true);
        look(cloud[0], 150, cloud[1], 90f);
        TestClient.run(20);
        int[] shaded = TestClient.pixel(160, 120);
        assertTrue(SkyLighting.terrainPassRan());
        // The shaded pixel must be more than 30 darker in its summed RGB than the lit one.
        assertTrue(sum(shaded) < sum(lit) - 30, "lit " + sum(lit) + ", under a cloud " + sum(shaded));
    }

    @Test
    void cloudsDrawWhenOnAndTheHookDeclinesWhenOff() {
        ground(0f);
        mc.f_91066_.cloudStatus().m_231514_(CloudStatus.FANCY);
        look(0.5, 100, 0.5, -90f);
        double[] cloud = under(true);
        look(cloud[0], 100, cloud[1], -90f);
        TestClient.run(2);
        int[] on = TestClient.pixel(160, 120);
        ClientLevel level = mc.f_91073_;
        DimensionSpecialEffects effects = level.m_104583_();
        // An identity pose, since only the hook's return value is checked here, not what it draws.
        PoseStack pose = new PoseStack(new Matrix4f());
        assertInstanceOf(NatureSkyEffects.class, effects);
        // With clouds FANCY, the sky effects' renderClouds must return true.
        assertTrue(effects.renderClouds(level, 0, 0f, pose, cloud[0], 100, cloud[1], new Matrix4f()));
        mc.f_91066_.cloudStatus().m_231514_(CloudStatus.OFF);
        TestClient.run(2);
        int[] off = TestClient.pixel(160, 120);
        assertFalse(effects.renderClouds(level, 0, 0f, pose, cloud[0], 100, cloud[1], new Matrix4f()));
        // The cloud seen from below must be more than 60 redder than plain sky in the same spot.
        assertTrue(on[0] > off[0] + 60, "cloud " + on[0] + ", sky " + off[0]);
    }

    @Test
    void rainGivesDropsAndClearWeatherNone() {
        ground(0f);
        mc.f_91066_.cloudStatus().m_231514_(CloudStatus.OFF);
        // Index 1 counts the rainy pass and index 0 the clear one; the loop runs rain first.
        int[] counts = new int[2];
        for (int rainy = 1; rainy >= 0; rainy--) {
            weather(rainy);
            look(0.5, 100, 0.5, -30f);
            TestClient.run(2);
            int[][] frame = FrameFill.read(0, 120, 320, 120);
            for (int[] p : frame) {
                // Any pixel in the 320 by 120 region that differs from the sky colour counts,
                // since clouds are off and there is no ground.
                if (!isSky(p)) counts[rainy]++;
            }
        }
        weather(0f);
        assertTrue(counts[1] > 50, "pixels of drops: " + counts[1]);
        // Clear weather must leave not a single non-sky pixel in the region.
        assertEquals(0, counts[0]);
    }

    @Test
    void anUnreadyChunkIsVeiledUntilPrepared() {
        NatureConfig.HIDE_UNREADY_CHUNKS.set(true);
        NatureConfig.ENABLED.set(true);
        ground(20f);
        // x 3000.5 lies in chunk x 187 (3000 >> 4), the chunk checked below.
        look(3000.5, 150, 0.5, 90f);
        boolean veiled = false, shown = false;
        for (int i = 0; i < 300 && !shown; i++) {
            TestClient.run(1);
            boolean isSky = isSky(TestClient.pixel(160, 120));
            // Veiled means the ground 20 blocks down is missing while chunk 187,0 is already
            // loaded.
            veiled |= isSky && mc.f_91073_.chunkAt(187, 0) != null;
            // Shown becomes true only on a later frame where the ground appears after a veiled
            // one. The loop stops there, or after 300 frames.
            shown = veiled && !isSky;
        }
        NatureConfig.ENABLED.set(false);
        assertTrue(veiled, "never veiled");
        assertTrue(shown, "never shown");
    }

    @Test
    void cloudStepsFollowTheCloudsOption() throws ReflectiveOperationException {
        ground(0f);
        look(0.5, 100, 0.5, -60f);
        // The expected fourth component of uSlab is 60 for FANCY with 10 slices, 30 for FAST with
        // 10 slices, and 16 for FAST with 3.
        int[] expected = {60, 30, 16};
        for (int i = 0; i < 3; i++) {
            mc.f_91066_.cloudStatus().m_231514_(i == 0 ? CloudStatus.FANCY : CloudStatus.FAST);
            NatureConfig.CLOUD_SLICES.set(i == 2 ? 3 : 10);
            TestClient.run(1);
            assertEquals(expected[i], uniform("CloudRenderer", "uSlab", 3));
        }
        // Puts the slice count back to 10 for later tests.
        NatureConfig.CLOUD_SLICES.set(10);
    }

    @Test
    void coldBiomesSnowAndOthersRain() throws ReflectiveOperationException {
        ground(0f);
        weather(1f);
        // The test expects x -60.5 to be in a cold biome and x 0.5 not.
        look(-60.5, 100, 0.5, 0f);
        TestClient.run(2);
        float snowy = uniform("WeatherFx", "uWeather", 0);
        look(0.5, 100, 0.5, 0f);
        TestClient.run(2);
        float plains = uniform("WeatherFx", "uWeather", 0);
        weather(0f);
        assertEquals(1f, snowy);
        // The first component of uWeather must be 1 in the cold biome and 0 on the plains.
        assertEquals(0f, plains);
    }

    @Test
    void veilMarksOnlyLoadedUnscannedChunksWhileTheScanRuns() throws InterruptedException {
        NatureConfig.ENABLED.set(true);
        // x -3000.5 lies in chunk x -188, as -3000 >> 4 rounds down.
        look(-3000.5, 150, 0.5, 90f);
        ByteBuffer mask = BufferUtils.createByteBuffer(64 * 64);
        int marked = GrassRenderer.veil(mc.f_91073_, -188, 0, mask, 64);
        boolean loaded = mc.f_91073_.chunkAt(-188, 0) != null;
        // The mask is indexed (z & 63) * 64 + (x & 63); -188 & 63 is 4, so this is row 0, column
        // 4.
        int here = mask.get((0 & 63) * 64 + (-188 & 63)) & 255;
        // Row 3 of the same column is chunk -188,3, which the test expects not to be loaded.
        int notLoaded = mask.get((3 & 63) * 64 + (-188 & 63)) & 255;
        Thread.sleep(600);
        int stale = GrassRenderer.veil(mc.f_91073_, -188, 0, mask, 64);
        NatureConfig.ENABLED.set(false);
        assertTrue(loaded && marked > 0 && here == 255, "marked " + marked + ", here " + here);
        assertEquals(0, notLoaded);
        // After 600 ms with no frames run, a second call must mark nothing.
        assertEquals(0, stale);
    }
}
