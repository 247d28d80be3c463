package net.minecraft.core.particles;

/**
 * Stand-in for Minecraft's SimpleParticleType: a kind of particle that needs no options, so the
 * type itself is what a provider is handed. The particle engine keys its providers by it.
 */
public class SimpleParticleType {
    private final String name;

    public SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
