// Stand-in for Minecraft's FluidState: the fluid in a block space, if any.
package net.minecraft.world.level.material;

public record FluidState(Fluid getType) {
    public boolean isEmpty() {
        return getType == Fluids.EMPTY;
    }
}
