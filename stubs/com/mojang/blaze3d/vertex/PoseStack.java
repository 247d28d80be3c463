package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/**
 * Stand-in for blaze3d's PoseStack: the host hands the frame's model-view matrix to the mod
 * through it. One pose is all the host pushes.
 */
public class PoseStack {

    private final Pose pose;

    public PoseStack(Matrix4f modelView) {
        this.pose = new Pose(modelView);
    }

    /** The top pose. */
    public Pose m_85850_() {
        return pose;
    }

    /** One entry of the stack. */
    public static final class Pose {

        private final Matrix4f matrix;

        Pose(Matrix4f matrix) {
            this.matrix = matrix;
        }

        /** The pose's model-view matrix. */
        public Matrix4f m_252922_() {
            return matrix;
        }
    }
}
