// Stand-in for Minecraft's MultiPlayerGameMode: sends a menu button click to the server.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;

public final class MultiPlayerGameMode {
    private final BiConsumer<Integer, Integer> buttonClickSender;

    public MultiPlayerGameMode(BiConsumer<Integer, Integer> buttonClickSender) {
        this.buttonClickSender = buttonClickSender;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClickSender.accept(containerId, buttonId);
    }
}
