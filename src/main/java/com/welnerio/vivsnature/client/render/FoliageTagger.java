package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.welnerio.vivsnature.NatureConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Tags the vertices of plants and leaves by scaling their normals with a mark: leaves get a
 * constant one, plants one that falls from the root to the top of the plant. Blacklisted
 * blocks, and every block while a shader pack is in use, pass through untouched.
 */
public final class FoliageTagger {
	/**
	 * Mark at the root of a plant; it falls by PLANT_SPAN to 0.5 at the top, so a plant's marks
	 * stay in 0.5 to 0.95, above the constant leaf mark.
	 */
	private static final float PLANT_ROOT = 0.95f;

	private static final float PLANT_SPAN = 0.45f;

	private static final float LEAF = 0.3f;

	/** Verdicts, one byte, cached per block until the next refresh. */
	private static final byte NONE = 0, PLANT = 1, LEAVES = 2;

	/**
	 * Keyed by block, not state, so every state of a block shares one verdict; cleared on each
	 * refresh so a changed blacklist takes effect.
	 */
	private static final Map<Block, Byte> KINDS = new ConcurrentHashMap<>();

	/** One wrapper per building thread, rebound on each use so wrapping never allocates. */
	private static final ThreadLocal<Tagging> TAGGING = ThreadLocal.withInitial(Tagging::new);

	/** Volatile: read by builder threads, assigned by refresh. */
	private static volatile Set<ResourceLocation> blacklist = Set.of();

	/**
	 * Volatile for the same reason as the blacklist; wrap reads both flags once to return early
	 * and again per kind.
	 */
	private static volatile boolean plants, leaves;

	private FoliageTagger() {
	}

	/** Re-reads the config. Returns whether any of it actually changed. */
	public static boolean refresh() {
		Set<ResourceLocation> ids = new HashSet<>();
		for (String entry : NatureConfig.SWAY_BLACKLIST.get()) {
			ResourceLocation id = ResourceLocation.m_135820_(entry);
			if (id != null) ids.add(id);
		}
		boolean newPlants = NatureConfig.SWAY_PLANTS.get();
		boolean newLeaves = NatureConfig.SWAY_LEAVES.get();
		// Compared against the previous values before they are overwritten, so the result reflects
		// this call only.
		boolean changed = newPlants != plants || newLeaves != leaves || !ids.equals(blacklist);

		blacklist = Set.copyOf(ids);
		plants = newPlants;
		leaves = newLeaves;
		// The cache is cleared even when nothing changed, so the next wrap of each block
		// classifies it again.
		KINDS.clear();

		return changed;
	}

	/** The consumer the face's quad should be written to, or it unchanged when nothing applies. */
	public static VertexConsumer wrap(BlockState state, BlockPos pos, VertexConsumer consumer) {
		if (!plants && !leaves) return consumer;

		// classify runs at most once per block between refreshes; a blacklisted block is cached as
		// NONE.
		byte kind = KINDS.computeIfAbsent(state.m_60734_(), FoliageTagger::classify);
		if (kind == NONE) return consumer;
		// Checked after classification so blocks that are never tagged skip the shader pack query.
		if (ShaderPackCompat.isShaderPackInUse()) return consumer;

		Tagging tag = TAGGING.get();
		// The wrapper is per thread and rebound here, so the returned consumer is only valid until
		// the next wrap on the same thread.
		tag.delegate = consumer;
		if (kind == LEAVES) {
			if (!leaves) return consumer;
			tag.leaf = true;
		} else {
			if (!plants) return consumer;
			tag.leaf = false;
			// Height within the section, 0 to 15, so that vertex y taken relative to the section
			// can be compared with it.
			tag.floorY = pos.m_123342_() & 15;
			if (state.m_60734_() instanceof DoublePlantBlock && state.m_61138_(DoublePlantBlock.f_52858_)) {
				// each half of a double plant covers half of the plant's weight range
				tag.weightSpan = 0.5f;
				// Lower half maps to weights 0 to 0.5, upper half to 0.5 to 1; a vertex 0.5 above
				// the upper half's floor gets mark 0.95 - 0.45 * 0.75 = 0.6125.
				tag.weightBase = state.m_61143_(DoublePlantBlock.f_52858_) == DoubleBlockHalf.UPPER ? 0.5f : 0f;
			} else {
				tag.weightSpan = 1f;
				tag.weightBase = 0f;
			}
		}
		return tag;
	}

	/**
	 * Returns the cached verdict; the blacklist is checked first so it overrides the leaves and
	 * plant tests.
	 */
	private static Byte classify(Block block) {
		if (blacklist.contains(BuiltInRegistries.f_256975_.m_7981_(block))) return NONE;
		if (block instanceof LeavesBlock || block instanceof VineBlock) return LEAVES;
		if (block instanceof BushBlock) return PLANT;

		return NONE;
	}

	private static final class Tagging implements VertexConsumer {
		VertexConsumer delegate;
		boolean leaf;
		int floorY;
		float weightBase, weightSpan;
		private float lastY;

		private float mark(float y) {
			if (leaf) return LEAF;
			// The height above the floor is clamped to 0 to 1, so vertices below or above the
			// block get the root or top mark.
			return PLANT_ROOT - PLANT_SPAN * (weightBase + weightSpan * Mth.m_14036_(y - floorY, 0f, 1f));
		}

		@Override
		public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
							 int overlay, int light, float normalX, float normalY, float normalZ) {
			float mark = mark(y);
			delegate.m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, normalX * mark, normalY * mark,
					normalZ * mark);
		}

		// the position is remembered so the normal that follows it can be marked by its height
		@Override
		public VertexConsumer m_5483_(double x, double y, double z) {
			lastY = (float) y;
			delegate.m_5483_(x, y, z);
			return this;
		}

		@Override
		public VertexConsumer m_6122_(int r, int g, int b, int a) {
			delegate.m_6122_(r, g, b, a);
			return this;
		}

		@Override
		public VertexConsumer m_7421_(float u, float v) {
			delegate.m_7421_(u, v);
			return this;
		}

		@Override
		public VertexConsumer m_7122_(int u, int v) {
			delegate.m_7122_(u, v);
			return this;
		}

		@Override
		public VertexConsumer m_7120_(int u, int v) {
			delegate.m_7120_(u, v);
			return this;
		}

		@Override
		public VertexConsumer m_5601_(float x, float y, float z) {
			// Uses the y of the last position written, so the position must be sent before its
			// normal.
			float mark = mark(lastY);
			delegate.m_5601_(x * mark, y * mark, z * mark);
			return this;
		}

		@Override
		public void m_7404_(int r, int g, int b, int a) {
			delegate.m_7404_(r, g, b, a);
		}

		@Override
		public void m_141991_() {
			delegate.m_141991_();
		}

		@Override
		public void m_5752_() {
			delegate.m_5752_();
		}
	}
}
