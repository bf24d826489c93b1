// Stand-in for NeoForge's FluidResource: a fluid without an amount.
package net.neoforged.neoforge.transfer.fluid;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.Resource;

/**
 * Keeps only the fluid, so of drops a stack's components and matches rejects stacks with
 * components; NeoForge's FluidResource keeps them.
 */
public record FluidResource(Fluid getFluid) implements Resource {
    public static final FluidResource EMPTY = new FluidResource(Fluids.EMPTY);
    public static final Codec<FluidResource> OPTIONAL_CODEC = Codec.of(
            resource -> FluidStack.OPTIONAL_CODEC.encode(resource.toStack(1)),
            tag -> FluidStack.OPTIONAL_CODEC.decode(tag).map(FluidResource::of));

    public static FluidResource of(Fluid fluid) {
        return fluid == Fluids.EMPTY ? EMPTY : new FluidResource(fluid);
    }

    public static FluidResource of(FluidStack stack) {
        return of(stack.getFluid());
    }

    @Override
    public boolean isEmpty() {
        return getFluid == Fluids.EMPTY;
    }

    public FluidStack toStack(int amount) {
        return isEmpty() ? FluidStack.EMPTY : new FluidStack(getFluid, amount);
    }

    public boolean matches(FluidStack stack) {
        return FluidStack.isSameFluidSameComponents(toStack(1), stack);
    }

    public Component getHoverName() {
        return getFluid.getFluidType().getDescription();
    }
}
