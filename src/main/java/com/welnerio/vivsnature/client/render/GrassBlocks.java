package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The blocks configured as grass grounds, plants and tall plants, resolved from the config
 * lists on each refresh that changes them. Entries that are not block ids are logged and
 * skipped; ids missing from the registry are skipped.
 */
public final class GrassBlocks {
	/** Volatile: replaced whole on refresh, read from other threads. */
	private static volatile Set<Block> grounds = Set.of();
	private static volatile Set<Block> plants = Set.of();
	private static volatile Set<Block> tallPlants = Set.of();

	private static List<String> loaded = List.of();

	private GrassBlocks() {
	}

	/** Re-reads the config. Returns whether any of it actually changed. */
	public static boolean refresh() {
		// one list for change detection, with an impossible id marking the boundaries
		List<String> all = new ArrayList<>();
		all.addAll(NatureConfig.GRASS_GROUNDS.get());
		all.add("|");
		all.addAll(NatureConfig.GRASS_PLANTS.get());
		all.add("|");
		all.addAll(NatureConfig.TALL_GRASS_PLANTS.get());
		// Unchanged lists keep the resolved sets as they are, so blocks registered later are only
		// picked up after some list changes.
		if (all.equals(loaded)) return false;
		// Copied so later changes to the config lists cannot alter the saved snapshot.
		loaded = List.copyOf(all);

		// Each set is swapped whole; readers see either the old or the new set, though the three
		// may briefly disagree with each other.
		grounds = resolve(NatureConfig.GRASS_GROUNDS.get(), "ground");
		plants = resolve(NatureConfig.GRASS_PLANTS.get(), "plant");
		tallPlants = resolve(NatureConfig.TALL_GRASS_PLANTS.get(), "tall plant");
		return true;
	}

	private static Set<Block> resolve(List<? extends String> ids, String what) {
		Set<Block> blocks = new HashSet<>();
		for (String id : ids) {
			ResourceLocation key = ResourceLocation.m_135820_(id);
			if (key == null) {
				VivsNature.LOGGER.warn("Ignoring the grass {} '{}': not a block id", what, id);
				continue;
			}
			// ids not in the registry are skipped
			BuiltInRegistries.f_256975_.m_6612_(key).ifPresent(blocks::add);
		}
		// An immutable copy, so readers on other threads never see it change.
		return Set.copyOf(blocks);
	}

	/** Every configured plant id, whether registered or not. */
	public static Set<ResourceLocation> plantIds() {
		// Read from the config each call, not from the cached sets, and includes ids the registry
		// lacks.
		Set<ResourceLocation> ids = new HashSet<>();
		for (List<? extends String> list : List.of(NatureConfig.GRASS_PLANTS.get(),
			NatureConfig.TALL_GRASS_PLANTS.get())) {
			for (String id : list) {
				ResourceLocation key = ResourceLocation.m_135820_(id);
				if (key != null) ids.add(key);
			}
		}
		return ids;
	}

	/** Whether this state's block is a configured grass ground. */
	static boolean isGround(BlockState state) {
		return grounds.contains(state.m_60734_());
	}

	/** Whether this state's block is a configured one-block plant. */
	static boolean isPlant(BlockState state) {
		return plants.contains(state.m_60734_());
	}

	/** Whether this state's block is a configured tall plant. */
	static boolean isTallPlant(BlockState state) {
		return tallPlants.contains(state.m_60734_());
	}

	static boolean isAnyPlant(BlockState state) {
		return isPlant(state) || isTallPlant(state);
	}

	/** Whether the state's {@code snowy} property is true. Blocks without the property never
	 *  count as snowy. */
	static boolean isSnowy(BlockState state) {
		// Compared as text so any block with a property named snowy counts, whatever its property
		// type.
		return "true".equals(valueOf(state, "snowy"));
	}

	/** Whether the state is the lower half of a tall plant. Plants without the {@code half}
	 *  property count as lower halves. */
	static boolean isLowerHalf(BlockState state) {
		String half = valueOf(state, "half");
		// A half property with some other value, such as upper, returns false.
		return half == null || "lower".equals(half);
	}

	private static String valueOf(BlockState state, String name) {
		// Linear scan by name over the state's properties; returns the first with a matching name.
		for (Property<?> property : state.m_61147_()) {
			if (property.m_61708_().equals(name)) return valueName(state, property);
		}
		return null;
	}

	private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
		return property.m_6940_(state.m_61143_(property));
	}
}
