// Stand-in for Minecraft's Registry: entries by identifier, in registration order.
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/**
 * Entries can be registered at any time, where the game freezes its registries after loading and
 * then refuses new entries.
 */
public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public @Nullable T getValue(Identifier id) {
        return byId.get(id);
    }

    public @Nullable Identifier getKey(T value) {
        return byValue.get(value);
    }

    public Collection<T> values() {
        return byId.values();
    }

    public Map<Identifier, T> entries() {
        return byId;
    }
}
