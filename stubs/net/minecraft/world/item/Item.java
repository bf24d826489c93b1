// Stand-in for Minecraft's Item: an item kind with its properties, name and use hooks.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final boolean blockDescriptionPrefix;

    public Item(Properties properties) {
        // Only the stack size and block-name flag are kept from the properties; Minecraft's Item
        // also builds its default data components from them.
        this.maxStackSize = properties.maxStackSize;
        this.blockDescriptionPrefix = properties.blockDescriptionPrefix;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Taken from the registry name, as the game does; block items that ask for it use their
     * block's name.
     */
    public String getDescriptionId() {
        if (blockDescriptionPrefix && this instanceof BlockItem blockItem) {
            return blockItem.getBlock().getDescriptionId();
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltipAdder, TooltipFlag flag) {
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    public static class Properties {
        private int maxStackSize = 64;
        private boolean blockDescriptionPrefix;

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }
    }
}
