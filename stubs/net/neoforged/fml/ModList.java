// Stand-in for FML's ModList: which mod ids are loaded; the runner sets it.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static ModList current = new ModList(Set.of());

    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = Set.copyOf(loaded);
    }

    public static ModList get() {
        return current;
    }

    public static void set(Set<String> loaded) {
        current = new ModList(loaded);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
