package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for Forge's ForgeConfigSpec. Three night-config trees: the spec (a {@link ValueSpec}
 * per key, sections as nested configs), the {@link ConfigValue} handles in the same shape, and the
 * loaded data that the handles read and write. The host loads the data from a TOML file, fixes it
 * against the spec with {@link #correct} and binds it with {@link #setConfig}.
 */
public class ForgeConfigSpec {

    private final UnmodifiableConfig spec;
    private final UnmodifiableConfig values;
    // Volatile: the host swaps it on a reload while render workers may be reading values.
    private volatile CommentedConfig config;

    private ForgeConfigSpec(UnmodifiableConfig spec, UnmodifiableConfig values) {
        this.spec = spec;
        this.values = values;
    }

    /** Ordered, and able to hold any object, so specs and handles can sit in it in definition order. */
    private static Config newTree() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    public UnmodifiableConfig getSpec() {
        return spec;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** Binds loaded (and corrected) data; the ConfigValues read and write it from now on. */
    public void setConfig(CommentedConfig config) {
        this.config = config;
    }

    /** Writes the loaded data back to its file, comments included. */
    public void save() {
        if (config instanceof FileConfig file) file.save();
    }

    /**
     * Fixes data against the spec: missing or invalid values get their default (numbers out of
     * range are clamped), comments are set, keys the spec lacks are dropped.
     * Returns the number of changes, so the host knows whether to write the file.
     */
    public int correct(CommentedConfig data) {
        return correct(spec, data);
    }

    private static int correct(UnmodifiableConfig spec, CommentedConfig data) {
        int fixes = 0;
        for (UnmodifiableConfig.Entry entry : spec.entrySet()) {
            // Single-element paths, so keys are never split at dots.
            List<String> key = List.of(entry.getKey());
            Object have = data.getRaw(key);
            if (entry.getRawValue() instanceof UnmodifiableConfig section) {
                CommentedConfig sub;
                if (have instanceof CommentedConfig existing) {
                    sub = existing;
                } else {
                    sub = data.createSubConfig();
                    data.set(key, sub);
                    fixes++;
                }
                fixes += correct(section, sub);
            } else {
                ValueSpec value = (ValueSpec) entry.getRawValue();
                if (!value.test(have)) {
                    data.set(key, value.correct(have));
                    fixes++;
                }
                String comment = value.fileComment();
                if (!Objects.equals(comment, data.getComment(key))) {
                    data.setComment(key, comment);
                    fixes++;
                }
            }
        }
        List<String> unknown = new ArrayList<>();
        for (UnmodifiableConfig.Entry entry : data.entrySet()) {
            if (!spec.contains(List.of(entry.getKey()))) unknown.add(entry.getKey());
        }
        for (String key : unknown) data.remove(List.of(key));
        return fixes + unknown.size();
    }

    /** Collects values section by section; build() turns them into a spec. */
    public static class Builder {

        private final Config spec = newTree();
        private final Config values = newTree();
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> made = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        /** Comment for the next value defined. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue),
                    new ValueSpec(comment, defaultValue, null, o -> o instanceof Boolean));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return add(new IntValue(path(name), defaultValue),
                    new ValueSpec(comment, defaultValue, range, range::test));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return add(new DoubleValue(path(name), defaultValue),
                    new ValueSpec(comment, defaultValue, range, range::test));
        }

        /** A list whose every element passes the validator; an empty list is valid too. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name,
                List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), defaultValue), new ValueSpec(comment, defaultValue, null,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value, ValueSpec valueSpec) {
            List<String> path = ((ConfigValue<?>) value).path;
            spec.set(path, valueSpec);
            values.set(path, value);
            made.add(value);
            comment = null;
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec result = new ForgeConfigSpec(spec, values);
            for (ConfigValue<?> value : made) value.spec = result;
            return result;
        }
    }

    /** Describes one value: its comment, default, optional range and what counts as valid. */
    public static class ValueSpec {

        private final String comment;
        private final Object defaultValue;
        private final Range<?> range;
        private final Predicate<Object> validator;

        private ValueSpec(String comment, Object defaultValue, Range<?> range, Predicate<Object> validator) {
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.range = range;
            this.validator = validator;
        }

        public String getComment() {
            return comment;
        }

        /** The declared range, or null when the value has none. */
        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() {
            return (Range<V>) range;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }

        /** An invalid value's replacement: a number is brought into range, anything else is the default. */
        public Object correct(Object value) {
            if (range != null && value instanceof Number number) return range.clamp(number);
            return defaultValue;
        }

        /** The comment written to the file; the range is added so it can be edited by hand. */
        private String fileComment() {
            String text = comment == null ? "" : comment;
            if (range != null) text += (text.isEmpty() ? "" : "\n") + "Range: " + range.getMin() + " ~ " + range.getMax();
            return text.isEmpty() ? null : text;
        }
    }

    /** Inclusive bounds of a number value. */
    public static class Range<V extends Comparable<? super V>> {

        private final Class<V> type;
        private final V min;
        private final V max;

        private Range(Class<V> type, V min, V max) {
            this.type = type;
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public boolean test(Object value) {
            if (!type.isInstance(value)) return false;
            V v = type.cast(value);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        /** The number converted to this range's type and clamped to its bounds. */
        private Object clamp(Number number) {
            V v = type.cast(type == Integer.class ? (Object) number.intValue() : (Object) number.doubleValue());
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
        }
    }

    /** Handle of one value: reads and writes the loaded data at its path. */
    public static class ConfigValue<T> {

        private final List<String> path;
        private final T defaultValue;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        private CommentedConfig loaded() {
            CommentedConfig config = spec == null ? null : spec.config;
            if (config == null) {
                throw new IllegalStateException("Config value " + String.join(".", path) + " read before its config was loaded");
            }
            return config;
        }

        public T get() {
            return loaded().get(path);
        }

        /** Changes the value in memory; {@link ForgeConfigSpec#save} writes it to the file. */
        public void set(T value) {
            loaded().set(path, value);
        }

        public T getDefault() {
            return defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue) {
            super(path, defaultValue);
        }
    }
}
