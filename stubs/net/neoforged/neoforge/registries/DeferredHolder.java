// Stand-in for NeoForge's DeferredHolder: a registry entry that exists once its registry event ran.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Unlike NeoForge's DeferredHolder, this is no Holder; it only stores what bind gives.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final Identifier id;
    private @Nullable T value;

    protected DeferredHolder(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    void bind(Object value) {
        this.value = (T) value;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + id);
        }
        return value;
    }
}
