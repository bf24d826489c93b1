/*
 * Lays a straight run of pipe in two clicks. Using the item on a pipe block stores that pipe's
 * position, type and dimension in the held stack's custom data as an anchor. The next use asks
 * PipePlannerLogic.plan for the cells between the anchor and the clicked target and checks that
 * the player carries enough matching pipe items. On the server it then places and reconnects the
 * pipes, takes the items and clears the anchor. Using the item while crouching clears the anchor
 * at any time, and previewPlan and hasAnchor read the same stored anchor without changing
 * anything.
 */
package com.valmerio.pipes.item;

import com.valmerio.pipes.block.PipeBlock;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModBlocks;
import com.valmerio.pipes.registry.ModItems;
import com.valmerio.pipes.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PipePlannerItem extends DescribedItem {
    /**
     * These three keys together form the anchor: readAnchor treats it as absent unless all three
     * are present, and clearAnchor removes only these, so other custom data on the stack is kept.
     */
    private static final String KEY_START = "planner_start";
    private static final String KEY_PIPE = "planner_pipe";
    private static final String KEY_DIMENSION = "planner_dimension";

    public PipePlannerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }

        ItemStack stack = context.getItemInHand();
        // The crouch check comes before the anchor is read, so a player can drop an anchor even
        // while pointing at a valid target.
        if (player.isCrouching()) {
            if (!level.isClientSide()) {
                clearAnchor(stack);
                player.sendSystemMessage(Component.translatable("item.valmerio_pipes.pipe_planner.cleared"));
            }
            // Both sides report success so the use is consumed, but only the server changes the
            // stack and sends chat messages.
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        PlannerAnchor anchor = readAnchor(stack, level);
        // With no anchor, clicking a pipe sets one, and clicking anything else fails with a hint
        // telling the player to select a pipe.
        if (anchor == null) {
            BlockState clickedState = level.getBlockState(context.getClickedPos());
            if (clickedState.getBlock() instanceof PipeBlock pipeBlock) {
                if (!level.isClientSide()) {
                    writeAnchor(stack, context.getClickedPos(), pipeBlock.definition(), level);
                    level.playSound(null, context.getClickedPos(), ModSounds.PIPE_PLANNER_ANCHOR.get(),
                            SoundSource.BLOCKS, 0.55f, 1.0f);
                    player.sendSystemMessage(Component.translatable(
                            "item.valmerio_pipes.pipe_planner.anchor_set",
                            clickedState.getBlock().getName()));
                }
                return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
            }

            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.translatable("item.valmerio_pipes.pipe_planner.select_pipe"));
            }
            return InteractionResult.FAIL;
        }

        // The anchor block is checked again because it may have been broken or swapped since it
        // was stored; if it no longer holds the same pipe type, the anchor is dropped rather than
        // building from an empty start.
        BlockState sourceState = level.getBlockState(anchor.startPos());
        if (!(sourceState.getBlock() instanceof PipeBlock sourcePipe)
                || sourcePipe.definition() != anchor.definition()) {
            if (!level.isClientSide()) {
                clearAnchor(stack);
                player.sendSystemMessage(Component.translatable("item.valmerio_pipes.pipe_planner.anchor_invalid"));
            }
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        PipePlannerLogic.PlanResult plan = PipePlannerLogic.plan(
                level,
                anchor.startPos(),
                anchor.definition(),
                context.getClickedPos(),
                context.getClickedFace());
        if (!plan.valid()) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(errorMessage(plan.error()));
            }
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        // The cost is one block item of the anchor's pipe type for each planned placement. For
        // example, an anchor at x=0 and air at x=5 gives placements x=1..5, so 5 items are needed;
        // if x=5 is already the same pipe, only x=1..4 are placed and 4 are needed.
        ItemStack pipeRequirement = new ItemStack(ModItems.PIPE_BLOCK_ITEMS.get(anchor.definition()).get());
        int required = plan.placements().size();
        // Players with infinite materials skip this count and also the later consumption.
        if (!player.hasInfiniteMaterials() && countMatchingPipes(player.getInventory(), pipeRequirement) < required) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.translatable("item.valmerio_pipes.pipe_planner.not_enough", required));
            }
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        if (!level.isClientSide()) {
            PipeBlock pipeBlock = ModBlocks.pipe(anchor.definition());
            // The refresh list holds the anchor, an existing target pipe if there is one, and each
            // new pipe, so the capacity is the number of placements plus two.
            List<BlockPos> refresh = new ArrayList<>(plan.placements().size() + 2);
            refresh.add(anchor.startPos());
            if (plan.existingPipe()) {
                refresh.add(plan.targetPos());
            }

            // Placing and refreshing are done in two passes, so when connectedState runs for any
            // cell, every cell of the run has already been set.
            for (BlockPos placement : plan.placements()) {
                level.setBlock(placement, pipeBlock.defaultBlockState(), Block.UPDATE_ALL);
                refresh.add(placement);
            }
            for (BlockPos refreshPos : refresh) {
                // The block check skips any listed position that no longer holds this pipe.
                if (level.getBlockState(refreshPos).getBlock() == pipeBlock) {
                    level.setBlock(refreshPos, pipeBlock.connectedState(level, refreshPos), Block.UPDATE_ALL);
                }
            }

            if (!player.hasInfiniteMaterials()) {
                consumeMatchingPipes(player.getInventory(), pipeRequirement, required);
            }
            // The anchor is cleared after a build, so each new run needs a fresh anchor.
            clearAnchor(stack);

            level.playSound(null, anchor.startPos(), ModSounds.PIPE_PLANNER_BUILD.get(),
                    SoundSource.BLOCKS, 0.75f, 1.0f);
            player.sendSystemMessage(Component.translatable("item.valmerio_pipes.pipe_planner.built", required));
        }

        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Runs the same anchor and plan checks as useOn, but without the inventory check and without
     * changing the world or the stack. A missing anchor maps to NO_ANCHOR, and an anchor block
     * that was broken or changed maps to ANCHOR_MISSING.
     */
    public static PipePlannerLogic.PlanResult previewPlan(Level level, ItemStack stack, BlockPos clickedPos,
            Direction clickedFace) {
        PlannerAnchor anchor = readAnchor(stack, level);
        if (anchor == null) {
            return PipePlannerLogic.PlanResult.invalid(PipePlannerLogic.PlanError.NO_ANCHOR);
        }
        BlockState state = level.getBlockState(anchor.startPos());
        if (!(state.getBlock() instanceof PipeBlock pipeBlock) || pipeBlock.definition() != anchor.definition()) {
            return PipePlannerLogic.PlanResult.invalid(PipePlannerLogic.PlanError.ANCHOR_MISSING);
        }
        return PipePlannerLogic.plan(level, anchor.startPos(), anchor.definition(), clickedPos, clickedFace);
    }

    public static boolean hasAnchor(ItemStack stack, Level level) {
        return readAnchor(stack, level) != null;
    }

    @Nullable
    private static PlannerAnchor readAnchor(ItemStack stack, Level level) {
        // copyTag works on a copy, so reading the anchor never changes the stack.
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        if (!tag.contains(KEY_START) || !tag.contains(KEY_PIPE) || !tag.contains(KEY_DIMENSION)) {
            return null;
        }

        // The dimension is compared as text, so a stack carried into another dimension reads as
        // having no anchor; its data is kept and counts again once the stack is back in the
        // original dimension.
        String dimension = tag.getString(KEY_DIMENSION).orElse("");
        if (!dimension.equals(level.dimension().identifier().toString())) {
            return null;
        }

        PipeDefinition definition;
        // An unknown stored pipe name makes valueOf throw, and that is turned into a missing
        // anchor.
        try {
            definition = PipeDefinition.valueOf(tag.getString(KEY_PIPE).orElse(""));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        // The position was packed into a long by asLong in writeAnchor and is unpacked here with
        // BlockPos.of.
        return new PlannerAnchor(BlockPos.of(tag.getLong(KEY_START).orElse(0L)), definition);
    }

    private static void writeAnchor(ItemStack stack, BlockPos startPos, PipeDefinition definition, Level level) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putLong(KEY_START, startPos.asLong());
            tag.putString(KEY_PIPE, definition.name());
            tag.putString(KEY_DIMENSION, level.dimension().identifier().toString());
        });
    }

    private static void clearAnchor(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(KEY_START);
            tag.remove(KEY_PIPE);
            tag.remove(KEY_DIMENSION);
        });
    }

    // Slots 0..40 cover the main inventory, armor and offhand.
    private static int countMatchingPipes(Inventory inventory, ItemStack requiredStack) {
        // Adds up the counts of stacks whose item and components both match, so a pipe item
        // carrying extra components does not count.
        int total = 0;
        for (int i = 0; i <= 40; i++) {
            ItemStack stack = inventory.getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, requiredStack)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Takes items from the lowest slot index first and stops once the count is reached. For
     * example, needing 5 with 3 in slot 0 and 4 in slot 7 empties slot 0 and leaves 2 in slot 7;
     * useOn calls this only after countMatchingPipes has found enough.
     */
    private static void consumeMatchingPipes(Inventory inventory, ItemStack requiredStack, int count) {
        int remaining = count;
        for (int i = 0; i <= 40 && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, requiredStack)) {
                int consumed = Math.min(remaining, stack.getCount());
                stack.shrink(consumed);
                remaining -= consumed;
            }
        }
        // The stacks were shrunk in place, so the inventory is marked changed once at the end.
        inventory.setChanged();
    }

    private static Component errorMessage(PipePlannerLogic.PlanError error) {
        // The key is built from the lower-cased error name, so TOO_FAR becomes the key ending in
        // error.too_far; Locale.ROOT keeps this lower-casing the same on every system locale.
        return Component.translatable("item.valmerio_pipes.pipe_planner.error." + error.name().toLowerCase(Locale.ROOT));
    }

    private record PlannerAnchor(BlockPos startPos, PipeDefinition definition) {
    }
}
