/*
 * Tests the freight pipe network. A row of freight pipes takes items, fluid and energy at its west
 * end, and each kind reaches a handler on the last pipe that accepts it: cobblestone reaches a
 * chest, water a fluid sink and FE an energy sink. A second test builds a line longer than the
 * network scan's cap by setting block states directly, then checks that an inserted item still
 * reaches the chest at the far end.
 */
package com.valmerio.pipes;

import static com.valmerio.pipes.Scenes.HOST;
import static com.valmerio.pipes.Scenes.chest;
import static com.valmerio.pipes.Scenes.debug;
import static com.valmerio.pipes.Scenes.pipe;
import static com.valmerio.pipes.Scenes.total;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.block.PipeBlock;
import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity;
import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity.Mode;
import com.valmerio.pipes.pipe.PipeDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

class FreightTest {
    @Test
    void freightNetworkCarriesItemsFluidAndEnergyToTheFirstExitThatTakesThem() {
        BlockPos entry = new BlockPos(0, 1, 0);
        // Four freight pipes in a row; the last one is the exit.
        for (int i = 0; i < 4; i++) {
            pipe(entry.east(i), PipeDefinition.FREIGHT);
        }
        BlockPos exit = entry.east(3);
        // The exit has a chest to its east, a water sink above and an energy sink below, one
        // handler for each kind.
        ChestBlockEntity chest = chest(exit.east());
        DebugCapabilityBlockEntity waterSink = debug(exit.above(), Mode.WATER_SINK);
        DebugCapabilityBlockEntity energySink = debug(exit.below(), Mode.ENERGY_SINK);
        HOST.tick(1);

        // The entry's handlers are taken from its open west face.
        IItemHandler items = IItemHandler.of(HOST.level.getCapability(Capabilities.Item.BLOCK, entry, Direction.WEST));
        // A simulated insert is rolled back, so nothing may reach the network.
        assertTrue(items.insertItem(0, new ItemStack(Items.COBBLESTONE, 3), true).isEmpty());
        assertEquals(0, chest.items().countAll());
        // A real insert reaches the chest at once, with no ticks between the insert and the count.
        assertTrue(items.insertItem(0, new ItemStack(Items.COBBLESTONE, 3), false).isEmpty());
        assertEquals(3, chest.items().countAll());

        IFluidHandler fluid = IFluidHandler.of(HOST.level.getCapability(Capabilities.Fluid.BLOCK, entry, Direction.WEST));
        // The entry takes the full 500 mB and 1000 FE at once; the sinks then receive them over
        // the next 20 ticks.
        assertEquals(500, fluid.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE));
        IEnergyStorage energy = IEnergyStorage.of(HOST.level.getCapability(Capabilities.Energy.BLOCK, entry, Direction.WEST));
        assertEquals(1000, energy.receiveEnergy(1000, false));
        HOST.tick(20);
        assertTrue(total(waterSink) > 0);
        assertTrue(total(energySink) > 0);
    }

    @Test
    void freightScanPastItsCapKeepsTheFarPipesLinked() {
        // Two pipes more than the scan visits, so the last lies past the queued boundary pipe.
        // Each pipe is set already joined to the one before, and the chest after them, without
        // neighbour updates, which the scan does not read, so the long line builds in a moment.
        BlockPos entry = new BlockPos(0, 1, 10);
        // The placed pipe's state is the template that every later pipe copies.
        BlockState freight = pipe(entry, PipeDefinition.FREIGHT).getBlockState();
        for (int i = 1; i <= 8193; i++) {
            // WEST set to true marks each pipe as joined to the one before it, giving 8194 pipes
            // counting the entry.
            HOST.level.setBlock(entry.east(i), freight.setValue(PipeBlock.WEST, true), Block.UPDATE_CLIENTS);
        }
        // The chest sits just past the last pipe, with no joined flag pointing to it.
        HOST.level.setBlock(entry.east(8194), Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
        ChestBlockEntity chest = (ChestBlockEntity) HOST.blockEntity(entry.east(8194));
        HOST.tick(1);

        IItemHandler items = IItemHandler.of(HOST.level.getCapability(Capabilities.Item.BLOCK, entry, Direction.WEST));
        // Even across 8194 pipes, the insert is accepted whole and lands in the chest without
        // ticking.
        assertTrue(items.insertItem(0, new ItemStack(Items.COBBLESTONE, 3), false).isEmpty());
        assertEquals(3, chest.items().countAll());
    }
}
