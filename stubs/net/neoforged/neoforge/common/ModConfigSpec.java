// Stand-in for NeoForge's ModConfigSpec: config values grouped in sections, holding their
// defaults until set; a value set outside its range falls back to the default, as a corrected
// file entry does.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Map.copyOf(values);
    }

    public Map<String, ConfigValue<?>> values() {
        return values;
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final Predicate<T> valid;
        private T value;

        ConfigValue(String path, T defaultValue, Predicate<T> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.value = defaultValue;
        }

        public String getPath() {
            return path;
        }

        public T get() {
            // Returns the default before any load, unlike NeoForge, which throws until the config
            // is loaded.
            return value;
        }

        public void set(T newValue) {
            this.value = valid.test(newValue) ? newValue : defaultValue;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, value -> value >= min && value <= max);
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, value -> true);
        }
    }

    public static final class Builder {
        private final List<String> section = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.removeLast();
            return this;
        }

        public Builder comment(String comment) {
            // The comment is dropped, unlike NeoForge, which writes it above the value in the
            // config file.
            return this;
        }

        private String path(String name) {
            List<String> parts = new ArrayList<>(section);
            parts.add(name);
            return String.join(".", parts);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            IntValue value = new IntValue(path(name), defaultValue, min, max);
            values.put(value.getPath(), value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            BooleanValue value = new BooleanValue(path(name), defaultValue);
            values.put(value.getPath(), value);
            return value;
        }

        public ModConfigSpec build() {
            if (!section.isEmpty()) {
                throw new IllegalStateException("Unclosed config section " + section);
            }
            return new ModConfigSpec(values);
        }
    }
}
