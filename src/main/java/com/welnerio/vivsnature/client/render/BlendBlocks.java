/*
 * Turns the blend, spill and plant-tint config lists into immutable block sets that the renderer
 * then queries for each block state. refresh reads all three lists and compares them with the
 * copies it last resolved. It rebuilds every set only when a list changed, when tags were reloaded
 * or when the blend set is empty. Between rebuilds the lookups read whichever sets were last
 * published.
 */
package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Cached block sets resolved from the blend, spill and plant tint config lists. */
public final class BlendBlocks {

    /**
     * Each set is replaced whole by an immutable copy and never mutated, and volatile makes a
     * newly assigned set visible to reading threads at once.
     */
    private static volatile Set<Block> natural = Set.of();
    private static volatile Set<Block> layers = Set.of();
    /**
     * The list copies that each set was last resolved from; only refresh reads them, to spot a
     * change.
     */
    private static List<String> loaded = List.of();
    private static List<String> loadedLayers = List.of();
    /** Plant blocks listed for tinting. */
    private static volatile Set<Block> tinted = Set.of();
    private static List<String> loadedTinted = List.of();

    private BlendBlocks() {}

    public static boolean refresh() {
        return refresh(false);
    }

    /**
     * Re-resolves the configured lists when they changed, or always when tags were reloaded.
     * Returns whether the sets were rebuilt.
     */
    public static boolean refresh(boolean tagsChanged) {
        // Copying snapshots the config values, so later edits cannot change what is compared and
        // stored.
        List<String> wanted = List.copyOf(NatureConfig.BLEND_BLOCKS.get());
        List<String> wantedLayers = List.copyOf(NatureConfig.SPILL_BLOCKS.get());
        List<String> wantedTinted = List.copyOf(NatureConfig.PLANT_TINT_BLOCKS.get());
        // An empty blend set never counts as up to date, so while no blend block is resolved,
        // every call rebuilds all three sets.
        if (!tagsChanged && wanted.equals(loaded) && wantedLayers.equals(loadedLayers)
                && wantedTinted.equals(loadedTinted) && !natural.isEmpty()) return false;
        loaded = wanted;
        loadedLayers = wantedLayers;
        natural = resolve(wanted, "blend block");
        layers = resolve(wantedLayers, "layer block");
        loadedTinted = wantedTinted;
        tinted = resolve(wantedTinted, "tinted plant");
        return true;
    }

    private static Set<Block> resolve(List<String> wanted, String what) {
        Set<Block> blocks = new HashSet<>();
        for (String entry : wanted) {
            // A leading # marks a block tag, and the rest of the entry is parsed as the tag's id.
            boolean tag = entry.startsWith("#");
            ResourceLocation id = ResourceLocation.m_135820_(tag ? entry.substring(1) : entry);
            // An entry that does not parse is logged and skipped. A valid id or tag with no
            // registry match is dropped without a warning.
            if (id == null) {
                VivsNature.LOGGER.warn("Ignoring the {} '{}': not a block id or tag", what, entry);
                continue;
            }
            if (tag) {
                BuiltInRegistries.f_256975_.m_203431_(TagKey.m_203882_(Registries.f_256747_, id))
                        .ifPresent(holders -> holders.forEach(holder -> blocks.add(holder.m_203334_())));
            } else {
                BuiltInRegistries.f_256975_.m_6612_(id).ifPresent(blocks::add);
            }
        }
        // Duplicates from overlapping entries and tags collapse in the hash set before the
        // immutable copy is taken.
        return Set.copyOf(blocks);
    }

    static boolean isNatural(BlockState state) {
        return natural.contains(state.m_60734_());
    }

    static boolean isLayer(BlockState state) {
        return layers.contains(state.m_60734_());
    }

    static boolean isNaturalOrLayer(BlockState state) {
        return natural.contains(state.m_60734_()) || layers.contains(state.m_60734_());
    }

    static boolean isTinted(BlockState state) {
        return tinted.contains(state.m_60734_());
    }

    /** True when no blend or layer blocks are configured. */
    static boolean isEmpty() {
        // Tinted plants are not counted here.
        return natural.isEmpty() && layers.isEmpty();
    }
}
