package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for Minecraft's BlockState: a block with one value for each of its properties. Each
 * combination exists once (Block keeps them), so states compare by identity. Shapes and fluid are
 * worked out from the block's kind when the state is made.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final VoxelShape shape;
    private final VoxelShape collision;
    private final FluidState fluid;

    /** Host: made only by Block.state, which keeps one per combination. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
        Block.Kind kind = block.kind();
        if (kind == Block.Kind.LAYER) {
            // Snow grows by eighths; a carpet-like layer is one sixteenth thick.
            double height = values.containsKey(BlockStateProperties.LAYERS)
                    ? m_61143_(BlockStateProperties.LAYERS) / 8.0 : 1.0 / 16.0;
            shape = height >= 1 ? VoxelShape.BLOCK : new VoxelShape(new AABB(0, 0, 0, 1, height, 1));
            collision = shape;
        } else {
            shape = kind == Block.Kind.AIR || kind == Block.Kind.FLUID ? VoxelShape.EMPTY : VoxelShape.BLOCK;
            collision = kind == Block.Kind.CUBE || kind == Block.Kind.LEAVES ? VoxelShape.BLOCK : VoxelShape.EMPTY;
        }
        if (kind == Block.Kind.FLUID) {
            int level = values.containsKey(BlockStateProperties.LEVEL) ? m_61143_(BlockStateProperties.LEVEL) : 0;
            // A source or falling fluid is full (8); flowing fluid thins by one per level.
            fluid = new FluidState(block.fluid(), level == 0 || level >= 8 ? 8 : 8 - level);
        } else {
            fluid = FluidState.EMPTY;
        }
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60795_() {
        return block.kind() == Block.Kind.AIR;
    }

    public FluidState m_60819_() {
        return fluid;
    }

    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException(block + " has no property " + property);
        return (T) value;
    }

    /** Host: the state of the same block with one property changed. */
    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        if (!values.containsKey(property) || !property.values().contains(value)) {
            throw new IllegalArgumentException(block + " cannot take " + property + "=" + value);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    /** Whether this is an opaque full cube, which hides what is behind it and blocks light. */
    public boolean m_60804_(Level level, BlockPos pos) {
        return block.kind() == Block.Kind.CUBE;
    }

    /** Ambient-occlusion brightness: opaque cubes darken the corners next to them. */
    public float m_60792_(Level level, BlockPos pos) {
        return block.kind() == Block.Kind.CUBE ? 0.2f : 1.0f;
    }

    public VoxelShape m_60808_(Level level, BlockPos pos) {
        return shape;
    }

    public VoxelShape m_60812_(Level level, BlockPos pos) {
        return collision;
    }

    /** Whether the face can hold something up: true for a full collision box. */
    public boolean m_60783_(Level level, BlockPos pos, Direction face) {
        return collision == VoxelShape.BLOCK;
    }

    /** Solid: full blocks, leaves included. */
    public boolean m_280555_() {
        return block.kind() == Block.Kind.CUBE || block.kind() == Block.Kind.LEAVES;
    }

    /** Blocks motion: anything with a collision box. */
    public boolean m_280296_() {
        return !collision.m_83281_();
    }

    /** A fixed per-position seed, so random model variants are the same on every rebuild. */
    public long m_60726_(BlockPos pos) {
        long h = pos.m_123341_() * 73856093L ^ pos.m_123342_() * 19349663L ^ pos.m_123343_() * 83492791L;
        h *= 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 29);
    }

    @Override
    public String toString() {
        return values.isEmpty() ? block.toString() : block + "" + values;
    }
}
