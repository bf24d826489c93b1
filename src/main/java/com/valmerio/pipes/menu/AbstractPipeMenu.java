package com.valmerio.pipes.menu;

import com.valmerio.pipes.blockentity.PipeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Shared base of the pipe menus: the pipe they edit and the player's inventory below it.
 */
public abstract class AbstractPipeMenu extends AbstractContainerMenu {
    /**
     * 27 main inventory slots plus 9 hotbar slots. They are added first, so they are menu slots 0
     * to 35 and any subclass slots start at 36.
     */
    private static final int PLAYER_SLOTS = 36;

    protected final PipeBlockEntity pipe;

    protected AbstractPipeMenu(MenuType<?> menuType, int containerId, Inventory playerInventory, PipeBlockEntity pipe) {
        super(menuType, containerId);
        this.pipe = pipe;
        int inventoryY = playerInventoryY();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 0 to 8 are the hotbar, so the main rows begin at 9. Row 1,
                // column 2 is index 20, drawn at x 44.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, inventoryY + row * 18));
            }
        }
        // The hotbar sits 4 pixels below the three inventory rows.
        for (int column = 0; column < 9; column++) {
            // 3 rows × 18 = 54, plus a 4 pixel gap, gives 58.
            addSlot(new Slot(playerInventory, column, 8 + column * 18, inventoryY + 58));
        }
    }

    /**
     * The client menu finds its pipe through the position the server wrote when opening it.
     */
    protected static PipeBlockEntity readPipe(Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        if (playerInventory.player.level().getBlockEntity(pos) instanceof PipeBlockEntity pipe) {
            return pipe;
        }
        // A client menu opened for a position that no longer holds a pipe cannot be built.
        throw new IllegalStateException("No pipe at " + pos);
    }

    public PipeBlockEntity getPipe() {
        return pipe;
    }

    protected int playerInventoryY() {
        return 84;
    }

    protected static Slot filterSlot(IItemHandler handler, int index, int x, int y) {
        return new SlotItemHandler(handler, index, x, y);
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is a squared distance, so the player must stay within 8 blocks of the pipe's
        // centre.
        return !pipe.isRemoved() && player.distanceToSqr(pipe.getBlockPos().getCenter()) <= 64.0;
    }

    /**
     * Shift-click only moves between the main inventory and the hotbar; filter slots hold ghost
     * copies and are never filled this way.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Index 36 and above covers every slot a subclass adds, so filter slots never move on a
        // shift-click.
        if (index >= PLAYER_SLOTS || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Slots 0 to 26 (main inventory) move to 27 to 35 (hotbar), and the hotbar moves back.
        boolean moved = index < 27 ? moveItemStackTo(stack, 27, PLAYER_SLOTS, false) : moveItemStackTo(stack, 0, 27, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        slot.setChanged();
        // The copy taken before the move is returned, and a non-empty return counts as a
        // successful move.
        return original;
    }
}
