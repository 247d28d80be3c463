package com.welnerio.vivsnature.client.render;

/**
 * How many leaf cards to draw at a given distance: all of them up to {@code near}, fading
 * with a smoothstep to none at {@code maxDistance}.
 */
public record LeafCurve(float cards, float near, float maxDistance) {

    /** Real-valued need at distance {@code d}, from {@code cards + 1} down to zero. */
    public float needAt(double d) {
        if (d >= maxDistance) {
            return 0.0f;
        }
        double t =
                maxDistance <= near ? 0.0 : Math.min(1.0, Math.max(0.0, (d - near) / (maxDistance - near)));
        // Smoothstep goes from 1 at near to 0 at maxDistance with flat ends; halfway t = 0.5 gives
        // 0.5.
        double fade = 1.0 - t * t * (3.0 - 2.0 * t);
        return (float) ((cards + 1.0) * fade);
    }

    /**
     * The ceiling of the need, capped at {@code cards}; zero past the range.
     */
    public int cardsToDraw(double nearestDistance) {
        float need = needAt(nearestDistance);
        if (need <= 0.0f) {
            return 0;
        }
        // One extra in the need keeps the full count through part of the fade: with 3 cards the
        // need begins at 4 and is capped to 3.
        return (int) Math.min(cards, Math.ceil(need));
    }
}
