/*
 * Declares every block of the mod: one pipe block for each PipeDefinition constant, plus four
 * debug blocks. Each debug block is a DebugCapabilityBlock fixed to one DebugCapabilityBlockEntity
 * mode. All of them are queued on a single deferred register, and their values exist only after
 * register has been called on the mod bus and registration has run. PIPES maps each definition to
 * its deferred block. The lookup helpers read this map to hand blocks to the block entity and item
 * registries.
 */
package com.valmerio.pipes.registry;

import com.valmerio.pipes.block.DebugCapabilityBlock;
import com.valmerio.pipes.block.PipeBlock;
import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity;
import com.valmerio.pipes.pipe.PipeDefinition;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("valmerio_pipes");

    /**
     * The map keeps insertion order, so iterating it, and the array from allPipeBlocks, follows
     * the declaration order of PipeDefinition.values().
     */
    public static final Map<PipeDefinition, DeferredBlock<PipeBlock>> PIPES =
            new LinkedHashMap<>();

    /**
     * Each debug factory receives the properties supplied by the register and raises their
     * strength before building the block with its fixed mode.
     */
    public static final DeferredBlock<DebugCapabilityBlock> DEBUG_ENERGY_SOURCE = BLOCKS.registerBlock(
            "debug_energy_source",
            properties -> new DebugCapabilityBlock(DebugCapabilityBlockEntity.Mode.ENERGY_SOURCE, debugProperties(properties))
    );

    public static final DeferredBlock<DebugCapabilityBlock> DEBUG_ENERGY_SINK = BLOCKS.registerBlock(
            "debug_energy_sink",
            properties -> new DebugCapabilityBlock(DebugCapabilityBlockEntity.Mode.ENERGY_SINK, debugProperties(properties))
    );

    public static final DeferredBlock<DebugCapabilityBlock> DEBUG_WATER_SOURCE = BLOCKS.registerBlock(
            "debug_water_source",
            properties -> new DebugCapabilityBlock(DebugCapabilityBlockEntity.Mode.WATER_SOURCE, debugProperties(properties))
    );

    public static final DeferredBlock<DebugCapabilityBlock> DEBUG_WATER_SINK = BLOCKS.registerBlock(
            "debug_water_sink",
            properties -> new DebugCapabilityBlock(DebugCapabilityBlockEntity.Mode.WATER_SINK, debugProperties(properties))
    );

    static {
        // Static initializers run in textual order, so PIPES is already constructed here. Each
        // definition's id() becomes its block's registry name.
        Arrays.stream(PipeDefinition.values()).forEach(definition -> PIPES.put(
                definition,
                BLOCKS.registerBlock(definition.id(), properties -> new PipeBlock(definition, properties))
        ));
    }

    private ModBlocks() {
    }

    public static PipeBlock pipe(PipeDefinition definition) {
        // Every enum constant gets an entry in the static block, so the map lookup does not return
        // null. The final get() needs block registration to have run.
        return PIPES.get(definition).get();
    }

    public static Block[] allPipeBlocks() {
        // The array order matches PIPES insertion order; ModBlockEntities passes this array as the
        // valid blocks of the pipe type.
        return PIPES.values().stream()
                .map(DeferredBlock::get)
                .toArray(Block[]::new);
    }

    public static Block[] allDebugBlocks() {
        return new Block[]{
                DEBUG_ENERGY_SOURCE.get(),
                DEBUG_ENERGY_SINK.get(),
                DEBUG_WATER_SOURCE.get(),
                DEBUG_WATER_SINK.get()
        };
    }

    private static BlockBehaviour.Properties debugProperties(BlockBehaviour.Properties properties) {
        // strength sets both destroy time and explosion resistance to 3.0.
        return properties.strength(3.0F);
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
