package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Stand-in for vanilla's large explosion: an unseen particle that, each tick of its life, sets off
 * explosion puffs (ParticleTypes.f_123813_, EXPLOSION, through their registered provider) at random points
 * within four blocks of it.
 */
public class HugeExplosionSeedParticle extends Particle {

    HugeExplosionSeedParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 8);
    }

    @Override
    public void tick() {
        ParticleEngine engine = Minecraft.m_91087_().particleEngine;
        for (int i = 0; i < 6; i++) {
            engine.createParticle(ParticleTypes.f_123813_, x + (Math.random() - Math.random()) * 4,
                    y + (Math.random() - Math.random()) * 4, z + (Math.random() - Math.random()) * 4,
                    age / (double) lifetime, 0, 0);
        }
        super.tick();
    }

    /** Vanilla's provider for ParticleTypes.f_123812_ (EXPLOSION_EMITTER). */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new HugeExplosionSeedParticle(level, x, y, z);
        }
    }
}
