// Stand-in for NeoForge's ItemAccess: the stack an item capability is asked about.
package net.neoforged.neoforge.transfer.access;

import net.minecraft.world.item.ItemStack;

public final class ItemAccess {
    private final ItemStack stack;

    private ItemAccess(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemAccess forStack(ItemStack stack) {
        return new ItemAccess(stack);
    }

    public ItemStack stack() {
        return stack;
    }
}
