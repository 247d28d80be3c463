package net.minecraft.core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Stand-in for Minecraft's Holder: one registry entry (its id, value and the tags it is in). */
public class Holder<T> {
    private final ResourceLocation id;
    private final T value;
    /** Filled by the owning registry when it binds a tag. */
    final Set<TagKey<T>> tags = new CopyOnWriteArraySet<>();

    public Holder(ResourceLocation id, T value) {
        this.id = id;
        this.value = value;
    }

    public T m_203334_() {
        return value;
    }

    public boolean m_203656_(TagKey<T> tag) {
        return tags.contains(tag);
    }

    public boolean m_203373_(ResourceLocation id) {
        return this.id.equals(id);
    }

    /** The entry's id, for the host. */
    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return "Holder{" + id + "}";
    }
}
