// Stand-in for Minecraft's ServerPlayer: opens menus and hands them to the client connection.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jspecify.annotations.Nullable;

public final class ServerPlayer extends Player {
    private int containerCounter;
    private @Nullable Connection connection;

    public ServerPlayer(ServerLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public void setConnection(@Nullable Connection connection) {
        this.connection = connection;
    }

    /**
     * Builds the server menu and sends the client the position its own menu is read from.
     */
    public void openMenu(MenuProvider provider, BlockPos pos) {
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // Replaces the open menu without closing it, while the game closes the previous one first.
        containerMenu = menu;
        if (connection != null) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            buffer.writeBlockPos(pos);
            connection.openScreen(menu, provider.getDisplayName(), buffer);
        }
    }

    public interface Connection {
        void openScreen(AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData);
    }
}
