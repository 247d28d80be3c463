package com.welnerio.vivsnature.client.render;

/**
 * How many grass blades to draw per block at a given distance: all {@code blades} up to
 * {@code near}, then {@code (near / d) ^ falloff} of them, fading with a smoothstep to none
 * between {@code fadeStart} and {@code maxDistance}. The blade shader gets the same numbers as
 * uniforms and thins blades the same way.
 */
public record DensityCurve(float blades, float near, float falloff, float maxDistance, float fadeStart) {

    /** Real-valued blade count at distance {@code d}, from {@code blades} down to zero. */
    public float needAt(double d) {
        if (d >= maxDistance) {
            return 0.0f;
        }
        double density = d <= near ? 1.0 : Math.pow(near / d, falloff);
        double t =
                maxDistance <= fadeStart ? 0.0 : Math.min(1.0, Math.max(0.0, (d - fadeStart) / (maxDistance - fadeStart)));
        // Smoothstep from 1 at fadeStart to 0 at maxDistance, as LeafCurve fades its cards.
        double fade = 1.0 - t * t * (3.0 - 2.0 * t);
        return (float) (blades * density * fade);
    }

    /** The ceiling of the count, capped at {@code blades}; zero past the range. */
    public int bladesToDraw(double nearestDistance) {
        float need = needAt(nearestDistance);
        if (need <= 0.0f) {
            return 0;
        }
        return (int) Math.min(blades, Math.ceil(need));
    }
}
