// Stand-in for Minecraft's ValueInput: where a block entity reads its saved values back.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;

public interface ValueInput {
    HolderLookup.Provider lookup();

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    boolean getBooleanOr(String key, boolean fallback);

    Optional<int[]> getIntArray(String key);

    <T> Optional<T> read(String key, Codec<T> codec);

    <T> Iterable<T> listOrEmpty(String key, Codec<T> codec);
}
