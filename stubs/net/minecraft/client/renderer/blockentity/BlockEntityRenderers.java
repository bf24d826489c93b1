// Stand-in for Minecraft's BlockEntityRenderers: the renderer factory registered per type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jspecify.annotations.Nullable;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new HashMap<>();

    private BlockEntityRenderers() {
    }

    public static void register(BlockEntityType<?> type, BlockEntityRendererProvider<?, ?> provider) {
        PROVIDERS.put(type, provider);
    }

    public static @Nullable BlockEntityRendererProvider<?, ?> get(BlockEntityType<?> type) {
        return PROVIDERS.get(type);
    }
}
