// Stand-in for NeoForge's ItemStackHandler: a list of item stacks behind the legacy interface.
package net.neoforged.neoforge.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;

public class ItemStackHandler implements IItemHandler, ValueIOSerializable {
    protected List<ItemStack> stacks;

    public ItemStackHandler(int size) {
        this.stacks = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) {
            return stack;
        }
        ItemStack existing = stacks.get(slot);
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
            return stack;
        }
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize()) - existing.getCount();
        if (limit <= 0) {
            return stack;
        }
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            stacks.set(slot, stack.copyWithCount(existing.getCount() + moved));
            onContentsChanged(slot);
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks.get(slot);
        if (amount <= 0 || existing.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int moved = Math.min(amount, existing.getCount());
        if (!simulate) {
            stacks.set(slot, existing.getCount() == moved ? ItemStack.EMPTY : existing.copyWithCount(existing.getCount() - moved));
            onContentsChanged(slot);
        }
        return existing.copyWithCount(moved);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    protected void onContentsChanged(int slot) {
    }

    @Override
    public void serialize(ValueOutput output) {
        ValueOutput.ValueOutputList items = output.childrenList("Items");
        for (int slot = 0; slot < stacks.size(); slot++) {
            if (!stacks.get(slot).isEmpty()) {
                ValueOutput child = items.addChild();
                child.putInt("Slot", slot);
                child.store("item", ItemStack.OPTIONAL_CODEC, stacks.get(slot));
            }
        }
    }

    @Override
    public void deserialize(ValueInput input) {
        // No onLoad hook runs after reading here; NeoForge's ItemStackHandler calls onLoad at the
        // end of deserializing.
        Collections.fill(stacks, ItemStack.EMPTY);
        for (CompoundTag child : input.listOrEmpty("Items", CompoundTag.CODEC)) {
            int slot = child.getIntOr("Slot", -1);
            if (slot >= 0 && slot < stacks.size()) {
                stacks.set(slot, child.read("item", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
            }
        }
    }
}
