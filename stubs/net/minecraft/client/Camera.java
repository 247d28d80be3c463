package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's Camera: where the frame is seen from. The host places it at the
 * player's eyes each frame; the mod reads its position and the fluid it is in.
 */
public class Camera {

    private Vec3 position = new Vec3(0, 0, 0);
    private float yaw;
    private float pitch;
    private FogType fluid = FogType.NONE;

    /** Host: places the camera for this frame. */
    public void setup(Vec3 position, float yaw, float pitch, FogType fluid) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.fluid = fluid;
    }

    /** Camera position in world coordinates. */
    public Vec3 m_90583_() {
        return position;
    }

    /** The fluid the camera is in, NONE in air. */
    public FogType m_167685_() {
        return fluid;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }
}
