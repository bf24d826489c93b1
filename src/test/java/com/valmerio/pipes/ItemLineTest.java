/*
 * Covers item pipe basics on a host booted for this class alone. A wooden pipe pulls cobblestone
 * from a chest at a fixed interval, and stone pipes carry it to a far chest. A lone pipe drops an
 * item it has nowhere to send. Cobblestone and stone item pipes do not connect to each other,
 * while cobblestone still joins sandstone.
 */
package com.valmerio.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.block.PipeBlock;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

import standin.GameHost;

class ItemLineTest {
    /**
     * A host for this class alone, separate from the Scenes host the other tests share, and booted
     * with no extra argument.
     */
    private static final GameHost HOST = GameHost.boot(ValmeRioPipesMod.class);

    /**
     * Places a chest and puts the given count of cobblestone in slot 0; a count of 0 gives an
     * empty chest.
     */
    private static ChestBlockEntity chestWith(BlockPos pos, int cobblestone) {
        HOST.place(pos, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) HOST.blockEntity(pos);
        chest.items().setStack(0, new ItemStack(Items.COBBLESTONE, cobblestone));
        return chest;
    }

    @Test
    void woodenPipePullsOneItemPerIntervalIntoTheFarChest() {
        BlockPos start = new BlockPos(0, 1, 0);
        ChestBlockEntity source = chestWith(start, 8);
        HOST.place(start.relative(Direction.EAST, 1), ModBlocks.pipe(PipeDefinition.WOODEN_ITEM));
        HOST.place(start.relative(Direction.EAST, 2), ModBlocks.pipe(PipeDefinition.STONE_ITEM));
        HOST.place(start.relative(Direction.EAST, 3), ModBlocks.pipe(PipeDefinition.STONE_ITEM));
        ChestBlockEntity target = chestWith(start.relative(Direction.EAST, 4), 0);

        // The first pull happens on the first tick: 8 becomes 7.
        HOST.tick(1);
        assertEquals(7, source.items().countAll());
        // Ticks 2 to 24 pull nothing, and the next pull lands on tick 25, so pulls come 24 ticks
        // apart.
        HOST.tick(23);
        assertEquals(7, source.items().countAll());
        HOST.tick(1);
        assertEquals(6, source.items().countAll());
        // The six remaining pulls need about 6 × 24 = 144 ticks plus travel time, which 250 ticks
        // cover, so all 8 reach the target.
        HOST.tick(250);
        assertEquals(0, source.items().countAll());
        assertEquals(8, target.items().countAll());
    }

    @Test
    void aPipeWithNoExitDropsItsItem() {
        BlockPos lone = new BlockPos(0, 1, 10);
        HOST.place(lone, ModBlocks.pipe(PipeDefinition.STONE_ITEM));
        // Handed in from outside, as a hopper would, so there is no pipe to bounce back to.
        IItemHandler handler = IItemHandler.of(HOST.level.getCapability(Capabilities.Item.BLOCK, lone, Direction.UP));
        // An empty return means the pipe accepted the whole stack.
        assertTrue(handler.insertItem(0, new ItemStack(Items.COBBLESTONE), false).isEmpty());
        HOST.tick(20);
        // The dropped item is found as an entity within one block of the pipe.
        List<ItemEntity> dropped = HOST.level.getEntitiesOfClass(ItemEntity.class, new AABB(lone).inflate(1));
        assertEquals(1, dropped.size());
        assertTrue(dropped.getFirst().getItem().is(Items.COBBLESTONE));
    }

    @Test
    void cobblestoneAndStoneItemPipesDoNotJoin() {
        BlockPos cobblestone = new BlockPos(0, 1, 20);
        BlockPos stone = cobblestone.relative(Direction.EAST);
        BlockPos sandstone = cobblestone.relative(Direction.WEST);
        HOST.place(cobblestone, ModBlocks.pipe(PipeDefinition.COBBLESTONE_ITEM));
        HOST.place(stone, ModBlocks.pipe(PipeDefinition.STONE_ITEM));
        HOST.place(sandstone, ModBlocks.pipe(PipeDefinition.SANDSTONE_ITEM));
        // Cobblestone's east side and stone's west side both stay unjoined, while cobblestone's
        // west side joins the sandstone pipe.
        assertFalse(HOST.level.getBlockState(cobblestone).getValue(PipeBlock.EAST));
        assertFalse(HOST.level.getBlockState(stone).getValue(PipeBlock.WEST));
        assertTrue(HOST.level.getBlockState(cobblestone).getValue(PipeBlock.WEST));
    }
}
