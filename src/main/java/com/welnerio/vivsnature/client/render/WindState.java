package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.NatureConfig;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * One wind model, sampled once per frame, read by the grass, water and weather renderers.
 *
 * <p>Held in one place so the systems cannot disagree about direction and strength.
 */
public final class WindState {
    /** Wrap period of the flutter clock. */
    private static final double FLUTTER_WRAP = 402.1238596594935;

    static float directionX = 1f;
    static float directionZ;

    /** Current strength, including gusting. */
    static float strength;

    /** Accumulated sway clock. Advances faster with higher wind speed. */
    static float flutterPhase;

    /** Accumulated scroll, kept in {@code [0, 1)}. */
    static float scrollX;
    /** See {@link #scrollX}. */
    static float scrollZ;

    /** Gust envelope on top of the base wind. */
    static float gust;

    /** Accumulated front offset along the wind axis, kept in {@code [0, 1)}. */
    static float frontX;
    static float frontZ;

    private static double lastSeconds = Double.NaN;
    /**
     * Accumulated time in seconds. It advances by each frame's clamped delta, so it never runs
     * backward.
     */
    private static double clock;
    private static double scrollAccX;
    private static double scrollAccZ;
    private static double frontAccX;
    private static double frontAccZ;
    private static double flutter;

    private WindState() {
    }

    /** Advances from the level's game time, so it freezes with the simulation. */
    public static void update(ClientLevel level, float partialTick) {
        double seconds = ((double) level.m_46467_() + partialTick) / 20.0;
        double delta = Double.isNaN(lastSeconds) ? 0.0 : seconds - lastSeconds;
        lastSeconds = seconds;

        // A pause or a jump in game time must not replay the time between as one frame.
        if (delta < 0.0 || delta > 0.5) {
            delta = 0.0;
        }

        double speed = NatureConfig.WIND_SPEED.get();
        double angle = Math.toRadians(NatureConfig.WIND_DIRECTION.get());
        // Direction is a unit vector, e.g. 90 degrees gives (0, 1).
        directionX = (float) Math.cos(angle);
        directionZ = (float) Math.sin(angle);

        // Nested sines rather than noise: the same value everywhere, so the whole field gusts
        // together. The power sharpens the peaks.
        double wave = 0.5 + 0.5 * Math.sin(seconds * 0.37
                + 2.1 * Math.sin(seconds * 0.113)
                + 1.3 * Math.sin(seconds * 0.049));
        // Gust lies in [0, GUSTINESS], since wave is in [0, 1] and raising to 2.5 keeps it there.
        double envelope = Math.pow(wave, 2.5) * NatureConfig.GUSTINESS.get();
        gust = (float) envelope;

        // Strength runs from 0.75 times WIND_STRENGTH with no gust up to (0.75 + 1.1 * GUSTINESS)
        // times it.
        strength = (float) (NatureConfig.WIND_STRENGTH.get() * (0.75 + 1.1 * envelope));

        // Scroll, front and flutter advance with the gust-scaled speed.
        double speedNow = speed * (1.0 + 1.2 * envelope);
        clock += delta;
        double scrollStep = delta * speedNow * 0.045;
        double frontStep = delta * speedNow * 0.16;
        // The accumulators move against the wind direction and are kept in [0, 1) by frac.
        scrollAccX = frac(scrollAccX - directionX * scrollStep);
        scrollAccZ = frac(scrollAccZ - directionZ * scrollStep);
        frontAccX = frac(frontAccX - directionX * frontStep);
        frontAccZ = frac(frontAccZ - directionZ * frontStep);
        // Wrapped to keep float precision, because flutterPhase is narrowed to float.
        flutter = (flutter + delta * (1.6 + speedNow * 1.4)) % FLUTTER_WRAP;
        flutterPhase = (float) flutter;
        scrollX = (float) scrollAccX;
        scrollZ = (float) scrollAccZ;
        frontX = (float) frontAccX;
        frontZ = (float) frontAccZ;
    }

    /** Accumulated wind clock in seconds. */
    static double seconds() {
        return clock;
    }

    /** Fractional part in {@code [0, 1)}, also for negative values. */
    private static double frac(double value) {
        // For example, frac(-0.25) gives 0.75.
        return value - Math.floor(value);
    }
}
