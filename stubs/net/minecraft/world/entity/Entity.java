package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's Entity: a box in a level with a position (and the one of the tick
 * before, to draw between them), a heading, a motion per tick and an id.
 */
public class Entity {
    private final UUID id;
    protected Level level;
    protected double x, y, z;
    protected double xo, yo, zo;
    protected float yRot, xRot;
    protected double motionX, motionY, motionZ;
    private final float width;
    private final float eyeHeight;

    public Entity(Level level, UUID id, float width, float eyeHeight) {
        this.level = level;
        this.id = id;
        this.width = width;
        this.eyeHeight = eyeHeight;
    }

    public UUID m_20148_() {
        return id;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** The block the entity's feet are in. */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public int m_146903_() {
        return (int) Math.floor(x);
    }

    public int m_146907_() {
        return (int) Math.floor(z);
    }

    /** Heading in degrees: 0 looks along +z, 90 along -x. */
    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yaw) {
        yRot = yaw;
    }

    /** Pitch in degrees: positive looks down. */
    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float pitch) {
        xRot = pitch;
    }

    /** Sets the motion per tick. */
    public void m_20334_(double dx, double dy, double dz) {
        motionX = dx;
        motionY = dy;
        motionZ = dz;
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public float m_20205_() {
        return width;
    }

    public double m_20238_(Vec3 point) {
        double dx = x - point.f_82479_;
        double dy = y - point.f_82480_;
        double dz = z - point.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The position between last tick's and this tick's. */
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public boolean m_5833_() {
        return false;
    }

    /** Moves the entity (last tick's position stays, so drawing glides to the new one). */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Host: puts the entity at a position with nothing to glide from. */
    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        yRot = yaw;
        xRot = pitch;
    }

    /** Host: one tick; the base entity keeps last tick's position and then moves by its motion. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        m_6034_(x + motionX, y + motionY, z + motionZ);
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }
}
