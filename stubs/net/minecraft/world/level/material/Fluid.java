// Stand-in for Minecraft's Fluid, with NeoForge's fluid type attached.
package net.minecraft.world.level.material;

import net.neoforged.neoforge.fluids.FluidType;

public class Fluid {
    private final FluidType fluidType;
    private final FluidState defaultState = new FluidState(this);

    public Fluid(FluidType fluidType) {
        this.fluidType = fluidType;
    }

    public FluidType getFluidType() {
        return fluidType;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
