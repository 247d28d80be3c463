package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** Stand-in for Minecraft's Fluid: a kind of fluid (one object per kind) and the fluid tags it is in. */
public class Fluid {
    private final String name;
    final Set<TagKey<Fluid>> tags;

    @SafeVarargs
    public Fluid(String name, TagKey<Fluid>... tags) {
        this.name = name;
        this.tags = Set.of(tags);
    }

    public boolean m_6212_(Fluid other) {
        return this == other;
    }

    @Override
    public String toString() {
        return name;
    }
}
