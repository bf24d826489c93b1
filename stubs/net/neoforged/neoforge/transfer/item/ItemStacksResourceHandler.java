// Stand-in for NeoForge's ItemStacksResourceHandler: item stacks behind the transfer API, with
// a journal so an aborted transaction puts them back.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Unlike NeoForge's ItemStacksResourceHandler, there is no onContentsChanged hook that runs when a
 * transaction changes a slot.
 */
public class ItemStacksResourceHandler implements ResourceHandler<ItemResource> {
    private final List<ItemStack> stacks;
    private final Journal journal = new Journal();

    public ItemStacksResourceHandler(int size) {
        this.stacks = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    public ItemStack getStack(int index) {
        return stacks.get(index);
    }

    public void setStack(int index, ItemStack stack) {
        stacks.set(index, stack);
    }

    /**
     * All items held, counted over every slot.
     */
    public int countAll() {
        return stacks.stream().mapToInt(ItemStack::getCount).sum();
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return stacks.get(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? 64 : Math.min(64, resource.getMaxStackSize());
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return true;
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack current = stacks.get(index);
        // An empty resource or a negative amount gives 0 here; NeoForge's handler rejects them
        // with an exception.
        if (resource.isEmpty() || amount <= 0 || !current.isEmpty() && !resource.matches(current)) {
            return 0;
        }
        int inserted = (int) Math.min(amount, getCapacityAsLong(index, resource) - current.getCount());
        if (inserted > 0) {
            journal.updateSnapshots(transaction);
            stacks.set(index, resource.toStack(current.getCount() + inserted));
        }
        return Math.max(0, inserted);
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack current = stacks.get(index);
        if (current.isEmpty() || amount <= 0 || !resource.matches(current)) {
            return 0;
        }
        int extracted = Math.min(amount, current.getCount());
        journal.updateSnapshots(transaction);
        stacks.set(index, extracted == current.getCount() ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - extracted));
        return extracted;
    }

    private final class Journal extends SnapshotJournal<List<ItemStack>> {
        @Override
        protected List<ItemStack> createSnapshot() {
            return new ArrayList<>(stacks);
        }

        @Override
        protected void revertToSnapshot(List<ItemStack> snapshot) {
            Collections.copy(stacks, snapshot);
        }
    }
}
