// Stand-in for Minecraft's Font: text width at six pixels a character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    public final int lineHeight = 9;

    public int width(Component text) {
        return text.getString().length() * 6;
    }
}
