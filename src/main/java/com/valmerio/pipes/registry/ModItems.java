/*
 * Registers every item of the mod on one deferred item register: a block item for each pipe
 * definition and each debug block, two single-stack tools, and two described items. Block items
 * take their block's registry id and wrap the block in DescribedBlockItem. Reading ModBlocks
 * fields here triggers that class's initialization, so its PIPES map is filled before the loop
 * below reads it.
 */
package com.valmerio.pipes.registry;

import com.valmerio.pipes.item.DescribedBlockItem;
import com.valmerio.pipes.item.DescribedItem;
import com.valmerio.pipes.item.PipePlannerItem;
import com.valmerio.pipes.item.PipeWrenchItem;
import com.valmerio.pipes.pipe.PipeDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("valmerio_pipes");

    /**
     * The keys are the same definitions as in ModBlocks.PIPES, with one entry for each enum
     * constant, inserted in declaration order.
     */
    public static final Map<PipeDefinition, DeferredItem<BlockItem>> PIPE_BLOCK_ITEMS =
            new LinkedHashMap<>();

    public static final DeferredItem<BlockItem> DEBUG_ENERGY_SOURCE = registerDescribedBlockItem("debug_energy_source", ModBlocks.DEBUG_ENERGY_SOURCE);
    public static final DeferredItem<BlockItem> DEBUG_ENERGY_SINK = registerDescribedBlockItem("debug_energy_sink", ModBlocks.DEBUG_ENERGY_SINK);
    public static final DeferredItem<BlockItem> DEBUG_WATER_SOURCE = registerDescribedBlockItem("debug_water_source", ModBlocks.DEBUG_WATER_SOURCE);
    public static final DeferredItem<BlockItem> DEBUG_WATER_SINK = registerDescribedBlockItem("debug_water_sink", ModBlocks.DEBUG_WATER_SINK);
    /**
     * stacksTo(1) keeps each wrench, and the planner below, in its own stack.
     */
    public static final DeferredItem<PipeWrenchItem> PIPE_WRENCH = ITEMS.registerItem(
            "pipe_wrench",
            PipeWrenchItem::new,
            properties -> properties.stacksTo(1)
    );
    public static final DeferredItem<PipePlannerItem> PIPE_PLANNER = ITEMS.registerItem(
            "pipe_planner",
            PipePlannerItem::new,
            properties -> properties.stacksTo(1)
    );
    /**
     * These use the two-argument form, so they get default properties with no stack limit change.
     */
    public static final DeferredItem<Item> PIPE_SEALANT = ITEMS.registerItem("pipe_sealant", DescribedItem::new);
    public static final DeferredItem<Item> FLUX_COIL = ITEMS.registerItem("flux_coil", DescribedItem::new);

    static {
        // This block runs after the field initializers above, because static blocks follow textual
        // order.
        for (PipeDefinition definition : PipeDefinition.values()) {
            PIPE_BLOCK_ITEMS.put(definition, registerDescribedBlockItem(definition.id(), ModBlocks.PIPES.get(definition)));
        }
    }

    private ModItems() {
    }

    private static DeferredItem<BlockItem> registerDescribedBlockItem(String id, DeferredBlock<? extends Block> block) {
        // The factory reads the block through block.get() at registration time, not when this
        // helper is called. Items are registered after blocks, and the deferred block has no value
        // before then. useBlockDescriptionPrefix gives the item the block's description id, so
        // both share one translation key.
        return ITEMS.registerItem(
                id,
                properties -> new DescribedBlockItem(block.get(), properties),
                Item.Properties::useBlockDescriptionPrefix
        );
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
