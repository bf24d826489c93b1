/*
 * Checks the mod's creative tab: it lists every pipe's block item in enum order, then the four
 * tools in a fixed order, under a translated title. The test then walks every item in the mod's
 * namespace and expects a two-line tooltip whose second line has been translated.
 */
package com.valmerio.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModItems;
import com.valmerio.pipes.registry.ModTabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

import standin.GameHost;

class TabTest {
    // The registries are filled by booting the mod.
    private static final GameHost HOST = Scenes.HOST;

    @Test
    void tabListsEveryPipeThenTheToolsAndEveryItemHasItsDescription() {
        List<Item> expected = new ArrayList<>();
        for (PipeDefinition definition : PipeDefinition.values()) {
            expected.add(ModItems.PIPE_BLOCK_ITEMS.get(definition).get());
        }
        expected.addAll(List.of(ModItems.PIPE_WRENCH.get(), ModItems.PIPE_PLANNER.get(), ModItems.PIPE_SEALANT.get(), ModItems.FLUX_COIL.get()));
        // List equality needs the same items in the same order with nothing extra, so a tool added
        // to the tab fails this test.
        assertEquals(expected, ModTabs.MAIN.get().getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertEquals("ValmeRio Pipes", ModTabs.MAIN.get().getDisplayName().getString());

        for (Item item : BuiltInRegistries.ITEM.values()) {
            if (BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("valmerio_pipes")) {
                // No player is passed, so the tooltip cannot depend on one.
                List<Component> lines = new ItemStack(item).getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL);
                assertEquals(2, lines.size(), item.getDescriptionId());
                // A translation key with no text shows as the key itself, so a second line ending
                // in ".desc" means the description was never translated.
                assertTrue(!lines.get(1).getString().endsWith(".desc"), lines.get(1).getString());
            }
        }
    }
}
