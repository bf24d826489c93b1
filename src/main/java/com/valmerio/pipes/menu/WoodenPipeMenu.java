/*
 * Shows the wooden pipe's output index and lets two buttons move it down or up by one on the pipe
 * itself. A data slot reads the pipe's value on the server side. On the client side it writes the
 * synced value into woodenOutputIndex, which the getter returns.
 */
package com.valmerio.pipes.menu;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.registry.ModMenuTypes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;

public final class WoodenPipeMenu extends AbstractPipeMenu {
    public static final int BUTTON_SLOWER = 0;
    public static final int BUTTON_FASTER = 1;

    /**
     * Seeded from the pipe at construction, then overwritten whenever the data slot's set receives
     * a synced value.
     */
    private int woodenOutputIndex;

    public WoodenPipeMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, playerInventory, readPipe(playerInventory, buffer));
    }

    public WoodenPipeMenu(int containerId, Inventory playerInventory, PipeBlockEntity pipe) {
        super(ModMenuTypes.WOODEN_PIPE.get(), containerId, playerInventory, pipe);
        this.woodenOutputIndex = pipe.getWoodenOutputIndex();
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return pipe.getWoodenOutputIndex();
            }

            @Override
            public void set(int value) {
                woodenOutputIndex = value;
            }
        });
    }

    public int getWoodenOutputIndex() {
        return woodenOutputIndex;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_SLOWER) {
            // The menu passes the value one lower or higher and leaves any range limit to
            // setWoodenOutputIndex.
            pipe.setWoodenOutputIndex(pipe.getWoodenOutputIndex() - 1);
            return true;
        }
        if (id == BUTTON_FASTER) {
            pipe.setWoodenOutputIndex(pipe.getWoodenOutputIndex() + 1);
            return true;
        }
        return super.clickMenuButton(player, id);
    }
}
