package net.minecraft.core.particles;

/** Stand-in for Minecraft's particle types: the two an explosion makes. */
public final class ParticleTypes {
    /** EXPLOSION: one puff of an explosion. */
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("explosion");
    /** EXPLOSION_EMITTER: a large explosion; it sets off puffs around it for a few ticks. */
    public static final SimpleParticleType f_123812_ = new SimpleParticleType("explosion_emitter");

    private ParticleTypes() {}
}
