// Stand-in for Minecraft's RenderType: how geometry is drawn, and with which texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public record RenderType(String name, @Nullable Identifier texture) {
}
