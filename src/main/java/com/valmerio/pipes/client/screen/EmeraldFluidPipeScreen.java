/*
 * Screen for the emerald fluid pipe. It has a toggle button that switches between matching the
 * same fluid and matching the same fluid type, plus a ghost filter slot whose screen rectangle and
 * setter are public. A toggle click goes to the server as a menu button id, and the button label
 * is rebuilt from the menu every tick so it follows the synced state. Setting the ghost filter
 * sends a payload carrying the pipe's block position and a one-item copy of the given stack.
 */
package com.valmerio.pipes.client.screen;

import com.valmerio.pipes.menu.EmeraldFluidPipeMenu;
import com.valmerio.pipes.network.SetEmeraldFluidFilterPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class EmeraldFluidPipeScreen extends AbstractPipeScreen<EmeraldFluidPipeMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("valmerio_pipes", "textures/gui/emerald_fluid_pipe.png");
    private Button toggleButton;

    public EmeraldFluidPipeScreen(EmeraldFluidPipeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 176, 180);
        inventoryLabelY = 86;
    }

    @Override
    protected void init() {
        super.init();
        // The click only sends the button id; the label changes later, in containerTick, once the
        // menu reports the new mode.
        this.toggleButton = addRenderableWidget(Button.builder(toggleMessage(), button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, EmeraldFluidPipeMenu.BUTTON_TOGGLE_MATCH))
                .bounds(leftPos + 22, topPos + 58, 132, 20)
                .build());
    }

    @Override
    protected Identifier backgroundTexture() {
        return BACKGROUND;
    }

    @Override
    protected void drawScreenExtras(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    /**
     * The rectangle includes leftPos and topPos, so it is in absolute screen pixels, 18 by 18.
     */
    public Rect2i fluidFilterBounds() {
        // Screen area of the ghost fluid filter slot.
        return new Rect2i(leftPos + 78, topPos + 31, 18, 18);
    }

    public void applyGhostFluidFilter(ItemStack stack) {
        // With no client player, nothing is sent.
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // copyWithCount(1) sends a single-item copy and leaves the caller's stack untouched; the
        // target is named by block position, not by menu id.
        ClientPacketDistributor.sendToServer(new SetEmeraldFluidFilterPayload(menu.getPipe().getBlockPos(), stack.copyWithCount(1)));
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
        // true selects the same-fluid label and false the same-type label.
        return Component.translatable(menu.isSingleFluid()
                ? "gui.valmerio_pipes.match.same_fluid"
                : "gui.valmerio_pipes.match.same_type");
    }
}
