package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Stand-in for Minecraft's Block: a kind of block (its kind decides shape, collision and
 * opacity), its state properties, and one BlockState per combination of their values.
 */
public class Block {
    /** Host: how a block fills its cell. */
    public enum Kind {
        /** Nothing there. */
        AIR,
        /** Opaque full cube. */
        CUBE,
        /** Full cube that can be seen through. */
        LEAVES,
        /** Plants and fire: drawn, but nothing to collide with. */
        PLANT,
        /** Snow layers and carpets: a thin slab at the bottom of the cell. */
        LAYER,
        /** A fluid's own block. */
        FLUID
    }

    private final Kind kind;
    private final Fluid fluid;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();
    private final BlockState defaultState;

    public Block(Kind kind, Property<?>... properties) {
        this(kind, Fluids.EMPTY, properties);
    }

    /** Host: a fluid block (kind FLUID) that holds the given fluid. */
    public Block(Kind kind, Fluid fluid, Property<?>... properties) {
        this.kind = kind;
        this.fluid = fluid;
        this.properties = List.of(properties);
        // Each property starts at its first value.
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.values().get(0));
        }
        defaultState = state(values);
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    /** Host: the one state with these property values. */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        if (!values.keySet().equals(Set.copyOf(properties))) {
            throw new IllegalArgumentException(this + " has properties " + properties);
        }
        return states.computeIfAbsent(Map.copyOf(values),
                v -> new BlockState(this, Collections.unmodifiableMap(new LinkedHashMap<>(values))));
    }

    public Kind kind() {
        return kind;
    }

    public Fluid fluid() {
        return fluid;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
