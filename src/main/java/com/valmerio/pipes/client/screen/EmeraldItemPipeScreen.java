/*
 * Screen for the emerald item pipe, with a single button that toggles strict matching. A click
 * sends the toggle button id to the server. Each tick the button text is rebuilt from the menu's
 * strict flag, so the label shows the synced state rather than assuming the click took effect.
 */
package com.valmerio.pipes.client.screen;

import com.valmerio.pipes.menu.EmeraldItemPipeMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public final class EmeraldItemPipeScreen extends AbstractPipeScreen<EmeraldItemPipeMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("valmerio_pipes", "textures/gui/emerald_item_pipe.png");
    private Button toggleButton;

    public EmeraldItemPipeScreen(EmeraldItemPipeMenu menu, Inventory playerInventory, Component title) {
        // imageHeight - 94 puts the inventory label at y 72 for this 166-pixel panel.
        super(menu, playerInventory, title, 176, 166);
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        // 28 + 120 + 28 = 176, so the 120-pixel button is horizontally centered in the panel.
        this.toggleButton = addRenderableWidget(Button.builder(toggleMessage(), button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, EmeraldItemPipeMenu.BUTTON_TOGGLE_STRICT))
                .bounds(leftPos + 28, topPos + 48, 120, 20)
                .build());
    }

    @Override
    protected Identifier backgroundTexture() {
        return BACKGROUND;
    }

    @Override
    protected void drawScreenExtras(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Guards against a tick arriving before init has created the button.
        if (toggleButton != null) {
            toggleButton.setMessage(toggleMessage());
        }
    }

    private Component toggleMessage() {
        // true selects the strict label and false the item-only label.
        return Component.translatable(menu.isStrict()
                ? "gui.valmerio_pipes.match.strict"
                : "gui.valmerio_pipes.match.item_only");
    }
}
