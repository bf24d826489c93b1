/*
 * Registers the rotary dynamo pipe's block, item and block entity type under the valmerio_pipes
 * namespace, and exposes the block entity's energy storage as a block capability. register must
 * run on the mod event bus during mod construction so the deferred registers fire; the capability
 * and creative tab hooks only work after the entries exist, since they call get() on the deferred
 * holders. The hooks are reached reflectively from the compatibility hooks class when Create is
 * present.
 */
package com.valmerio.pipes.compat.create;

import com.valmerio.pipes.item.DescribedBlockItem;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CreateCompatRegistry {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("valmerio_pipes");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("valmerio_pipes");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE,
            "valmerio_pipes");

    public static final DeferredBlock<RotaryDynamoPipeBlock> ROTARY_DYNAMO_PIPE =
            BLOCKS.register("rotary_dynamo_pipe", RotaryDynamoPipeBlock::new);

    /**
     * The block is fetched inside the supplier, so it is resolved at item registration time, not
     * when this class loads.
     */
    public static final DeferredItem<DescribedBlockItem> ROTARY_DYNAMO_PIPE_ITEM =
            ITEMS.register("rotary_dynamo_pipe", () -> new DescribedBlockItem(ROTARY_DYNAMO_PIPE.get(), new Item.Properties()));

    /**
     * The block entity type is valid only on the rotary dynamo pipe block, named in the set.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RotaryDynamoPipeBlockEntity>> ROTARY_DYNAMO_PIPE_BE =
            BLOCK_ENTITIES.register("rotary_dynamo_pipe",
                    () -> new BlockEntityType<>(RotaryDynamoPipeBlockEntity::new, Set.of(ROTARY_DYNAMO_PIPE.get())));

    private CreateCompatRegistry() {
    }

    public static void register(IEventBus modEventBus) {
        // All three registers must be attached to the bus; one left out means its entries are
        // never registered and later get() calls fail.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Each side query goes to energyStorageFor, which returns no storage for a null side.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ROTARY_DYNAMO_PIPE_BE.get(),
                (blockEntity, side) -> blockEntity.energyStorageFor(side));
    }

    public static void acceptCreativeTabItems(CreativeModeTab.Output output) {
        output.accept(ROTARY_DYNAMO_PIPE_ITEM.get());
    }
}
