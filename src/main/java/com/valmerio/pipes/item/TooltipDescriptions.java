/*
 * Adds an optional gray description line to an item's tooltip, using the item's description id
 * with ".desc" appended as the translation key.
 */
package com.valmerio.pipes.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class TooltipDescriptions {
    private TooltipDescriptions() {
    }

    public static void append(ItemStack stack, List<Component> tooltip) {
        // The list overload simply adapts the list's add method into a consumer.
        append(stack, tooltip::add);
    }

    // Adds the ".desc" line only when a translation exists for it.
    public static void append(ItemStack stack, Consumer<Component> tooltipAdder) {
        String key = stack.getItem().getDescriptionId() + ".desc";
        MutableComponent description = Component.translatable(key);
        // An untranslated key renders as the key text itself, so output equal to the key means no
        // translation exists.
        if (!description.getString().equals(key)) {
            tooltipAdder.accept(description.withStyle(ChatFormatting.GRAY));
        }
    }
}
