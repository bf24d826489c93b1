/*
 * Base for the pipe screens. The constructor fixes the panel size, and each background pass blits
 * the subclass texture at the panel origin. It then calls drawScreenExtras, so whatever a subclass
 * draws lands on top of the texture.
 */
package com.valmerio.pipes.client.screen;

import com.valmerio.pipes.menu.AbstractPipeMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Shared base of the pipe screens: the background texture, then whatever the screen adds on top.
 */
public abstract class AbstractPipeScreen<M extends AbstractPipeMenu> extends AbstractContainerScreen<M> {
    protected AbstractPipeScreen(M menu, Inventory playerInventory, Component title, int width, int height) {
        super(menu, playerInventory, title);
        // These sizes give the panel's extent and the area copied from the texture below.
        this.imageWidth = width;
        this.imageHeight = height;
    }

    protected abstract Identifier backgroundTexture();

    protected abstract void drawScreenExtras(GuiGraphicsExtractor graphics, int mouseX, int mouseY);

    @Override
    protected void extractBackground(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
        // The texture sheet is treated as 256 by 256, and only its top-left imageWidth by
        // imageHeight region is drawn.
        graphics.blit(backgroundTexture(), leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
        drawScreenExtras(graphics, mouseX, mouseY);
    }
}
