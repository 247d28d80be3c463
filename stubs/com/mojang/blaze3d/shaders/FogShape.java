package com.mojang.blaze3d.shaders;

/**
 * Stand-in for blaze3d's FogShape: how fog distance is measured. The mod hands the index to its
 * shaders as uFogShape.
 */
public enum FogShape {
    /** Distance is the length of the view vector. */
    SPHERE(0),
    /** Distance is the larger of the horizontal length and the height difference. */
    CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    /** The shape's index as the shaders read it. */
    public int m_202324_() {
        return index;
    }
}
