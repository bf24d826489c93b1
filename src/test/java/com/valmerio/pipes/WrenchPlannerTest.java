/*
 * Drives the wrench and the planner through the shared host player, holding the tool in inventory
 * slot 0. With the wrench, a sneaking use picks a pipe up, and a plain use opens a menu or flips
 * an emerald mode. The planner anchors on a pipe, then builds a straight run toward a targeted
 * face, spends pipe items from the inventory and reports each outcome in chat. The player's
 * inventory, sneak flag and message list carry over between tests. After each test only the sneak
 * flag and the messages are reset, so each test sets the inventory slots it uses.
 */
package com.valmerio.pipes;

import static com.valmerio.pipes.Scenes.HOST;
import static com.valmerio.pipes.Scenes.pipe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.block.PipeBlock;
import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.menu.WoodenPipeMenu;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WrenchPlannerTest {
    /**
     * Captured once and shared by all tests, so slot contents last until a test overwrites them.
     */
    private static final Inventory INVENTORY = HOST.player.getInventory();

    @AfterEach
    void standUp() {
        HOST.player.setShiftKeyDown(false);
        HOST.player.messages.clear();
    }

    private static String lastMessage() {
        // Throws NoSuchElementException when no message has been sent since the last clear.
        return HOST.player.messages.getLast().getString();
    }

    @Test
    void wrenchPicksUpOpensAndCycles() {
        BlockPos base = new BlockPos(0, 1, 0);
        INVENTORY.setItem(0, new ItemStack(ModItems.PIPE_WRENCH.get()));
        pipe(base, PipeDefinition.GOLD_ITEM);
        // A sneaking use with the wrench removes the gold pipe and drops exactly one of its block
        // item at that spot.
        HOST.player.setShiftKeyDown(true);
        HOST.use(base, Direction.UP);
        assertTrue(HOST.level.getBlockState(base).isAir());
        List<ItemEntity> drops = HOST.level.getEntitiesOfClass(ItemEntity.class, new AABB(base));
        assertEquals(1, drops.size());
        assertEquals(1, drops.getFirst().getItem().getCount());
        assertTrue(drops.getFirst().getItem().is(ModItems.PIPE_BLOCK_ITEMS.get(PipeDefinition.GOLD_ITEM).get()));
        HOST.player.setShiftKeyDown(false);

        pipe(base.east(), PipeDefinition.WOODEN_ITEM);
        // A plain use with the wrench still in slot 0 opens the wooden pipe's menu.
        HOST.use(base.east(), Direction.UP);
        assertTrue(HOST.player.containerMenu instanceof WoodenPipeMenu);

        PipeBlockEntity emerald = pipe(base.east(3), PipeDefinition.EMERALD_ITEM);
        // With the wrench held, using an emerald pipe flips its mode directly: strict turns on,
        // and single-fluid turns off.
        HOST.use(base.east(3), Direction.UP);
        assertTrue(emerald.isEmeraldStrict());
        PipeBlockEntity emeraldFluid = pipe(base.east(5), PipeDefinition.EMERALD_FLUID);
        HOST.use(base.east(5), Direction.UP);
        assertFalse(emeraldFluid.isEmeraldSingleFluid());
    }

    @Test
    void plannerAnchorsBuildsAStraightRunAndSpendsPipes() {
        BlockPos anchor = new BlockPos(0, 1, 10);
        // Seven pipes are held, and this test reads its own stack reference later to see how many
        // were spent.
        ItemStack stonePipes = new ItemStack(ModItems.PIPE_BLOCK_ITEMS.get(PipeDefinition.STONE_ITEM).get(), 7);
        INVENTORY.setItem(0, new ItemStack(ModItems.PIPE_PLANNER.get()));
        INVENTORY.setItem(1, stonePipes);
        pipe(anchor, PipeDefinition.STONE_ITEM);
        HOST.place(anchor.east(6), Blocks.STONE);

        HOST.use(anchor, Direction.UP);
        assertEquals("Planner anchored on Stone Item Pipe", lastMessage());
        // The west face of the stone block targets the space in front of it, five blocks away.
        HOST.use(anchor.east(6), Direction.WEST);
        // The target space is east 5, so the run fills east 1 through east 5, which is five pipes.
        assertEquals("Built 5 pipes", lastMessage());
        for (int i = 1; i <= 5; i++) {
            assertTrue(HOST.level.getBlockState(anchor.east(i)).getBlock() instanceof PipeBlock);
            // The block one step west of each new pipe connects east, so the anchor links to the
            // first pipe and each pipe to the next.
            assertTrue(HOST.level.getBlockState(anchor.east(i - 1)).getValue(PipeBlock.EAST));
        }
        // Seven held minus five placed leaves 2 in the same stack object.
        assertEquals(2, stonePipes.getCount());
        HOST.use(anchor.east(6), Direction.WEST);
        // A successful build clears the anchor, so the next use asks for a new one.
        assertEquals("Use the planner on a pipe first to set the anchor", lastMessage());
    }

    @Test
    void plannerReportsEachError() {
        BlockPos anchor = new BlockPos(0, 1, 20);
        INVENTORY.setItem(0, new ItemStack(ModItems.PIPE_PLANNER.get()));
        INVENTORY.setItem(1, new ItemStack(ModItems.PIPE_BLOCK_ITEMS.get(PipeDefinition.STONE_ITEM).get(), 2));
        pipe(anchor, PipeDefinition.STONE_ITEM);
        HOST.use(anchor, Direction.UP);

        // Two east and two north is off every axis through the anchor. Every error below leaves
        // the anchor in place, so the test never re-anchors between them.
        HOST.place(anchor.east(2).relative(Direction.NORTH, 2), Blocks.STONE);
        HOST.use(anchor.east(2).relative(Direction.NORTH, 2), Direction.UP);
        assertEquals("The target is not in a straight line from the anchor", lastMessage());
        // The stone at east 2 stands in the run from the anchor to the target space at east 3.
        HOST.place(anchor.east(2), Blocks.STONE);
        HOST.place(anchor.east(4), Blocks.STONE);
        HOST.use(anchor.east(4), Direction.WEST);
        assertEquals("Something is in the way", lastMessage());
        // The east face of west 130 targets west 129, which is more than the 128-block limit.
        HOST.place(anchor.west(130), Blocks.STONE);
        HOST.use(anchor.west(130), Direction.EAST);
        assertEquals("The target is more than 128 blocks away", lastMessage());
        pipe(anchor.relative(Direction.SOUTH, 3), PipeDefinition.GOLD_ITEM);
        HOST.use(anchor.relative(Direction.SOUTH, 3), Direction.UP);
        assertEquals("The target is another kind of pipe", lastMessage());
        // The east face of west 4 targets west 3, which needs 3 pipes, but only 2 are held.
        HOST.place(anchor.west(4), Blocks.STONE);
        HOST.use(anchor.west(4), Direction.EAST);
        assertEquals("Not enough pipes: 3 needed", lastMessage());

        // A sneaking use clears the anchor even when the target is valid.
        HOST.player.setShiftKeyDown(true);
        HOST.use(anchor.west(4), Direction.EAST);
        assertEquals("Planner anchor cleared", lastMessage());
        HOST.player.setShiftKeyDown(false);
        HOST.use(anchor.west(4), Direction.EAST);
        assertEquals("Use the planner on a pipe first to set the anchor", lastMessage());

        HOST.use(anchor, Direction.UP);
        // Removing the anchor pipe makes the next use report it gone and clear the planner.
        HOST.level.removeBlock(anchor, false);
        HOST.use(anchor.west(4), Direction.EAST);
        assertEquals("The anchor pipe is gone; planner cleared", lastMessage());
    }
}
