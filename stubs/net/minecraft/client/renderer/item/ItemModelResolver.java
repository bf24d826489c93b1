// Stand-in for Minecraft's ItemModelResolver: prepares an item's render state.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            @Nullable Level level, @Nullable Entity owner, int seed) {
        // This stub only copies the stack; the context, level, owner and seed are ignored.
        state.stack = stack.copy();
    }
}
