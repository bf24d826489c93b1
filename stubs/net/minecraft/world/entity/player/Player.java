// Stand-in for Minecraft's Player: an inventory, two hands, crouching, and the system messages
// it was sent.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class Player extends Entity {
    private final Inventory inventory = new Inventory(this);
    private boolean crouching;
    public @Nullable AbstractContainerMenu containerMenu;
    public final List<Component> messages = new ArrayList<>();

    public Player(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /**
     * Reads the shift flag directly, where Minecraft checks the player's crouching pose.
     */
    public boolean isCrouching() {
        return crouching;
    }

    public void setShiftKeyDown(boolean crouching) {
        this.crouching = crouching;
    }

    public boolean isSecondaryUseActive() {
        return crouching;
    }

    /**
     * The host's player plays in survival.
     */
    public boolean hasInfiniteMaterials() {
        // Always false here, while Minecraft's player gives true in creative mode.
        return false;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }
}
