package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Stand-in for Minecraft's ParticleEngine: the providers by particle type (vanilla's first, then
 * those mods register with RegisterParticleProvidersEvent, replacing them), and the live particles
 * of the client level, ticked each client tick. It draws none of them.
 */
public class ParticleEngine {

    /** Makes a provider from the sprites of its type. */
    public interface SpriteParticleRegistration<T> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    private final Map<SimpleParticleType, ParticleProvider<SimpleParticleType>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<Particle> added = new ArrayList<>();
    private ClientLevel level;

    public ParticleEngine() {
        registerSprites(ParticleTypes.f_123813_, HugeExplosionParticle.Provider::new);
        register(ParticleTypes.f_123812_, new HugeExplosionSeedParticle.Provider());
    }

    public void register(SimpleParticleType type, ParticleProvider<SimpleParticleType> provider) {
        providers.put(type, provider);
    }

    public void registerSprites(SimpleParticleType type, SpriteParticleRegistration<SimpleParticleType> registration) {
        providers.put(type, registration.m_107419_(new SpriteSet() {}));
    }

    /** The level particles are made in; a new level starts with none. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
        added.clear();
    }

    /** Makes a particle through the type's provider and keeps it; null when the provider gave none. */
    public Particle createParticle(SimpleParticleType type, double x, double y, double z,
                                   double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<SimpleParticleType> provider = providers.get(type);
        if (provider == null || level == null) return null;
        Particle particle = provider.m_6966_(type, level, x, y, z, xSpeed, ySpeed, zSpeed);
        // Made during a tick (by another particle), it joins the live ones after that tick.
        if (particle != null) added.add(particle);
        return particle;
    }

    /** One client tick: every particle ticks, and those whose time is up are dropped. */
    public void tick() {
        particles.addAll(added);
        added.clear();
        for (Particle particle : particles) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** The live particles and those made since the last tick. */
    public List<Particle> particles() {
        List<Particle> all = new ArrayList<>(particles);
        all.addAll(added);
        return all;
    }
}
