package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

/** Stand-in for vanilla's explosion puff: one short-lived puff where it is made. */
public class HugeExplosionParticle extends Particle {

    HugeExplosionParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 8);
    }

    /** Vanilla's provider for ParticleTypes.f_123813_ (EXPLOSION). */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        public Provider(SpriteSet sprites) {
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new HugeExplosionParticle(level, x, y, z);
        }
    }
}
