package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Stand-in for Minecraft's Registry: values by id, each in one holder, and tags as lists of holders. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Host: adds a value under an id and returns its holder. */
    public synchronized Holder<T> register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id);
        Holder<T> holder = new Holder<>(id, value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** Host: puts the entries with these ids (missing ones are skipped) in the tag {@code namespace:path}. */
    public synchronized void tag(String tagId, String... ids) {
        TagKey<T> tag = TagKey.m_203882_(key, ResourceLocation.m_135820_(tagId));
        List<Holder<T>> members = tags.computeIfAbsent(tag, t -> new ArrayList<>());
        for (String id : ids) {
            Holder<T> holder = byId.get(ResourceLocation.m_135820_(id));
            if (holder != null && !members.contains(holder)) {
                members.add(holder);
                holder.tags.add(tag);
            }
        }
    }

    /** Host: the holder of a registered value. */
    public synchronized Holder<T> holder(T value) {
        return byValue.get(value);
    }

    public synchronized Optional<T> m_6612_(ResourceLocation id) {
        Holder<T> holder = byId.get(id);
        return holder == null ? Optional.empty() : Optional.of(holder.m_203334_());
    }

    /** The id of a value, or null when it is not registered. */
    public synchronized ResourceLocation m_7981_(T value) {
        Holder<T> holder = byValue.get(value);
        return holder == null ? null : holder.id();
    }

    /** Host: every registered id, in registration order. */
    public synchronized List<ResourceLocation> ids() {
        return List.copyOf(byId.keySet());
    }

    public synchronized Optional<List<Holder<T>>> m_203431_(TagKey<T> tag) {
        List<Holder<T>> members = tags.get(tag);
        return members == null ? Optional.empty() : Optional.of(List.copyOf(members));
    }

    public synchronized Holder<T> m_246971_(ResourceKey<T> id) {
        Holder<T> holder = byId.get(id.location());
        if (holder == null) throw new IllegalStateException("Missing " + id.location() + " in " + key.location());
        return holder;
    }
}
