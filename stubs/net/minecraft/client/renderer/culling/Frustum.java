package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's Frustum: the view volume of the frame, built from the camera-relative
 * model-view and projection matrices; world boxes are moved by the camera position first.
 */
public class Frustum {

    private final FrustumIntersection planes;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        planes = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    /** Host: the camera position that world boxes are taken relative to. */
    public void prepare(double x, double y, double z) {
        camX = x;
        camY = y;
        camZ = z;
    }

    /** Whether any part of the world box is in view. */
    public boolean m_113029_(AABB box) {
        return planes.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
