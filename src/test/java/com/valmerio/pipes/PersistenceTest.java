/*
 * Fills a pipe or debug block through its capabilities and setters, and saves it to a tag. Then
 * loads that tag into a new block entity at the same position and block state, and checks every
 * value on the new one. The pipe test sets each setting to a non-default value, so a field that is
 * not saved, and comes back as its default, fails an assertion.
 */
package com.valmerio.pipes;

import static com.valmerio.pipes.Scenes.HOST;
import static com.valmerio.pipes.Scenes.debug;
import static com.valmerio.pipes.Scenes.pipe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity;
import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.pipe.PipeDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

class PersistenceTest {
    /**
     * Saves with RegistryAccess.EMPTY and loads into a separate instance, so the returned object
     * holds only what passed through the tag. ProblemReporter.DISCARDING throws load problems
     * away, so a field that is missing shows up as a failed assertion below and not as a reported
     * error.
     */
    private static <T extends BlockEntity> T reload(T saved, T fresh) {
        CompoundTag tag = saved.saveWithoutMetadata(RegistryAccess.EMPTY);
        fresh.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY, tag));
        return fresh;
    }

    @Test
    void pipeContentsAndSettingsSurviveSaveAndLoad() {
        BlockPos pos = new BlockPos(0, 1, 0);
        PipeBlockEntity pipe = pipe(pos, PipeDefinition.FREIGHT);
        // Two diamonds inserted through the UP face's item capability become one packet of count
        // 2, as the assertions below expect.
        IItemHandler.of(HOST.level.getCapability(Capabilities.Item.BLOCK, pos, Direction.UP)).insertItem(0, new ItemStack(Items.DIAMOND, 2), false);
        IFluidHandler.of(HOST.level.getCapability(Capabilities.Fluid.BLOCK, pos, Direction.UP)).fill(new FluidStack(Fluids.LAVA, 300), IFluidHandler.FluidAction.EXECUTE);
        IEnergyStorage.of(HOST.level.getCapability(Capabilities.Energy.BLOCK, pos, Direction.UP)).receiveEnergy(900, false);
        // Slot 20 is face 2's third filter slot (2 times 9 plus 2), going by the nine slots per
        // face seen in the menu test.
        pipe.getDiamondFilters().setStackInSlot(20, new ItemStack(Items.STONE));
        // Passing a water bucket sets the fluid filter to water, which is checked after the load.
        pipe.applyEmeraldFluidFilterItem(new ItemStack(Items.WATER_BUCKET));
        pipe.setWoodenOutputIndex(2);
        pipe.setEmeraldStrict(true);
        pipe.setEmeraldSingleFluid(false);

        // The new entity is built directly and is never placed in the level; it only receives the
        // tag.
        PipeBlockEntity loaded = reload(pipe, new PipeBlockEntity(pos, pipe.getBlockState()));
        assertEquals(1, loaded.getItemPackets().size());
        assertTrue(loaded.getItemPackets().getFirst().stack().is(Items.DIAMOND));
        assertEquals(2, loaded.getItemPackets().getFirst().stack().getCount());
        assertEquals(300, loaded.getFluidTank().getFluidAmount());
        assertEquals(Fluids.LAVA, loaded.getFluidTank().getFluid().getFluid());
        assertEquals(900, loaded.getEnergyStorage().getEnergyStored());
        assertTrue(loaded.getDiamondFilters().getStackInSlot(20).is(Items.STONE));
        assertEquals(Fluids.WATER, loaded.getEmeraldFluidFilter().getFluid());
        assertEquals(2, loaded.getWoodenOutputIndex());
        assertTrue(loaded.isEmeraldStrict());
        assertFalse(loaded.isEmeraldSingleFluid());
    }

    @Test
    void debugBlocksKeepTheirTotalsAndFluid() {
        BlockPos pos = new BlockPos(0, 1, 10);
        // The sink placed east gives the source somewhere to send fluid while it ticks.
        DebugCapabilityBlockEntity source = debug(pos, DebugCapabilityBlockEntity.Mode.WATER_SOURCE);
        debug(pos.east(), DebugCapabilityBlockEntity.Mode.WATER_SINK);
        // The fluid changes to lava, but the status line below still shows a rate of 20 mB/t, so
        // the stack's amount of 1 does not set the rate.
        source.setOutputFluid(new FluidStack(Fluids.LAVA, 1));
        HOST.tick(5);
        DebugCapabilityBlockEntity loaded = reload(source, new DebugCapabilityBlockEntity(pos, source.getBlockState()));
        // A total of 100 mB is 5 ticks times 20 mB/t. Seeing it together with Lava after the
        // reload shows that both the running total and the fluid are saved.
        assertEquals("Debug Fluid Source fluid: Lava, rate: 20 mB/t, total output: 100 mB", loaded.debugStatusMessage().getString());
    }
}
