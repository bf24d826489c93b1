// Stand-in for Minecraft's CompoundTag: a map of named values (numbers, strings, int arrays,
// nested compounds and lists of compounds).
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Values are plain Java objects rather than tags. Int arrays are cloned when stored and when read,
 * so callers never share them with the tag, while the game's int array tag keeps and returns the
 * array it was given. The store and read methods ignore the ops, and read decodes only a nested
 * compound, where the game parses any tag. Equality compares the printed text, so an int, a long
 * and a string that all print 5 are equal here, unlike the game's tags.
 */
public final class CompoundTag {
    public static final Codec<CompoundTag> CODEC = Codec.of(CompoundTag::copy, tag -> Optional.of(tag.copy()));

    private final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object value) {
        if (value instanceof CompoundTag tag) {
            return tag.copy();
        }
        if (value instanceof int[] array) {
            return array.clone();
        }
        if (value instanceof List<?> list) {
            List<CompoundTag> copy = new ArrayList<>();
            ((List<CompoundTag>) list).forEach(tag -> copy.add(tag.copy()));
            return copy;
        }
        return value;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public java.util.Set<String> keySet() {
        return values.keySet();
    }

    public void putRaw(String key, Object value) {
        values.put(key, value);
    }

    public Object getRaw(String key) {
        return values.get(key);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    // Booleans are stored as bytes, as in the game, so numeric reads see them too.
    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value.clone());
    }

    public void put(String key, CompoundTag tag) {
        values.put(key, tag);
    }

    private <T> Optional<T> typed(String key, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) {
        return typed(key, Number.class).map(Number::intValue);
    }

    public Optional<Long> getLong(String key) {
        return typed(key, Number.class).map(Number::longValue);
    }

    public Optional<String> getString(String key) {
        return typed(key, String.class);
    }

    public Optional<Boolean> getBoolean(String key) {
        return typed(key, Number.class).map(number -> number.intValue() != 0);
    }

    public Optional<int[]> getIntArray(String key) {
        return typed(key, int[].class).map(int[]::clone);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return typed(key, CompoundTag.class);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return typed(key, Number.class).map(Number::floatValue).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    @SuppressWarnings("unchecked")
    public List<CompoundTag> getCompoundList(String key) {
        return values.get(key) instanceof List<?> list ? (List<CompoundTag>) list : List.of();
    }

    public <T> void store(String key, Codec<T> codec, DynamicOps<?> ops, T value) {
        values.put(key, codec.encode(value));
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        values.put(key, codec.encode(value));
    }

    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<?> ops) {
        return getCompound(key).flatMap(codec::decode);
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return getCompound(key).flatMap(codec::decode);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && toString().equals(tag.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        values.forEach((key, value) -> text.append(text.length() > 1 ? "," : "").append(key).append(':')
                .append(value instanceof int[] array ? java.util.Arrays.toString(array) : String.valueOf(value)));
        return text.append('}').toString();
    }
}
