/*
 * Tests ExplosionFx from both ends. An explosion set off on the server must end in ExplosionFx's
 * ACTIVE list and a bright centre pixel with no vanilla particles, or in vanilla particles when
 * the option is off. Direct calls to puff and add check how puffs join blasts and how the list is
 * capped. ACTIVE is a private static list, reached by reflection and cleared before each test, and
 * the particle engine is given the client level again each time.
 */
package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.HugeExplosionParticle;
import net.minecraft.client.particle.HugeExplosionSeedParticle;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J17: explosions reach ExplosionFx through the particle providers the mod registers. */
class ExplosionFxTest {

    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = TestClient.start();
        // At 0.5, 65, 0.5 with yaw 0 and pitch 0, the player faces +z, so a blast at z 10.5 sits
        // at the screen centre.
        TestClient.place(Level.OVERWORLD, 0.5, 65, 0.5, 0f, 0f);
    }

    @BeforeEach
    void clear() throws ReflectiveOperationException {
        active().clear();
        mc.particleEngine.setLevel(mc.f_91073_);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> active() throws ReflectiveOperationException {
        // Reflection reaches the private ACTIVE list so the tests can clear and count it directly.
        Field field = ExplosionFx.class.getDeclaredField("ACTIVE");
        field.setAccessible(true);
        return (List<Object>) field.get(null);
    }

    /** A power 4 blast ten blocks ahead of the player, on the ground, set off on the server. */
    private static void explode() {
        mc.m_91092_().m_129783_().m_254849_(null, 0.5, 65.1, 10.5, 4f, Level.ExplosionInteraction.NONE);
    }

    @Test
    void explosionIsTakenAndDrawn() throws ReflectiveOperationException {
        // The pixel before the blast is kept only for the failure message.
        int[] before = TestClient.pixel(160, 120);
        explode();
        // Three steps let the blast reach ExplosionFx and be drawn before the list and the pixel
        // are checked.
        TestClient.run(3);
        assertEquals(1, active().size());
        assertTrue(mc.particleEngine.particles().isEmpty(), "no vanilla particle while ExplosionFx takes it");
        int[] fire = TestClient.pixel(160, 120);
        // The centre must turn strongly red: red above 200 and more than 40 above blue.
        assertTrue(fire[0] > 200 && fire[0] > fire[2] + 40,
                "fireball at the centre: " + Arrays.toString(before) + " -> " + Arrays.toString(fire));
    }

    @Test
    void explosionsOffGiveVanillaParticles() throws ReflectiveOperationException {
        NatureConfig.EXPLOSIONS_ENABLED.set(false);
        try {
            explode();
            // Checked before any frame runs: the first particle is vanilla's seed particle.
            assertTrue(mc.particleEngine.particles().get(0) instanceof HugeExplosionSeedParticle);
            TestClient.run(2);
            // the emitter's puffs are vanilla's too
            assertTrue(mc.particleEngine.particles().stream().anyMatch(p -> p instanceof HugeExplosionParticle));
            assertTrue(active().isEmpty());
        } finally {
            // Turned back on in finally because the config is shared by every test.
            NatureConfig.EXPLOSIONS_ENABLED.set(true);
        }
    }

    @Test
    void puffsMergeIntoABlastOnlyWithinItsFirstSecond() throws ReflectiveOperationException {
        // Puffs at x 100, 103 and 110 on the same height and z: the second is 3 blocks from the
        // first, and the third is 10 away.
        ExplosionFx.puff(100, 70, 100, true);
        ExplosionFx.puff(103, 70, 100, false);
        assertEquals(1, active().size(), "a puff inside a new blast's reach joins it");
        ExplosionFx.puff(110, 70, 100, false);
        assertEquals(2, active().size(), "one beyond its reach starts another");
        // Running 21 steps carries the first blast past its first second, so the same puff at 103
        // now makes a third entry.
        TestClient.run(21);
        ExplosionFx.puff(103, 70, 100, false);
        assertEquals(3, active().size(), "after a second the blast takes no more puffs");
    }

    @Test
    void activeBlastsAreCappedDroppingTheOldest() throws ReflectiveOperationException {
        // Sixty blasts at x 0, 20, 40 and so on up to 1180.
        for (int i = 0; i < 60; i++) {
            ExplosionFx.add(i * 20, 70, 0, 1f);
        }
        // With the cap at 48, the 12 oldest (x 0 to 220) are gone, so the first entry left is the
        // 13th, at 12 x 20 = 240.
        assertEquals(48, active().size());
        // The entry's class is not visible to the test, so x is read through reflection.
        Method x = active().get(0).getClass().getDeclaredMethod("x");
        x.setAccessible(true);
        assertEquals(12 * 20.0, (double) x.invoke(active().get(0)));
    }
}
