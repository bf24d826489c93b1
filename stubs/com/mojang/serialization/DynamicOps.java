// Stand-in for Mojang's DataFixerUpper DynamicOps: names the tag format a codec writes.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
