package com.mojang.blaze3d.shaders;

import org.lwjgl.opengl.GL20C;

/**
 * Stand-in for blaze3d's Uniform: one uniform a core shader declares, holding its values on the
 * heap. A set marks it dirty and the owning shader uploads it when next applied.
 */
public class Uniform {

    private final String type;
    private final int location;
    private final float[] floats;
    private final int[] ints;
    private boolean dirty = true;

    /**
     * Host: a uniform of a linked program.
     *
     * @param type  "int", "float" or "matrix4x4", as the shader JSON names it
     * @param count components (1 to 4 for int and float, 16 for matrix4x4)
     */
    public Uniform(String type, int count, int location) {
        this.type = type;
        this.location = location;
        boolean integer = type.equals("int");
        this.floats = integer ? null : new float[count];
        this.ints = integer ? new int[count] : null;
    }

    /** Sets up to four components; components the uniform lacks are dropped. */
    public void m_5805_(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    /** Sets up to three components. */
    public void m_5889_(float x, float y, float z) {
        set(x, y, z);
    }

    /** Host: sets the components in order, from the JSON's default values for one. */
    public void set(float... values) {
        int n = Math.min(values.length, floats != null ? floats.length : ints.length);
        for (int i = 0; i < n; i++) {
            if (floats != null) {
                floats[i] = values[i];
            } else {
                ints[i] = (int) values[i];
            }
        }
        dirty = true;
    }

    /** Host: sends the values to the bound program if they changed since the last upload. */
    public void upload() {
        if (!dirty || location < 0) {
            return;
        }
        dirty = false;
        if (ints != null) {
            switch (ints.length) {
                case 1 -> GL20C.glUniform1iv(location, ints);
                case 2 -> GL20C.glUniform2iv(location, ints);
                case 3 -> GL20C.glUniform3iv(location, ints);
                default -> GL20C.glUniform4iv(location, ints);
            }
        } else if (type.equals("matrix4x4")) {
            GL20C.glUniformMatrix4fv(location, false, floats);
        } else {
            switch (floats.length) {
                case 1 -> GL20C.glUniform1fv(location, floats);
                case 2 -> GL20C.glUniform2fv(location, floats);
                case 3 -> GL20C.glUniform3fv(location, floats);
                default -> GL20C.glUniform4fv(location, floats);
            }
        }
    }
}
