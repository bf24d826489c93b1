/*
 * Builds the diamond pipe's filter screen as a 3x3 grid of slots that read and write the pipe's
 * diamond filter handler, paging through six faces of nine filters each. The grid slots hold no
 * items of their own. Each one combines its grid index with the menu's currentFace to find a
 * handler slot, so changing the face redirects all nine slots at once. Button ids 0 and 1 step the
 * face backward or forward with wraparound, then broadcast changes so the newly shown stacks reach
 * the client.
 */
package com.valmerio.pipes.menu;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.registry.ModMenuTypes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class DiamondPipeMenu extends AbstractPipeMenu {
    /**
     * Top-left of the filter grid; each further column and row is offset by 18 pixels from here.
     */
    private static final int FACE_SLOT_X = 61;
    private static final int FACE_SLOT_Y = 30;

    public static final int BUTTON_PREVIOUS_FACE = 0;
    public static final int BUTTON_NEXT_FACE = 1;

    /**
     * Face index 0..5 whose filters the grid shows; previousFace and nextFace keep it in range
     * with floorMod.
     */
    private int currentFace;

    public DiamondPipeMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, playerInventory, readPipe(playerInventory, buffer));
    }

    public DiamondPipeMenu(int containerId, Inventory playerInventory, PipeBlockEntity pipe) {
        super(ModMenuTypes.DIAMOND_PIPE.get(), containerId, playerInventory, pipe);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Local index runs 0..8 row by row, e.g. row 1 column 2 gives index 5 at x
                // 61+36=97, y 30+18=48.
                addSlot(new DiamondFaceSlot(column + row * 3, FACE_SLOT_X + column * 18, FACE_SLOT_Y + row * 18));
            }
        }
        currentFace = 0;
    }

    public int currentFace() {
        return currentFace;
    }

    public void previousFace() {
        // floorMod wraps backward, so face 0 steps to 5 rather than -1.
        currentFace = Math.floorMod(currentFace - 1, 6);
    }

    public void nextFace() {
        currentFace = Math.floorMod(currentFace + 1, 6);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_PREVIOUS_FACE) {
            previousFace();
            // The slots now map to different handler entries, so their contents are pushed out
            // again after the face changes.
            broadcastChanges();
            return true;
        }
        if (id == BUTTON_NEXT_FACE) {
            nextFace();
            broadcastChanges();
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    @Override
    protected int playerInventoryY() {
        return 98;
    }

    private final class DiamondFaceSlot extends Slot {
        private final int localSlot;

        private DiamondFaceSlot(int localSlot, int x, int y) {
            // The one-slot SimpleContainer only satisfies the Slot constructor; getItem, set and
            // remove are overridden below to use the pipe's handler instead.
            super(new SimpleContainer(1), 0, x, y);
            this.localSlot = localSlot;
        }

        // Each face owns a block of 9 filter slots
        private int actualSlot() {
            // With face 2 and local slot 4 this yields handler slot 22, and the six faces span
            // handler slots 0..53.
            return currentFace * 9 + localSlot;
        }

        @Override
        public ItemStack getItem() {
            return pipe.getDiamondFilters().getStackInSlot(actualSlot());
        }

        @Override
        public boolean hasItem() {
            return !getItem().isEmpty();
        }

        @Override
        public void set(ItemStack stack) {
            pipe.getDiamondFilters().setStackInSlot(actualSlot(), stack);
            // Marks the pipe block entity changed so the new filter is saved.
            setChanged();
        }

        @Override
        public void setChanged() {
            pipe.setChanged();
        }

        @Override
        public ItemStack remove(int amount) {
            // Extracts for real, not simulated, so the removed items leave the filter handler.
            return pipe.getDiamondFilters().extractItem(actualSlot(), amount, false);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return true;
        }

        @Override
        public boolean mayPickup(Player player) {
            return true;
        }

        @Override
        public int getMaxStackSize() {
            return 64;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return stack.getMaxStackSize();
        }

        @Override
        public ItemStack safeTake(int count, int decrement, Player player) {
            // Ignores decrement and player and removes up to count items straight from the
            // handler.
            return remove(count);
        }

        @Override
        public ItemStack safeInsert(ItemStack stack, int increment) {
            ItemStack existing = getItem();
            // An occupied filter slot accepts nothing, so the caller gets its whole stack back.
            if (!existing.isEmpty()) {
                return stack;
            }
            // Moves at most increment items: inserting 10 from a stack of 64 stores 10 and leaves
            // 54 in the caller's stack.
            int moved = Math.min(increment, stack.getCount());
            set(stack.copyWithCount(moved));
            stack.shrink(moved);
            return stack;
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            setChanged();
        }
    }
}
