// Stand-in for Minecraft's NbtOps: the compound tag format.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<CompoundTag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }
}
