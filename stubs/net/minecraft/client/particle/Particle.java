package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Stand-in for Minecraft's Particle: a point in the client level that lives a number of ticks.
 * The stand-in draws no vanilla particles; the engine ticks them until their time is up.
 */
public abstract class Particle {
    protected final ClientLevel level;
    protected final double x;
    protected final double y;
    protected final double z;
    protected int age;
    protected int lifetime;

    protected Particle(ClientLevel level, double x, double y, double z, int lifetime) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.lifetime = lifetime;
    }

    /** One client tick; the particle is gone once it has lived its lifetime. */
    public void tick() {
        age++;
    }

    public boolean isAlive() {
        return age < lifetime;
    }
}
