/*
 * A plain item that adds the lines from TooltipDescriptions after its standard tooltip; the block
 * form is DescribedBlockItem.
 */
package com.valmerio.pipes.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Plain item whose tooltip carries its ".desc" line.
 */
public class DescribedItem extends Item {
    public DescribedItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltipAdder, TooltipFlag flag) {
        // The parent runs first, so the description follows the default lines.
        super.appendHoverText(stack, context, display, tooltipAdder, flag);
        TooltipDescriptions.append(stack, tooltipAdder);
    }
}
