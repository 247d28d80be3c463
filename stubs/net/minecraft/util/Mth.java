package net.minecraft.util;

/** Stand-in for Minecraft's Mth: the small maths helpers the mod calls. */
public class Mth {
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static int m_14143_(float value) {
        return (int) Math.floor(value);
    }

    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** Whole-number log base 2 (exact for the powers of two it is given). */
    public static int m_14173_(int value) {
        return 31 - Integer.numberOfLeadingZeros(value);
    }

    /** Linear interpolation from a to b by delta. */
    public static float m_14179_(float delta, float a, float b) {
        return a + delta * (b - a);
    }
}
