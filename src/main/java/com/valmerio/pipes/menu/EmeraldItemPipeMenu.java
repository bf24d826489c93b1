/*
 * Builds the emerald item pipe's screen from one row of nine slots over the pipe's emerald item
 * filter, plus a button that toggles the pipe's strict flag.
 */
package com.valmerio.pipes.menu;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.registry.ModMenuTypes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public final class EmeraldItemPipeMenu extends AbstractPipeMenu {
    public static final int BUTTON_TOGGLE_STRICT = 0;

    public EmeraldItemPipeMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, playerInventory, readPipe(playerInventory, buffer));
    }

    public EmeraldItemPipeMenu(int containerId, Inventory playerInventory, PipeBlockEntity pipe) {
        super(ModMenuTypes.EMERALD_ITEM_PIPE.get(), containerId, playerInventory, pipe);
        for (int column = 0; column < 9; column++) {
            // One slot per column in a single row at y 24, each 18 pixels to the right of the
            // last, starting at x 8.
            addSlot(filterSlot(pipe.getEmeraldItemFilter(), column, 8 + column * 18, 24));
        }
    }

    public boolean isStrict() {
        return pipe.isEmeraldStrict();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_TOGGLE_STRICT) {
            // Button 0 inverts the flag on the pipe; the menu keeps no copy, so isStrict reads the
            // value live.
            pipe.setEmeraldStrict(!pipe.isEmeraldStrict());
            return true;
        }
        return super.clickMenuButton(player, id);
    }
}
