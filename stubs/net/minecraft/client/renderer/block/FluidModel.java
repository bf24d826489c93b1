// Stand-in for Minecraft's FluidModel: a fluid's flowing sprite and its tint.
package net.minecraft.client.renderer.block;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public record FluidModel(Material flowingMaterial, @Nullable TintSource fluidTintSource) {
    public record Material(TextureAtlasSprite sprite) {
    }

    @FunctionalInterface
    public interface TintSource {
        int colorInWorld(FluidState fluidState, BlockState blockState, ClientLevel level, BlockPos pos);
    }
}
