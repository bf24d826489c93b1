/*
 * Screen for the wooden pipe's output speed, with minus and plus buttons and a line showing how
 * much moves per interval. The buttons only send slower or faster ids to the server; the displayed
 * speed is recomputed from the menu's output index every frame. speedLine maps that index to a
 * tick interval and picks the transfer amount by what the pipe definition supports: items first,
 * then fluid, otherwise energy. The default labels are replaced, so the fixed title and speed text
 * are drawn in drawScreenExtras and only the inventory label in extractLabels.
 */
package com.valmerio.pipes.client.screen;

import com.valmerio.pipes.menu.WoodenPipeMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public final class WoodenPipeScreen extends AbstractPipeScreen<WoodenPipeMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("valmerio_pipes", "textures/gui/wooden_pipe.png");
    private static final Component TITLE = Component.translatable("gui.valmerio_pipes.wooden_pipe");
    private Button slowerButton;
    private Button fasterButton;

    public WoodenPipeScreen(WoodenPipeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 176, 176);
        // Player inventory label at y 72 inside the 176-pixel panel.
        inventoryLabelY = 72;
    }

    @Override
    protected void init() {
        super.init();
        // The buttons sit 34 pixels in from each side (34 and 176 - 122 - 20 = 34), mirroring each
        // other around the centered speed text.
        this.slowerButton = addRenderableWidget(Button.builder(Component.literal("-"), button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, WoodenPipeMenu.BUTTON_SLOWER))
                .bounds(leftPos + 34, topPos + 34, 20, 20)
                .build());
        this.fasterButton = addRenderableWidget(Button.builder(Component.literal("+"), button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, WoodenPipeMenu.BUTTON_FASTER))
                .bounds(leftPos + 122, topPos + 34, 20, 20)
                .build());
    }

    @Override
    protected Identifier backgroundTexture() {
        return BACKGROUND;
    }

    @Override
    protected void drawScreenExtras(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Component modeLabel = Component.translatable("gui.valmerio_pipes.wooden_pipe.speed");
        Component currentValue = speedLine();
        int centerX = leftPos + imageWidth / 2;

        // These lines use screen coordinates (topPos-relative), unlike extractLabels, which draws
        // in panel-relative coordinates.
        drawCenteredFlatString(graphics, TITLE, centerX, topPos + 10, 0xFF2C2C2C);
        drawCenteredFlatString(graphics, modeLabel, centerX, topPos + 20, 0xFF000000);
        drawCenteredFlatString(graphics, currentValue, centerX, topPos + 62, 0xFF2C2C2C);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Overriding drops the default title label, leaving only the player inventory label at
        // panel-relative x 8.
        graphics.text(font, playerInventoryTitle, 8, inventoryLabelY, 0xFF4E4E4E, false);
    }

    private void drawCenteredFlatString(GuiGraphicsExtractor graphics, Component text, int centerX, int y, int color) {
        // Integer halving of the width centers the text; a 41-pixel line at center 88 starts at x
        // 68.
        graphics.text(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    private Component speedLine() {
        // Index 0 is the slowest at 24 ticks, and each step down to index 2 is 6 ticks shorter;
        // any other value, negatives included, falls through to 6 ticks.
        int interval = switch (menu.getWoodenOutputIndex()) {
            case 0 -> 24;
            case 1 -> 18;
            case 2 -> 12;
            default -> 6;
        };
        // Item support takes precedence over fluid, and fluid over energy; a fluid pipe whose
        // material fluidRate is 100, at index 1, shows "100 mB / 18 ticks". The text is a literal,
        // not a translation key.
        String amount = menu.getPipe().definition().supportsItems()
                ? "1 item"
                : (menu.getPipe().definition().supportsFluid()
                ? menu.getPipe().definition().material().fluidRate() + " mB"
                : menu.getPipe().definition().material().energyRate() + " FE");
        return Component.literal(amount + " / " + interval + " ticks");
    }
}
