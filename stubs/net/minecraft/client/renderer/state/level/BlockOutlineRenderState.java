// Stand-in for Minecraft's BlockOutlineRenderState: the targeted block's outline this frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;

public record BlockOutlineRenderState(BlockPos pos) {
}
