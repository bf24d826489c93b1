/*
 * Screen for the diamond pipe menu that shows one pipe face at a time, with arrow buttons to step
 * through the six faces. Each click changes the face in the client-side menu immediately and also
 * sends the matching button id to the server through the game mode. drawScreenExtras reads the
 * current face index from the menu each frame and draws that face's translated name, centered and
 * tinted in the face's color, near the top of the panel.
 */
package com.valmerio.pipes.client.screen;

import com.valmerio.pipes.menu.DiamondPipeMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public final class DiamondPipeScreen extends AbstractPipeScreen<DiamondPipeMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("valmerio_pipes", "textures/gui/diamond_pipe.png");
    /**
     * Indexed by menu.currentFace(), so this order must stay aligned with the menu's face
     * numbering, and FACE_COLORS must use the same order.
     */
    private static final Component[] FACE_LABELS = {
            Component.translatable("gui.valmerio_pipes.face.down"),
            Component.translatable("gui.valmerio_pipes.face.up"),
            Component.translatable("gui.valmerio_pipes.face.north"),
            Component.translatable("gui.valmerio_pipes.face.south"),
            Component.translatable("gui.valmerio_pipes.face.west"),
            Component.translatable("gui.valmerio_pipes.face.east")
    };
    // RGB label color per face, indexed like FACE_LABELS; alpha is added when drawing.
    private static final int[] FACE_COLORS = {0xFFF200, 0xFF00FF, 0x00F6FF, 0xFF5A00, 0x21FF21, 0x004CFF};
    private Button previousButton;
    private Button nextButton;

    public DiamondPipeScreen(DiamondPipeMenu menu, Inventory playerInventory, Component title) {
        // 176 by 180 pixel panel.
        super(menu, playerInventory, title, 176, 180);
        // Moves the player inventory label to y 86 inside the taller panel.
        inventoryLabelY = 86;
    }

    @Override
    protected void init() {
        super.init();
        this.previousButton = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            // Stepping the local menu first lets the label change at once, without waiting for the
            // server; the same button id is then sent so the server side can apply the step too.
            menu.previousFace();
            // Without a game mode there is no connection to send the click on, so only the local
            // menu moves.
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, DiamondPipeMenu.BUTTON_PREVIOUS_FACE);
            }
        }).bounds(leftPos + 22, topPos + 48, 20, 20).build());
        this.nextButton = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            menu.nextFace();
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, DiamondPipeMenu.BUTTON_NEXT_FACE);
            }
        }).bounds(leftPos + 134, topPos + 48, 20, 20).build());
    }

    @Override
    protected Identifier backgroundTexture() {
        return BACKGROUND;
    }

    @Override
    protected void drawScreenExtras(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int face = menu.currentFace();
        int color = FACE_COLORS[face];
        // The label is centered on the panel (x = leftPos + 88 - width / 2), and OR-ing in
        // 0xFF000000 makes the RGB entry opaque; for example, 0xFFF200 becomes 0xFFFFF200.
        graphics.text(font, FACE_LABELS[face], leftPos + imageWidth / 2 - font.width(FACE_LABELS[face]) / 2, topPos + 19, color | 0xFF000000, false);
    }
}
