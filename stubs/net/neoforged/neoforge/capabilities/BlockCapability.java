// Stand-in for NeoForge's BlockCapability: handlers that block entities offer, answered by the
// providers registered for each block entity type.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class BlockCapability<T, C> {
    private final String name;
    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new HashMap<>();
    private @Nullable BlockCapability<?, C> answeredFor;
    private java.util.function.@Nullable Function<Object, T> adapter;

    private BlockCapability(String name) {
        this.name = name;
    }

    /**
     * Always builds a new instance, unlike NeoForge, where create returns the existing capability
     * for a name already created.
     */
    public static <T, C> BlockCapability<T, C> create(String name) {
        return new BlockCapability<>(name);
    }

    public String name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    /**
     * Lets this capability answer, through the adapter, where only the other one has a provider.
     */
    @SuppressWarnings("unchecked")
    <O> void answerFor(BlockCapability<O, C> other, java.util.function.Function<O, T> wrap) {
        this.answeredFor = other;
        this.adapter = (java.util.function.Function<Object, T>) wrap;
    }

    private @Nullable T direct(@Nullable BlockEntity blockEntity, @Nullable C context) {
        if (blockEntity == null || blockEntity.isRemoved()) {
            return null;
        }
        ICapabilityProvider<BlockEntity, C, T> provider = providers.get(blockEntity.getType());
        return provider == null ? null : provider.getCapability(blockEntity, context);
    }

    public @Nullable T getCapability(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, @Nullable C context) {
        T found = direct(blockEntity, context);
        if (found == null && answeredFor != null) {
            Object other = answeredFor.direct(blockEntity, context);
            return other == null ? null : adapter.apply(other);
        }
        return found;
    }
}
