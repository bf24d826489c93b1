/*
 * Draws the teleport pipe's 176×176 panel with its title, current frequency and link status, plus
 * four buttons that each send a numbered click to the server. A button click forwards its id (0 to
 * 3) through the game mode to the open container, so any change to the frequency happens
 * server-side and only appears here once the menu's synced values update. Status and frequency are
 * read from the menu every frame.
 */
package com.valmerio.pipes.client.screen;

import com.valmerio.pipes.menu.TeleportPipeMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public final class TeleportPipeScreen extends AbstractPipeScreen<TeleportPipeMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath(
            "valmerio_pipes",
            "textures/gui/wooden_pipe.png");

    public TeleportPipeScreen(TeleportPipeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 176, 176);
        // Puts the inventory label below the status line drawn at y 62.
        inventoryLabelY = 72;
    }

    @Override
    protected void init() {
        super.init();
        // Buttons share one row at y 34, left to right: 18–46, 52–72, 104–124 and 130–158, leaving
        // the middle free for centred text.
        addButton("-10", 0, 18, 28);
        addButton("-", 1, 52, 20);
        addButton("+", 2, 104, 20);
        addButton("+10", 3, 130, 28);
    }

    private void addButton(String label, int id, int x, int width) {
        // The id is the only thing sent; the meaning of 0 to 3 is decided by the server-side menu.
        addRenderableWidget(Button.builder(Component.literal(label), button ->
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id))
                .bounds(leftPos + x, topPos + 34, width, 20)
                .build());
    }

    @Override
    protected Identifier backgroundTexture() {
        return BACKGROUND;
    }

    @Override
    protected void drawScreenExtras(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // With imageWidth 176 the centre is leftPos + 88; these texts use absolute screen
        // coordinates.
        int centerX = leftPos + imageWidth / 2;
        drawCentered(guiGraphics, Component.translatable("gui.valmerio_pipes.teleport_pipe"), centerX, topPos + 10, 0x2C2C2C);
        drawCentered(guiGraphics, Component.translatable("gui.valmerio_pipes.teleport_pipe.frequency", menu.getFrequency()), centerX, topPos + 20, 0);
        drawCentered(guiGraphics, statusText(), centerX, topPos + 62, 0x2C2C2C);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Unlike drawScreenExtras, label coordinates here are relative to the panel, and only the
        // inventory title is drawn because the pipe title is drawn centred elsewhere.
        guiGraphics.text(font, playerInventoryTitle, 8, inventoryLabelY, 0x4E4E4E, false);
    }

    private void drawCentered(GuiGraphicsExtractor graphics, Component text, int x, int y, int color) {
        // Shifts left by half the text width, so a 60-pixel string centred at 88 starts at 58.
        graphics.text(font, text, x - font.width(text) / 2, y, color, false);
    }

    private Component statusText() {
        // Codes 0, 1 and 2 map to disabled, linked and multiple; any other value, such as 3 or -1,
        // shows the waiting text.
        MutableComponent component = switch (menu.getStatus()) {
            case 0 -> Component.translatable("gui.valmerio_pipes.teleport_pipe.disabled");
            case 1 -> Component.translatable("gui.valmerio_pipes.teleport_pipe.linked");
            case 2 -> Component.translatable("gui.valmerio_pipes.teleport_pipe.multiple");
            default -> Component.translatable("gui.valmerio_pipes.teleport_pipe.waiting");
        };
        return component;
    }

}
