package com.valmerio.pipes;

import static com.valmerio.pipes.Scenes.HOST;
import static com.valmerio.pipes.Scenes.chest;
import static com.valmerio.pipes.Scenes.debug;
import static com.valmerio.pipes.Scenes.pipe;
import static com.valmerio.pipes.Scenes.total;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity;
import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity.Mode;
import com.valmerio.pipes.pipe.PipeDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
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
        for (int i = 0; i < 4; i++) {
            pipe(entry.east(i), PipeDefinition.FREIGHT);
        }
        BlockPos exit = entry.east(3);
        ChestBlockEntity chest = chest(exit.east());
        DebugCapabilityBlockEntity waterSink = debug(exit.above(), Mode.WATER_SINK);
        DebugCapabilityBlockEntity energySink = debug(exit.below(), Mode.ENERGY_SINK);
        HOST.tick(1);

        IItemHandler items = IItemHandler.of(HOST.level.getCapability(Capabilities.Item.BLOCK, entry, Direction.WEST));
        assertTrue(items.insertItem(0, new ItemStack(Items.COBBLESTONE, 3), false).isEmpty());
        assertEquals(3, chest.items().countAll());

        IFluidHandler fluid = IFluidHandler.of(HOST.level.getCapability(Capabilities.Fluid.BLOCK, entry, Direction.WEST));
        assertEquals(500, fluid.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE));
        IEnergyStorage energy = IEnergyStorage.of(HOST.level.getCapability(Capabilities.Energy.BLOCK, entry, Direction.WEST));
        assertEquals(1000, energy.receiveEnergy(1000, false));
        HOST.tick(20);
        assertTrue(total(waterSink) > 0);
        assertTrue(total(energySink) > 0);
    }
}
