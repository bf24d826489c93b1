// Stand-in for Minecraft's GuiGraphicsExtractor: records the text and textures a screen draws.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class GuiGraphicsExtractor {
    public final List<String> drawn = new ArrayList<>();

    public void text(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        // The dropShadow flag is ignored here, while Minecraft draws a shadow when it is true.
        drawn.add("text " + text.getString() + " @" + x + "," + y + " #" + Integer.toHexString(color));
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add("texture " + texture + " @" + x + "," + y + " " + width + "x" + height);
    }
}
