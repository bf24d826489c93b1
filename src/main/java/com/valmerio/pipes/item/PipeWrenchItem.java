/*
 * Handles wrench use on a pipe, but only on the server. Crouching breaks the pipe and drops its
 * item, using it on a wooden pipe opens that pipe's menu, and using it on any other pipe cycles a
 * mode for the clicked face through the block entity. handlePipeInteraction is static and takes
 * its inputs directly, and useOn builds a hit result from its context to call it. Once a pipe
 * block with its block entity is hit, both sides return success.
 */
package com.valmerio.pipes.item;

import com.valmerio.pipes.block.PipeBlock;
import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.menu.WoodenPipeMenu;
import com.valmerio.pipes.registry.ModItems;
import com.valmerio.pipes.registry.ModSounds;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class PipeWrenchItem extends Item {
    public PipeWrenchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return handlePipeInteraction(
                context.getLevel(),
                context.getClickedPos(),
                context.getPlayer(),
                context.getHand(),
                context.getClickedFace(),
                new BlockHitResult(
                        context.getClickLocation(),
                        context.getClickedFace(),
                        context.getClickedPos(),
                        false));
    }

    public static InteractionResult handlePipeInteraction(Level level, BlockPos pos, Player player, InteractionHand hand,
            Direction face, BlockHitResult hitResult) {
        if (player == null) {
            return InteractionResult.PASS;
        }

        BlockState state = level.getBlockState(pos);
        // Both the pipe block and a PipeBlockEntity must be present at the position; otherwise the
        // result is PASS so that other handling can run.
        if (!(state.getBlock() instanceof PipeBlock pipeBlock)
                || !(level.getBlockEntity(pos) instanceof PipeBlockEntity pipe)) {
            return InteractionResult.PASS;
        }

        if (!level.isClientSide()) {
            if (player.isCrouching()) {
                // The dropped item is a fresh stack of the block item registered for this pipe's
                // type, built before the block is removed.
                ItemStack pipeStack = new ItemStack(ModItems.PIPE_BLOCK_ITEMS.get(pipeBlock.definition()).get());
                level.removeBlock(pos, false);
                Block.popResource(level, pos, pipeStack);
                level.playSound(null, pos, ModSounds.PIPE_WRENCH_USE.get(), SoundSource.BLOCKS, 0.55f, 0.9f);
            } else if (pipeBlock.definition().isWooden()
                    && player instanceof ServerPlayer serverPlayer) {
                serverPlayer.openMenu(new SimpleMenuProvider((containerId, inventory, menuPlayer) ->
                        new WoodenPipeMenu(containerId, inventory, pipe),
                        Component.translatable("gui.valmerio_pipes.wooden_pipe")), pos);
                level.playSound(null, pos, ModSounds.PIPE_WRENCH_USE.get(), SoundSource.BLOCKS, 0.55f, 1.0f);
            } else {
                // The clicked face is passed along, and a null message means nothing is sent to
                // chat while the sound still plays.
                Component message = pipe.cycleWrenchMode(face);
                level.playSound(null, pos, ModSounds.PIPE_WRENCH_USE.get(), SoundSource.BLOCKS, 0.55f, 1.0f);
                if (message != null) {
                    player.sendSystemMessage(message);
                }
            }
        }

        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltipAdder, TooltipFlag flag) {
        // The description line goes after the lines added by the base tooltip.
        super.appendHoverText(stack, context, display, tooltipAdder, flag);
        TooltipDescriptions.append(stack, tooltipAdder);
    }
}
