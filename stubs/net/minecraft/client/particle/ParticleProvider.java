package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for Minecraft's ParticleProvider: makes the particle for a type, or null for none. */
public interface ParticleProvider<T> {
    Particle m_6966_(T type, ClientLevel level, double x, double y, double z,
                  double xSpeed, double ySpeed, double zSpeed);
}
