// Stand-in for Minecraft's TagValueOutput: a value output that builds a compound tag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    private TagValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        // Reporter and registries are both ignored, unlike Minecraft, which reports write problems
        // to the reporter and encodes through registry-aware ops.
        return new TagValueOutput(new CompoundTag());
    }

    public CompoundTag buildResult() {
        return tag;
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value) {
        tag.putIntArray(key, value);
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        tag.store(key, codec, value);
    }

    @Override
    public void store(CompoundTag merged) {
        CompoundTag copy = merged.copy();
        copy.keySet().forEach(key -> tag.putRaw(key, copy.getRaw(key)));
    }

    @Override
    public ValueOutputList childrenList(String key) {
        List<CompoundTag> children = new ArrayList<>();
        tag.putRaw(key, children);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag child = new CompoundTag();
                children.add(child);
                return new TagValueOutput(child);
            }

            @Override
            public boolean isEmpty() {
                return children.isEmpty();
            }
        };
    }

    @Override
    public void discard(String key) {
        tag.remove(key);
    }
}
