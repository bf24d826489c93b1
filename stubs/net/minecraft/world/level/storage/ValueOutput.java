// Stand-in for Minecraft's ValueOutput: where a block entity writes its saved values.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

public interface ValueOutput {
    void putInt(String key, int value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);

    void putIntArray(String key, int[] value);

    <T> void store(String key, Codec<T> codec, T value);

    /**
     * Merges every entry of the tag into this output.
     */
    void store(CompoundTag tag);

    ValueOutputList childrenList(String key);

    void discard(String key);

    interface ValueOutputList {
        ValueOutput addChild();

        boolean isEmpty();
    }
}
