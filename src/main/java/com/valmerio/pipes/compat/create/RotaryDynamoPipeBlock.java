package com.valmerio.pipes.compat.create;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Create add-on block that turns shaft rotation into FE; the work is done by its block entity.
 */
public final class RotaryDynamoPipeBlock extends Block implements EntityBlock {
    public RotaryDynamoPipeBlock() {
        // Unlike the pipes, this block keeps normal occlusion and has a harder strength of 1.5.
        super(BlockBehaviour.Properties.of().strength(1.5F));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RotaryDynamoPipeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks on both sides: the kinetic part runs everywhere, generation only on the server.
        return (tickLevel, pos, tickState, blockEntity) -> {
            // The ticker is returned for any block entity type, so the instanceof check filters
            // out anything else.
            if (blockEntity instanceof RotaryDynamoPipeBlockEntity dynamo) {
                RotaryDynamoPipeBlockEntity.tick(tickLevel, pos, tickState, dynamo);
            }
        };
    }
}
