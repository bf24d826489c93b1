/*
 * A block item that adds the lines from TooltipDescriptions after its standard tooltip, the same
 * way DescribedItem does for plain items.
 */
package com.valmerio.pipes.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * Block item whose tooltip carries its ".desc" line.
 */
public class DescribedBlockItem extends BlockItem {
    public DescribedBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltipAdder, TooltipFlag flag) {
        // The base lines are added first, so the description appears below them.
        super.appendHoverText(stack, context, display, tooltipAdder, flag);
        TooltipDescriptions.append(stack, tooltipAdder);
    }
}
