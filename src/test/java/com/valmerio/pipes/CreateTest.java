/*
 * Tests the rotary dynamo pipe: its registration and place at the end of the main creative tab,
 * the FE it makes per tick under the configured cap, that it makes nothing when stopped or
 * overstressed, that it feeds an energy pipe line toward a debug sink, that its energy is
 * reachable through both energy capabilities, and that a save and load round-trip keeps its data.
 * Every test uses one host booted for this class with the extra "create" argument, so blocks,
 * config values and world state carry over between tests. For that reason each scene is built at
 * its own Z position. The two helpers place and spin a dynamo and read its buffer.
 */
package com.valmerio.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity;
import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.compat.create.CreateCompatRegistry;
import com.valmerio.pipes.compat.create.RotaryDynamoPipeBlockEntity;
import com.valmerio.pipes.config.ModConfigs;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModBlocks;
import com.valmerio.pipes.registry.ModTabs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

import standin.GameHost;

class CreateTest {
    /**
     * Booted once and shared by every test here, so a config value changed in one test stays
     * changed for the next.
     */
    private static final GameHost HOST = GameHost.boot(ValmeRioPipesMod.class, "create");

    /**
     * Places the block, then casts its block entity, so the placed block must create a
     * RotaryDynamoPipeBlockEntity; the speed is set directly, with no turning neighbour needed.
     */
    private static RotaryDynamoPipeBlockEntity dynamo(BlockPos pos, float speed) {
        HOST.place(pos, CreateCompatRegistry.ROTARY_DYNAMO_PIPE.get());
        RotaryDynamoPipeBlockEntity dynamo = (RotaryDynamoPipeBlockEntity) HOST.blockEntity(pos);
        dynamo.setSpeed(speed);
        return dynamo;
    }

    /**
     * Reads the stored energy as reported through the UP face's storage.
     */
    private static int stored(RotaryDynamoPipeBlockEntity dynamo) {
        return dynamo.energyStorageFor(Direction.UP).getEnergyStored();
    }

    @Test
    void dynamoIsRegisteredAndLastInTheTab() {
        // The block and its block entity type are both looked up under the same id,
        // "rotary_dynamo_pipe".
        assertNotNull(BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("valmerio_pipes", "rotary_dynamo_pipe")));
        assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("valmerio_pipes", "rotary_dynamo_pipe")));
        assertEquals(CreateCompatRegistry.ROTARY_DYNAMO_PIPE_ITEM.get(), ModTabs.MAIN.get().getDisplayItems().getLast().getItem());
    }

    @Test
    void turningDynamoMakesConfiguredFeAndFeedsAnEnergyLine() {
        // With the cap at 4096, one tick at speed 16 stores 128 FE.
        RotaryDynamoPipeBlockEntity lone = dynamo(new BlockPos(0, 1, 0), 16.0F);
        HOST.tick(1);
        assertEquals(128, stored(lone));
        // Lowering the cap to 100 clips the next tick: 128 + 100 = 228.
        ModConfigs.ROTARY_DYNAMO_MAX_FE_PER_TICK.set(100);
        HOST.tick(1);
        assertEquals(228, stored(lone));
        // Puts the cap back to 4096, so later scenes on the shared host are not clipped at 100.
        ModConfigs.ROTARY_DYNAMO_MAX_FE_PER_TICK.set(4_096);

        RotaryDynamoPipeBlockEntity stopped = dynamo(new BlockPos(0, 1, 5), 0.0F);
        RotaryDynamoPipeBlockEntity overstressed = dynamo(new BlockPos(0, 1, 10), 32.0F);
        overstressed.setOverStressed(true);
        // Five ticks pass, yet neither the dynamo at speed 0 nor the overstressed one at speed 32
        // stores anything.
        HOST.tick(5);
        assertEquals(0, stored(stopped));
        assertEquals(0, stored(overstressed));

        BlockPos start = new BlockPos(0, 1, 20);
        dynamo(start, 32.0F);
        PipeBlockEntity first = Scenes.pipe(start.east(), PipeDefinition.STONE_ENERGY);
        HOST.place(start.east(2), ModBlocks.DEBUG_ENERGY_SINK.get());
        DebugCapabilityBlockEntity sink = (DebugCapabilityBlockEntity) HOST.blockEntity(start.east(2));
        // Twenty ticks let FE go from the dynamo through one stone energy pipe into the sink, and
        // the pipe records throughput on the way.
        HOST.tick(20);
        assertTrue(Scenes.total(sink) > 0);
        assertTrue(first.getRecentEnergyThroughput() > 0);
    }

    @Test
    void legacyAndTransferEnergyCapabilitiesAnswerEachOther() {
        BlockPos pos = new BlockPos(0, 1, 30);
        RotaryDynamoPipeBlockEntity dynamo = dynamo(pos, 8.0F);
        HOST.tick(3);
        // A pipe asks through the transfer capability; the dynamo only registered the legacy one.
        IEnergyStorage seenByPipes = IEnergyStorage.of(HOST.level.getCapability(Capabilities.Energy.BLOCK, pos, Direction.EAST));
        // Three ticks at 128 FE each give 384; taking 100 through the transfer view leaves 284 in
        // the dynamo's own buffer, so both views share one store.
        assertEquals(100, seenByPipes.extractEnergy(100, false));
        assertEquals(3 * 128 - 100, stored(dynamo));

        BlockPos pipePos = pos.west(3);
        Scenes.pipe(pipePos, PipeDefinition.STONE_ENERGY);
        // A stone energy pipe answers the legacy capability as well, the reverse of the dynamo's
        // case.
        assertNotNull(HOST.level.getCapability(Capabilities.EnergyStorage.BLOCK, pipePos, Direction.EAST));

        // A wooden energy pipe next to the dynamo pulls from it, toward a sink behind it.
        BlockPos puller = pos.north();
        Scenes.pipe(puller, PipeDefinition.WOODEN_ENERGY);
        HOST.place(puller.north(), ModBlocks.DEBUG_ENERGY_SINK.get());
        HOST.tick(30);
        assertTrue(Scenes.total((DebugCapabilityBlockEntity) HOST.blockEntity(puller.north())) > 0);

        // Saved with empty registry access; the copy below is built off-level from the same
        // position and state.
        CompoundTag saved = dynamo.saveWithoutMetadata(RegistryAccess.EMPTY);
        RotaryDynamoPipeBlockEntity loaded = new RotaryDynamoPipeBlockEntity(pos, dynamo.getBlockState());
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY, saved));
        // An equal re-saved tag shows that loading restores every field that saving writes, and
        // the stored energy agrees too.
        assertEquals(saved, loaded.saveWithoutMetadata(RegistryAccess.EMPTY));
        assertEquals(stored(dynamo), stored(loaded));
    }
}
