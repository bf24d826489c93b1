/*
 * Registers the pipe and debug capability block entity types on a deferred register, which creates
 * them once registration runs on the mod event bus. Both types are built with an empty valid-block
 * set. A listener fills that set later from the block lists in ModBlocks, so the types do not need
 * the blocks to exist when they are constructed.
 */
package com.valmerio.pipes.registry;

import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity;
import com.valmerio.pipes.blockentity.PipeBlockEntity;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "valmerio_pipes");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PipeBlockEntity>> PIPE =
            BLOCK_ENTITIES.register(
                    "pipe",
                    () -> new BlockEntityType<>(PipeBlockEntity::new, Set.of())
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DebugCapabilityBlockEntity>>
            DEBUG_CAPABILITY = BLOCK_ENTITIES.register(
            "debug_capability",
            () -> new BlockEntityType<>(DebugCapabilityBlockEntity::new, Set.of())
    );

    private ModBlockEntities() {
    }

    /**
     * Both calls are needed: the first creates the registry entries, and the second attaches the
     * valid-block listener.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
        modEventBus.addListener(ModBlockEntities::addValidBlocks);
    }

    /**
     * Both types were built with Set.of(), so without this step neither would accept any block.
     * The get() calls resolve here because this event fires after registration.
     */
    private static void addValidBlocks(BlockEntityTypeAddBlocksEvent event) {
        event.modify(PIPE.get(), ModBlocks.allPipeBlocks());
        event.modify(DEBUG_CAPABILITY.get(), ModBlocks.allDebugBlocks());
    }
}
