package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/** Stand-in for Minecraft's Property: a named block state property with its possible values. */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    /** Host: a false/true property (false first, the default). */
    public static Property<Boolean> bool(String name) {
        return new Property<>(name, List.of(false, true));
    }

    /** Host: an integer property from min to max (min first, the default). */
    public static Property<Integer> range(String name, int min, int max) {
        return new Property<>(name, IntStream.rangeClosed(min, max).boxed().toList());
    }

    /** Host: a property over every constant of an enum. */
    public static <E extends Enum<E>> Property<E> of(String name, Class<E> type) {
        return new Property<>(name, Arrays.asList(type.getEnumConstants()));
    }

    public String m_61708_() {
        return name;
    }

    /** The value as it is written in a state string: enums in lower case. */
    public String m_6940_(T value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : String.valueOf(value);
    }

    /** Host: the values the property can take. */
    public List<T> values() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
