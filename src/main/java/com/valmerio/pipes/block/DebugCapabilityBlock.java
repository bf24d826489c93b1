/*
 * A test block whose behaviour is fixed by the mode it is constructed with; it passes that mode to
 * every block entity it creates. Server ticking is delegated to the block entity's static
 * serverTick, and the client gets no ticker. An empty-handed use, or a use with a fluid container
 * in WATER_SOURCE mode, makes the server send the player the entity's status message.
 */
package com.valmerio.pipes.block;

import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;

import org.jspecify.annotations.Nullable;

/**
 * Test block that endlessly supplies or swallows FE or fluid; using it reports its running total.
 */
public final class DebugCapabilityBlock extends Block implements EntityBlock {
    /**
     * Set once per registered block, so every entity this block creates shares the same mode.
     */
    private final DebugCapabilityBlockEntity.Mode mode;

    public DebugCapabilityBlock(DebugCapabilityBlockEntity.Mode mode, Properties properties) {
        super(properties);
        this.mode = mode;
    }

    public DebugCapabilityBlockEntity.Mode mode() {
        return mode;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DebugCapabilityBlockEntity(pos, state, mode);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // With no client ticker, the client copy of the entity never runs serverTick.
        if (level.isClientSide()) {
            return null;
        }
        return (tickLevel, pos, tickState, blockEntity) -> {
            // The ticker can be handed any entity of the requested type; the instanceof check
            // skips all others.
            if (blockEntity instanceof DebugCapabilityBlockEntity debug) {
                DebugCapabilityBlockEntity.serverTick(tickLevel, pos, tickState, debug);
            }
        };
    }

    /**
     * A filled fluid container used on the fluid source makes it emit that fluid instead.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        // Only the water source reacts to a held item; every other mode, and an empty hand, falls
        // through to the default handling.
        if (mode != DebugCapabilityBlockEntity.Mode.WATER_SOURCE || stack.isEmpty()) {
            return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }
        var resourceHandler = stack.getCapability(Capabilities.Fluid.ITEM, ItemAccess.forStack(stack));
        // Items without a fluid capability are treated as if nothing special were held.
        if (resourceHandler == null) {
            return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }
        // A SIMULATE drain of Integer.MAX_VALUE reports everything the container holds without
        // removing it, so the held item is left as it was. An empty container yields an empty
        // FluidStack, which is still passed to setOutputFluid.
        FluidStack contained = IFluidHandler.of(resourceHandler).drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        // The status message is sent only on the server and only when setOutputFluid returns true.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DebugCapabilityBlockEntity debug
                && debug.setOutputFluid(contained)) {
            player.sendSystemMessage(debug.debugStatusMessage());
        }
        // Once a fluid handler was found the use counts as a success on both sides, even when the
        // output fluid did not change.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Every empty-handed use on the server reports the current totals.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DebugCapabilityBlockEntity debug) {
            player.sendSystemMessage(debug.debugStatusMessage());
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }
}
