package net.minecraft.client.renderer;

/**
 * Stand-in for Minecraft's DimensionSpecialEffects: how a dimension's sky is drawn. So far only the
 * height of its cloud layer (NaN for none), which the mod reads through the client level.
 */
public class DimensionSpecialEffects {
    private final float cloudLevel;

    public DimensionSpecialEffects(float cloudLevel) {
        this.cloudLevel = cloudLevel;
    }

    /** The y of the cloud layer, or NaN in a dimension without clouds. */
    public float m_108871_() {
        return cloudLevel;
    }
}
