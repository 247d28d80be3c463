package net.minecraft.core.particles;

/** Stand-in for Minecraft's particle types: the two an explosion makes. */
public final class ParticleTypes {
    /** One puff of an explosion. */
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion");
    /** A large explosion: it sets off puffs around it for a few ticks. */
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter");

    private ParticleTypes() {}
}
