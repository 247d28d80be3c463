package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey: the id of an entry together with the id of its registry. */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    /** The entry's id. */
    public ResourceLocation m_135782_() {
        return location;
    }
}
