// Stand-in for NeoForge's FluidStack: a fluid and an amount in millibuckets.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);
    public static final Codec<FluidStack> OPTIONAL_CODEC = Codec.of(FluidStack::save, tag -> Optional.of(load(tag)));

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    private static CompoundTag save(FluidStack stack) {
        CompoundTag tag = new CompoundTag();
        if (!stack.isEmpty()) {
            tag.putString("id", String.valueOf(BuiltInRegistries.FLUID.getKey(stack.fluid)));
            tag.putInt("amount", stack.amount);
        }
        return tag;
    }

    private static FluidStack load(CompoundTag tag) {
        Fluid fluid = tag.getString("id").map(id -> BuiltInRegistries.FLUID.getValue(Identifier.parse(id))).orElse(null);
        return fluid == null ? EMPTY : new FluidStack(fluid, tag.getIntOr("amount", 0));
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public FluidType getFluidType() {
        return getFluid().getFluidType();
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void grow(int added) {
        amount += added;
    }

    public void shrink(int removed) {
        amount -= removed;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }

    public FluidStack copy() {
        return copyWithAmount(amount);
    }

    public FluidStack copyWithAmount(int newAmount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, newAmount);
    }

    public Component getHoverName() {
        return getFluidType().getDescription();
    }

    public static boolean isSameFluid(FluidStack first, FluidStack second) {
        return first.getFluid() == second.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        // Compares fluids only, unlike NeoForge, which also requires equal data components.
        return isSameFluid(first, second);
    }

    @Override
    public String toString() {
        return getAmount() + " mB " + BuiltInRegistries.FLUID.getKey(getFluid());
    }
}
