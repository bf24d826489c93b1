/*
 * Runs fluid and energy pipes on the shared Scenes host. Lines from a wooden pipe through stone
 * pipes carry water and FE from debug sources to sinks. Two stone fluid pipes balance their tanks,
 * and an emerald fluid pipe drains only the fluid its filter item names. An energy pipe's buffer
 * has a cap and empties once its consumer is removed, and a diamond energy pipe cycles through
 * throughput presets with each wrench use.
 */
package com.valmerio.pipes;

import static com.valmerio.pipes.Scenes.HOST;
import static com.valmerio.pipes.Scenes.debug;
import static com.valmerio.pipes.Scenes.pipe;
import static com.valmerio.pipes.Scenes.total;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity;
import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity.Mode;
import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;

class FluidEnergyTest {
    @Test
    void fluidLineCarriesWaterFromSourceToSink() {
        BlockPos start = new BlockPos(0, 1, 0);
        debug(start, Mode.WATER_SOURCE);
        pipe(start.east(), PipeDefinition.WOODEN_FLUID);
        PipeBlockEntity middle = pipe(start.east(2), PipeDefinition.STONE_FLUID);
        pipe(start.east(3), PipeDefinition.STONE_FLUID);
        DebugCapabilityBlockEntity sink = debug(start.east(4), Mode.WATER_SINK);
        // Two hundred ticks give water time to cross the wooden pipe and both stone pipes into the
        // sink.
        HOST.tick(200);
        assertTrue(total(sink) > 0);
        // The line keeps a retained share of water while it flows.
        assertTrue(middle.getFluidTank().getFluid().getFluid() == Fluids.WATER);
    }

    @Test
    void fluidPipesBalanceTowardTheEmptierNeighbour() {
        BlockPos start = new BlockPos(0, 1, 10);
        PipeBlockEntity full = pipe(start, PipeDefinition.STONE_FLUID);
        PipeBlockEntity empty = pipe(start.east(), PipeDefinition.STONE_FLUID);
        full.getFluidTank().fill(new FluidStack(Fluids.WATER, 800), IFluidHandler.FluidAction.EXECUTE);
        // Fluid moves on even ticks: half the difference goes over, and equal pipes stop.
        HOST.tick(4);
        // The worked case is 800 against 0: on the first even tick half the 800 difference, 400,
        // moves over, and at 400 each nothing more moves.
        assertEquals(400, full.getFluidTank().getFluidAmount());
        assertEquals(400, empty.getFluidTank().getFluidAmount());
    }

    /**
     * The lava source's sink below takes its whole 20 mB unless the emerald pipe, which ticks
     * first, drains it.
     */
    private static PipeBlockEntity emeraldNextToLava(BlockPos pos, ItemStack filter) {
        PipeBlockEntity emerald = pipe(pos, PipeDefinition.EMERALD_FLUID);
        // A water-source debug block set to emit lava.
        DebugCapabilityBlockEntity lava = debug(pos.west(), Mode.WATER_SOURCE);
        lava.setOutputFluid(new FluidStack(Fluids.LAVA, 1));
        // This sink under the source competes with the emerald pipe for the source's output.
        debug(pos.west().below(), Mode.WATER_SINK);
        // The filter is applied before any tick, so it governs every extraction in the 20 ticks.
        emerald.applyEmeraldFluidFilterItem(filter);
        HOST.tick(20);
        return emerald;
    }

    @Test
    void emeraldFluidPipeDrainsOnlyItsFilterFluid() {
        // Only the lava bucket filter drains the lava source; a water bucket filter and an empty
        // filter both leave the tank at 0, so an empty filter matches nothing.
        assertTrue(emeraldNextToLava(new BlockPos(0, 1, 20), new ItemStack(Items.LAVA_BUCKET)).getFluidTank().getFluidAmount() > 0);
        assertEquals(0, emeraldNextToLava(new BlockPos(0, 1, 30), new ItemStack(Items.WATER_BUCKET)).getFluidTank().getFluidAmount());
        assertEquals(0, emeraldNextToLava(new BlockPos(0, 1, 40), ItemStack.EMPTY).getFluidTank().getFluidAmount());
    }

    @Test
    void energyLineCarriesFeAndDropsItWhenTheConsumerGoes() {
        BlockPos start = new BlockPos(0, 1, 50);
        debug(start, Mode.ENERGY_SOURCE);
        pipe(start.east(), PipeDefinition.WOODEN_ENERGY);
        PipeBlockEntity middle = pipe(start.east(2), PipeDefinition.STONE_ENERGY);
        pipe(start.east(3), PipeDefinition.STONE_ENERGY);
        DebugCapabilityBlockEntity sink = debug(start.east(4), Mode.ENERGY_SINK);
        HOST.tick(100);
        assertTrue(total(sink) > 0);
        assertTrue(middle.getRecentEnergyActivity() > 0);
        // Offers 2000 FE through the middle pipe's UP face, but its buffer tops out at 800 FE.
        IEnergyStorage.of(HOST.level.getCapability(Capabilities.Energy.BLOCK, start.east(2), Direction.UP)).receiveEnergy(2000, false);
        assertEquals(800, middle.getEnergyStorage().getEnergyStored());

        // Removing the sink empties the middle pipe at once, before any tick runs.
        HOST.level.removeBlock(start.east(4), false);
        assertEquals(0, middle.getEnergyStorage().getEnergyStored());
        HOST.tick(1);
        // With no consumer left on the line, after a tick the pipe refuses to take any new FE.
        assertEquals(0, middle.getEnergyStorage().receiveEnergy(100, false));
    }

    @Test
    void diamondEnergyRegulatorStepsThroughItsPresets() {
        BlockPos diamond = new BlockPos(0, 1, 60);
        PipeBlockEntity pipe = pipe(diamond, PipeDefinition.DIAMOND_ENERGY);
        pipe(diamond.east(), PipeDefinition.GOLD_ENERGY);
        debug(diamond.east(2), Mode.ENERGY_SINK);
        // Three 4000 FE pushes through the west face give the diamond pipe a stock large enough
        // for every preset to draw its full rate.
        IEnergyStorage input = IEnergyStorage.of(HOST.level.getCapability(Capabilities.Energy.BLOCK, diamond, Direction.WEST));
        for (int i = 0; i < 3; i++) {
            input.receiveEnergy(4000, false);
        }
        // With the wrench in hand, each use on the diamond pipe advances its preset.
        HOST.player.getInventory().setItem(0, new ItemStack(ModItems.PIPE_WRENCH.get()));
        // Presets run 200, 500, 1000, 2000 FE per tick, then wrap back to 200.
        int[] expected = {200, 500, 1000, 2000, 200};
        for (int preset : expected) {
            HOST.tick(1);
            // Each tick moves exactly the current preset into the gold pipe toward the sink,
            // before the next use changes it.
            assertEquals(preset, pipe.getRecentEnergyThroughput());
            HOST.use(diamond, Direction.UP);
        }
    }
}
