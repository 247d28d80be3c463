package net.minecraftforge.client.event;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.Event;

/**
 * Stand-in for Forge's RegisterParticleProvidersEvent (mod bus, once at start): a provider
 * registered here replaces the one the engine had for its type.
 */
public class RegisterParticleProvidersEvent extends Event {
    private final ParticleEngine engine;

    public RegisterParticleProvidersEvent(ParticleEngine engine) {
        this.engine = engine;
    }

    /** A provider that needs no sprites. */
    public void registerSpecial(SimpleParticleType type, ParticleProvider<SimpleParticleType> provider) {
        engine.register(type, provider);
    }

    /** A provider made from the type's sprites. */
    public void registerSpriteSet(SimpleParticleType type,
                                  ParticleEngine.SpriteParticleRegistration<SimpleParticleType> registration) {
        engine.registerSprites(type, registration);
    }
}
