/*
 * Builds the emerald fluid pipe's screen from a single slot on slot 0 of the pipe's fluid filter
 * item handler, plus a button that toggles the pipe's single-fluid mode. The mode is stored on the
 * pipe and not in the menu, so isSingleFluid reads the current value each time.
 */
package com.valmerio.pipes.menu;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.registry.ModMenuTypes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class EmeraldFluidPipeMenu extends AbstractPipeMenu {
    public static final int BUTTON_TOGGLE_MATCH = 0;

    public EmeraldFluidPipeMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, playerInventory, readPipe(playerInventory, buffer));
    }

    public EmeraldFluidPipeMenu(int containerId, Inventory playerInventory, PipeBlockEntity pipe) {
        super(ModMenuTypes.EMERALD_FLUID_PIPE.get(), containerId, playerInventory, pipe);
        // The filter slot sits at x 79, y 32 on the screen.
        addSlot(new FluidFilterSlot(pipe, 79, 32));
    }

    public boolean isSingleFluid() {
        return pipe.isEmeraldSingleFluid();
    }

    @Override
    protected int playerInventoryY() {
        return 98;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_TOGGLE_MATCH) {
            // Each click of button 0 flips the flag stored on the pipe; other ids fall through to
            // the base menu.
            pipe.setEmeraldSingleFluid(!pipe.isEmeraldSingleFluid());
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    private static final class FluidFilterSlot extends SlotItemHandler {
        private final PipeBlockEntity pipe;

        private FluidFilterSlot(PipeBlockEntity pipe, int x, int y) {
            super(pipe.getEmeraldFluidFilterItem(), 0, x, y);
            this.pipe = pipe;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Only stacks that the pipe accepts as a fluid filter can be placed; taking items out
            // keeps SlotItemHandler's default behaviour.
            return pipe.canUseAsEmeraldFluidFilter(stack);
        }
    }
}
