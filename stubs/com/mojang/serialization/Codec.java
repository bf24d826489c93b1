// Stand-in for Mojang's DataFixerUpper Codec: encodes a value to a compound tag and back.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

/**
 * This is tied to compound tags here, while the real Codec works through DynamicOps.
 */
public interface Codec<A> {
    CompoundTag encode(A value);

    Optional<A> decode(CompoundTag tag);

    static <A> Codec<A> of(Function<A, CompoundTag> encoder, Function<CompoundTag, Optional<A>> decoder) {
        return new Codec<>() {
            @Override
            public CompoundTag encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public Optional<A> decode(CompoundTag tag) {
                return decoder.apply(tag);
            }
        };
    }
}
