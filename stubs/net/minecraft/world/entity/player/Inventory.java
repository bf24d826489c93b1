// Stand-in for Minecraft's Inventory: 36 main slots (0 to 8 the hotbar), 4 armour slots and the
// off hand at 40.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class Inventory extends SimpleContainer {
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private int selected;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    /**
     * Fills the first empty main slot; answers false when there is none.
     */
    public boolean add(ItemStack stack) {
        // Never merges into a matching stack, unlike Minecraft, which does that first.
        for (int slot = 0; slot < 36; slot++) {
            if (getItem(slot).isEmpty()) {
                setItem(slot, stack);
                return true;
            }
        }
        return false;
    }
}
