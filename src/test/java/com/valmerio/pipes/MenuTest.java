/*
 * Each test places one pipe through Scenes and opens its menu by having the shared host player use
 * the pipe's top face. It then presses the menu's buttons or fills its slots, and reads the result
 * back from the PipeBlockEntity. This checks that the menu writes through to the block entity and
 * does not keep a copy. Every test uses its own z coordinate, so pipes from earlier tests in the
 * shared level stay out of the way.
 */
package com.valmerio.pipes;

import static com.valmerio.pipes.Scenes.HOST;
import static com.valmerio.pipes.Scenes.pipe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.menu.DiamondPipeMenu;
import com.valmerio.pipes.menu.EmeraldFluidPipeMenu;
import com.valmerio.pipes.menu.EmeraldItemPipeMenu;
import com.valmerio.pipes.menu.WoodenPipeMenu;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

class MenuTest {
    /**
     * Puts the stack in inventory slot 0, which the tests treat as the held item, and returns
     * whatever menu the use left open. Callers cast the result, so a pipe that opens another menu,
     * or none, fails with a ClassCastException rather than an assertion.
     */
    private static AbstractContainerMenu open(BlockPos pos, ItemStack inHand) {
        HOST.player.getInventory().setItem(0, inHand);
        HOST.use(pos, Direction.UP);
        return HOST.player.containerMenu;
    }

    @Test
    void woodenMenuButtonsStepTheSpeed() {
        BlockPos pos = new BlockPos(0, 1, 0);
        PipeBlockEntity pipe = pipe(pos, PipeDefinition.WOODEN_ITEM);
        // Only the wooden test holds a wrench here; the diamond and emerald menus are opened with
        // an empty hand.
        WoodenPipeMenu menu = (WoodenPipeMenu) open(pos, new ItemStack(ModItems.PIPE_WRENCH.get()));
        menu.clickMenuButton(HOST.player, WoodenPipeMenu.BUTTON_FASTER);
        menu.clickMenuButton(HOST.player, WoodenPipeMenu.BUTTON_FASTER);
        // Two FASTER presses from the starting index 0 give index 2, and the test expects that
        // index to mean an interval of 12 ticks.
        assertEquals(2, pipe.getWoodenOutputIndex());
        assertEquals(12, pipe.getWoodenOutputInterval());
        // Five SLOWER presses from index 2 would reach -3, but the assertion below expects 0, so
        // slowing stops at the lowest index and does not wrap.
        for (int i = 0; i < 5; i++) {
            menu.clickMenuButton(HOST.player, WoodenPipeMenu.BUTTON_SLOWER);
        }
        assertEquals(0, pipe.getWoodenOutputIndex());
    }

    @Test
    void diamondMenuShowsOneFaceOfNineFilterSlotsAtATime() {
        BlockPos pos = new BlockPos(0, 1, 10);
        PipeBlockEntity pipe = pipe(pos, PipeDefinition.DIAMOND_ITEM);
        DiamondPipeMenu menu = (DiamondPipeMenu) open(pos, ItemStack.EMPTY);
        // Indices 0 to 35 come before the filters, and 36 to 44 are the nine filter slots of the
        // face currently shown.
        assertEquals(45, menu.slots.size());
        Slot firstFilter = menu.slots.get(36);
        firstFilter.set(new ItemStack(Items.COBBLESTONE));
        // Face 0's filter slots map to pipe filter slots 0 to 8.
        assertTrue(pipe.getDiamondFilters().getStackInSlot(0).is(Items.COBBLESTONE));
        menu.clickMenuButton(HOST.player, DiamondPipeMenu.BUTTON_NEXT_FACE);
        // The same Slot object now shows face 1, which is empty. Writing to it lands in pipe slot
        // 9, that is face 1 times 9 plus 0.
        assertFalse(firstFilter.hasItem());
        firstFilter.set(new ItemStack(Items.STONE));
        assertTrue(pipe.getDiamondFilters().getStackInSlot(9).is(Items.STONE));
        // Two presses from face 1 reach face 0 and then wrap to face 5, so the faces cycle through
        // six.
        menu.clickMenuButton(HOST.player, DiamondPipeMenu.BUTTON_PREVIOUS_FACE);
        menu.clickMenuButton(HOST.player, DiamondPipeMenu.BUTTON_PREVIOUS_FACE);
        assertEquals(5, menu.currentFace());
    }

    @Test
    void emeraldMenusToggleTheirMatchModeAndFillTheirFilters() {
        BlockPos items = new BlockPos(0, 1, 20);
        PipeBlockEntity itemPipe = pipe(items, PipeDefinition.EMERALD_ITEM);
        EmeraldItemPipeMenu itemMenu = (EmeraldItemPipeMenu) open(items, ItemStack.EMPTY);
        // Strict mode starts off, and one toggle turns it on.
        itemMenu.clickMenuButton(HOST.player, EmeraldItemPipeMenu.BUTTON_TOGGLE_STRICT);
        assertTrue(itemPipe.isEmeraldStrict());
        // Slot 44 is the ninth filter slot, so it maps to item filter slot 8.
        itemMenu.slots.get(44).set(new ItemStack(Items.DIAMOND));
        assertTrue(itemPipe.getEmeraldItemFilter().getStackInSlot(8).is(Items.DIAMOND));

        BlockPos fluid = new BlockPos(0, 1, 30);
        PipeBlockEntity fluidPipe = pipe(fluid, PipeDefinition.EMERALD_FLUID);
        EmeraldFluidPipeMenu fluidMenu = (EmeraldFluidPipeMenu) open(fluid, ItemStack.EMPTY);
        // Single-fluid mode starts on, and the toggle turns it off.
        fluidMenu.clickMenuButton(HOST.player, EmeraldFluidPipeMenu.BUTTON_TOGGLE_MATCH);
        assertFalse(fluidPipe.isEmeraldSingleFluid());
        Slot filter = fluidMenu.slots.get(36);
        // The slot accepts only a filled bucket. Setting one stores its fluid, water, as the
        // pipe's filter rather than the bucket item.
        assertFalse(filter.mayPlace(new ItemStack(Items.BUCKET)));
        assertTrue(filter.mayPlace(new ItemStack(Items.WATER_BUCKET)));
        filter.set(new ItemStack(Items.WATER_BUCKET));
        assertEquals(Fluids.WATER, fluidPipe.getEmeraldFluidFilter().getFluid());
    }
}
