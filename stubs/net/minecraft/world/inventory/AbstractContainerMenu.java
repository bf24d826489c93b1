// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots synced by broadcastChanges,
// buttons, and shift-click moves.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final @Nullable MenuType<?> menuType;
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private @Nullable ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        remoteData.add(null);
        return dataSlot;
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastChanges();
    }

    /**
     * Sends every data slot whose value changed since the last send.
     */
    public void broadcastChanges() {
        // Only data slots are compared and sent; Minecraft's broadcastChanges also syncs slot
        // contents and the carried stack.
        for (int id = 0; id < dataSlots.size(); id++) {
            int value = dataSlots.get(id).get();
            if (synchronizer != null && !Integer.valueOf(value).equals(remoteData.get(id))) {
                remoteData.set(id, value);
                synchronizer.sendDataChange(this, id, value);
            }
        }
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * Merges into matching stacks first, then fills empty slots, within [start, end).
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
                Slot slot = slots.get(reverse ? end - 1 - i : start + i);
                ItemStack current = slot.getItem();
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack)) {
                    int room = slot.getMaxStackSize(current) - current.getCount();
                    int amount = Math.min(room, stack.getCount());
                    if (amount > 0) {
                        current.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && current.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    public interface ContainerSynchronizer {
        void sendDataChange(AbstractContainerMenu menu, int id, int value);
    }
}
