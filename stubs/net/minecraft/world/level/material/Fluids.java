// Stand-in for Minecraft's Fluids: the host's empty fluid, water and lava.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(new FluidType("fluid_type.minecraft.empty", 0)));
    public static final Fluid WATER = register("water", new Fluid(new FluidType("fluid_type.minecraft.water", 0)));
    public static final Fluid LAVA = register("lava", new Fluid(new FluidType("fluid_type.minecraft.lava", 15)));

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace(name), fluid);
    }
}
