/*
 * Checks the debug source and sink blocks on the shared Scenes host. Paired side by side for ten
 * ticks, each moves 20 units per tick, and using one reports its rate and running total in chat. A
 * lava bucket used on the fluid source then switches its output, which a neighbouring stone fluid
 * pipe picks up.
 */
package com.valmerio.pipes;

import static com.valmerio.pipes.Scenes.HOST;
import static com.valmerio.pipes.Scenes.debug;
import static com.valmerio.pipes.Scenes.pipe;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity.Mode;
import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.pipe.PipeDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

class DebugBlocksTest {
    @Test
    void sourcesAndSinksMoveTwentyPerTickAndReportTheirTotals() {
        BlockPos energy = new BlockPos(0, 1, 0);
        debug(energy, Mode.ENERGY_SOURCE);
        debug(energy.east(), Mode.ENERGY_SINK);
        BlockPos water = new BlockPos(0, 1, 10);
        debug(water, Mode.WATER_SOURCE);
        debug(water.east(), Mode.WATER_SINK);
        // Ten ticks at 20 per tick give the 200 FE and 200 mB totals that the messages below
        // report.
        HOST.tick(10);

        // Empties slot 0, which other tests on the shared host fill with wrenches or buckets, so a
        // leftover item does not change what the click does.
        HOST.player.getInventory().setItem(0, ItemStack.EMPTY);
        HOST.use(energy, Direction.UP);
        assertEquals("Debug FE Source rate: 20 FE/t, total output: 200 FE", HOST.player.messages.getLast().getString());
        HOST.use(energy.east(), Direction.UP);
        assertEquals("Debug FE Sink rate: 20 FE/t, total consumed: 200 FE", HOST.player.messages.getLast().getString());
        HOST.use(water.east(), Direction.UP);
        assertEquals("Debug Fluid Sink accepts all fluids, rate: 20 mB/t, total consumed: 200 mB", HOST.player.messages.getLast().getString());

        // A lava bucket used on the fluid source makes it emit lava.
        HOST.player.getInventory().setItem(0, new ItemStack(Items.LAVA_BUCKET));
        HOST.use(water, Direction.UP);
        // No tick has passed since the sink checks, so the total is still the 200 mB of water,
        // while the fluid shown is now lava.
        assertEquals("Debug Fluid Source fluid: Lava, rate: 20 mB/t, total output: 200 mB", HOST.player.messages.getLast().getString());
        PipeBlockEntity pipe = pipe(water.west(), PipeDefinition.STONE_FLUID);
        // A single tick is enough for the pipe west of the source to hold lava.
        HOST.tick(1);
        assertEquals(Fluids.LAVA, pipe.getFluidTank().getFluid().getFluid());
    }
}
