// Stand-in for Minecraft's RegistryAccess: every level hands out the same built-in registries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
