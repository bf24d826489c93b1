/*
 * Menu for a teleport pipe that shows its frequency and link status and lets the player change the
 * frequency. The buffer constructor resolves the pipe through readPipe, then defers to the pipe
 * constructor. Two data slots read live values from the pipe and copy them into client-side
 * fields. Button ids 0–3 step the frequency by −10, −1, +1 or +10, and clickMenuButton writes the
 * change straight to the pipe.
 */
package com.valmerio.pipes.menu;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.registry.ModMenuTypes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;

public final class TeleportPipeMenu extends AbstractPipeMenu {
    public static final int BUTTON_MINUS_TEN = 0;
    public static final int BUTTON_MINUS_ONE = 1;
    public static final int BUTTON_PLUS_ONE = 2;
    public static final int BUTTON_PLUS_TEN = 3;

    private int frequency;
    private int status;

    public TeleportPipeMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, playerInventory, readPipe(playerInventory, buffer));
    }

    public TeleportPipeMenu(int containerId, Inventory playerInventory, PipeBlockEntity pipe) {
        super(ModMenuTypes.TELEPORT_PIPE.get(), containerId, playerInventory, pipe);
        // Seeds the field so getFrequency has a value before the first data-slot sync; status has
        // no seed and reads 0 until then.
        this.frequency = pipe.getTeleportFrequency();
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // Read fresh on each sync pass, so frequency changes made elsewhere still reach
                // the open menu.
                return pipe.getTeleportFrequency();
            }

            @Override
            public void set(int value) {
                frequency = value;
            }
        });
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // Sent as the enum ordinal; the receiving side must map it back using the same
                // constant order.
                return pipe.getTeleportStatus().ordinal();
            }

            @Override
            public void set(int value) {
                status = value;
            }
        });
    }

    public int getFrequency() {
        return this.frequency;
    }

    public int getStatus() {
        return this.status;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Ids match the BUTTON_ constants; any other id yields 0 and is handed to the superclass.
        int delta = switch (id) {
            case BUTTON_MINUS_TEN -> -10;
            case BUTTON_MINUS_ONE -> -1;
            case BUTTON_PLUS_ONE -> 1;
            case BUTTON_PLUS_TEN -> 10;
            default -> 0;
        };
        if (delta == 0) {
            return super.clickMenuButton(player, id);
        }
        // Adds delta to the pipe's current value; this method does no bounding of the result
        // itself.
        this.pipe.setTeleportFrequency(this.pipe.getTeleportFrequency() + delta);
        return true;
    }
}
