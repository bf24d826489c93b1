// Stand-in for Minecraft's HolderLookup: the registry context codecs are run with.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
    interface Provider {
        default <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
            // Returns ops unchanged, while the game wraps them in registry-aware ops.
            return ops;
        }
    }
}
