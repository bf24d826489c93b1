/*
 * Tests the special item pipes on the shared Scenes host, in most scenes fed from a chest through
 * a wooden pipe. The iron pipe sends items only through the output the wrench picks. Gold pipes
 * deliver sooner than stone pipes, and the diamond pipe routes by face filters. The emerald pipe
 * extracts by filter, with a strict mode and redstone pulses. The obsidian pipe picks up items
 * nearby and reaches farther under redstone, and the void pipe destroys items with a sound.
 */
package com.valmerio.pipes;

import static com.valmerio.pipes.Scenes.HOST;
import static com.valmerio.pipes.Scenes.chest;
import static com.valmerio.pipes.Scenes.pipe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModItems;
import com.valmerio.pipes.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class ItemPipesTest {
    private static ItemStack cobblestone(int count) {
        return new ItemStack(Items.COBBLESTONE, count);
    }

    @Test
    void ironPipeSendsOnlyThroughItsOutputAndTheWrenchMovesIt() {
        BlockPos iron = new BlockPos(0, 1, 0);
        chest(iron.west(2), cobblestone(4));
        pipe(iron.west(), PipeDefinition.WOODEN_ITEM);
        PipeBlockEntity ironPipe = pipe(iron, PipeDefinition.IRON_ITEM);
        ChestBlockEntity north = chest(iron.north());
        ChestBlockEntity south = chest(iron.south());
        // Clicking a connected face makes the next connected face after it the output: west
        // gives north, then north gives south.
        HOST.player.getInventory().setItem(0, new ItemStack(ModItems.PIPE_WRENCH.get()));
        // Wrenching the west face, where the wooden pipe joins, sets north as the output.
        HOST.use(iron, Direction.WEST);
        assertEquals(Direction.NORTH, ironPipe.getConfiguredOutput());
        HOST.tick(40);
        int sentNorth = north.items().countAll();
        assertTrue(sentNorth > 0);
        assertEquals(0, south.items().countAll());

        // Moving the output to south sends the rest there, and all 4 items end up split between
        // the two chests.
        HOST.use(iron, Direction.NORTH);
        assertEquals(Direction.SOUTH, ironPipe.getConfiguredOutput());
        HOST.tick(120);
        assertTrue(south.items().countAll() > 0);
        assertEquals(4, north.items().countAll() + south.items().countAll());
        // North may still get one more item after the switch, presumably one already on its way.
        assertTrue(north.items().countAll() <= sentNorth + 1);
    }

    /**
     * Builds chest, wooden pipe, four carrier pipes and a chest, then counts ticks until the first
     * item lands; the 200-tick cap returns 200 instead of looping forever if nothing arrives.
     */
    private static int ticksToDeliver(BlockPos start, PipeDefinition carrier) {
        chest(start, cobblestone(1));
        pipe(start.east(), PipeDefinition.WOODEN_ITEM);
        for (int i = 2; i < 6; i++) {
            pipe(start.east(i), carrier);
        }
        ChestBlockEntity target = chest(start.east(6));
        int ticks = 0;
        while (target.items().countAll() == 0 && ticks < 200) {
            HOST.tick(1);
            ticks++;
        }
        return ticks;
    }

    @Test
    void goldPipesDeliverSoonerThanStonePipes() {
        int stone = ticksToDeliver(new BlockPos(0, 1, 10), PipeDefinition.STONE_ITEM);
        int gold = ticksToDeliver(new BlockPos(0, 1, 20), PipeDefinition.GOLD_ITEM);
        assertTrue(gold < stone, "gold " + gold + " ticks, stone " + stone);
    }

    @Test
    void diamondPipeRoutesByFaceFilters() {
        BlockPos diamond = new BlockPos(0, 1, 30);
        chest(diamond.west(2), cobblestone(3), new ItemStack(Items.STONE, 3));
        pipe(diamond.west(), PipeDefinition.WOODEN_ITEM);
        PipeBlockEntity pipe = pipe(diamond, PipeDefinition.DIAMOND_ITEM);
        ChestBlockEntity north = chest(diamond.north());
        ChestBlockEntity south = chest(diamond.south());
        ChestBlockEntity east = chest(diamond.east());
        // Each face has nine filter slots starting at ordinal × 9: NORTH (ordinal 2) has slot 18
        // set to cobblestone, and EAST (ordinal 5) has slot 45 + 4 = 49 set to diamond.
        pipe.getDiamondFilters().setStackInSlot(Direction.NORTH.ordinal() * 9, cobblestone(1));
        pipe.getDiamondFilters().setStackInSlot(Direction.EAST.ordinal() * 9 + 4, new ItemStack(Items.DIAMOND));
        HOST.tick(200);
        // Cobblestone matches north's filter and goes there. Stone matches no filter, and it goes
        // south, the one face with no filter, rather than east, whose only filter entry is a
        // diamond.
        assertEquals(3, north.items().countAll());
        assertTrue(north.items().getStack(0).is(Items.COBBLESTONE));
        assertEquals(3, south.items().countAll());
        assertTrue(south.items().getStack(0).is(Items.STONE));
        assertEquals(0, east.items().countAll());
    }

    @Test
    void emeraldPipePullsOnlyWhatItsFiltersMatch() {
        BlockPos emerald = new BlockPos(0, 1, 40);
        ItemStack marked = cobblestone(1);
        // Slot 1 holds cobblestone carrying a custom data tag, so it differs from plain
        // cobblestone only in its components.
        CustomData.update(DataComponents.CUSTOM_DATA, marked, tag -> tag.putString("mark", "x"));
        ChestBlockEntity source = chest(emerald.west(), new ItemStack(Items.STONE, 5), marked, cobblestone(5));
        PipeBlockEntity pipe = pipe(emerald, PipeDefinition.EMERALD_ITEM);
        ChestBlockEntity target = chest(emerald.east());
        // The extraction filter holds plain cobblestone, and strict mode is still off.
        pipe.getEmeraldItemFilter().setStackInSlot(0, cobblestone(1));

        // Item-only: the marked cobblestone matches too; strict: only the plain one.
        HOST.tick(1);
        // In item-only mode the first tick takes the marked cobblestone from slot 1, since
        // components are ignored.
        assertTrue(source.items().getStack(1).isEmpty());
        pipe.setEmeraldStrict(true);
        HOST.tick(6);
        // In strict mode the next pull, six ticks later, takes plain cobblestone from slot 2 (5
        // becomes 4), while the stone in slot 0 stays at 5.
        assertEquals(4, source.items().getStack(2).getCount());
        assertEquals(5, source.items().getStack(0).getCount());

        // A redstone impulse extracts once while the 6-tick cooldown is still running.
        HOST.tick(1);
        HOST.level.setSignal(emerald.north(), 15);
        HOST.tick(1);
        // The pulse takes one more plain cobblestone, from 4 down to 3.
        assertEquals(3, source.items().getStack(2).getCount());
        HOST.tick(20);
        // The stone is never pulled, and the pulled items reach the east chest.
        assertEquals(5, source.items().getStack(0).getCount());
        assertTrue(target.items().countAll() > 0);
    }

    @Test
    void obsidianPipeTakesNearbyItemsFartherWhilePulsed() {
        BlockPos obsidian = new BlockPos(0, 1, 50);
        pipe(obsidian, PipeDefinition.OBSIDIAN_ITEM);
        ChestBlockEntity target = chest(obsidian.below());
        // The near item lies 1.7 blocks east of the pipe's corner, the far one 3.0 blocks east.
        ItemEntity near = new ItemEntity(HOST.level, obsidian.getX() + 1.7, obsidian.getY() + 0.5, obsidian.getZ() + 0.5, cobblestone(1));
        ItemEntity far = new ItemEntity(HOST.level, obsidian.getX() + 3.0, obsidian.getY() + 0.5, obsidian.getZ() + 0.5, cobblestone(1));
        HOST.level.addFreshEntity(near);
        HOST.level.addFreshEntity(far);
        // Without a signal only the near item is taken within eight ticks.
        HOST.tick(8);
        assertTrue(near.isRemoved());
        assertTrue(!far.isRemoved());
        // A full-strength signal from the north widens the reach, and within six ticks the far
        // item is taken too.
        HOST.level.setSignal(obsidian.north(), 15);
        HOST.tick(6);
        assertTrue(far.isRemoved());
        HOST.tick(40);
        // Both collected items go down into the chest below.
        assertEquals(2, target.items().countAll());
    }

    @Test
    void voidPipeDestroysWhatEntersIt() {
        BlockPos voidPipe = new BlockPos(0, 1, 60);
        ChestBlockEntity source = chest(voidPipe.west(2), cobblestone(2));
        pipe(voidPipe.west(), PipeDefinition.WOODEN_ITEM);
        pipe(voidPipe, PipeDefinition.VOID_ITEM);
        // Clears recorded sounds so that only this scene's sounds are checked.
        HOST.level.playedSounds.clear();
        HOST.tick(60);
        assertEquals(0, source.items().countAll());
        // No item entity lies within three blocks, so the items were destroyed rather than
        // dropped.
        assertEquals(0, HOST.level.getEntitiesOfClass(ItemEntity.class, new AABB(voidPipe).inflate(3)).size());
        assertTrue(HOST.level.playedSounds.stream().anyMatch(sound -> sound.sound() == ModSounds.VOID_PIPE_CONSUME.get()));
    }
}
