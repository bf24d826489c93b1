/*
 * Builds a five-block line running east from (2,1,0): a chest, one wooden item pipe, two stone
 * item pipes and a second chest. It puts 8 cobblestone in slot 0 of the first chest, then advances
 * the host 300 ticks in steps of 100. Both chests' item totals are printed before the first step
 * and after each one. The host is booted with the mod class before anything is placed, so the pipe
 * blocks exist by then.
 */
package com.valmerio.pipes.example;

import com.valmerio.pipes.ValmeRioPipesMod;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import standin.GameHost;

/**
 * A small item line run in the stand-in host: chest, wooden item pipe, two stone item pipes,
 * chest. The wooden pipe pulls one cobblestone every 24 ticks and the stone pipes carry it over.
 */
public final class ItemLineExample {
    private ItemLineExample() {
    }

    public static void main(String[] args) {
        GameHost host = GameHost.boot(ValmeRioPipesMod.class);
        BlockPos source = new BlockPos(2, 1, 0);
        // The target is four blocks east, so offsets 1 to 3 hold the three pipes and a chest sits
        // at each end of the line.
        BlockPos target = source.relative(Direction.EAST, 4);
        host.place(source, Blocks.CHEST);
        host.place(source.relative(Direction.EAST, 1), ModBlocks.pipe(PipeDefinition.WOODEN_ITEM));
        host.place(source.relative(Direction.EAST, 2), ModBlocks.pipe(PipeDefinition.STONE_ITEM));
        host.place(source.relative(Direction.EAST, 3), ModBlocks.pipe(PipeDefinition.STONE_ITEM));
        host.place(target, Blocks.CHEST);
        // The casts rely on each placed chest block having created a chest block entity at its
        // position.
        ChestBlockEntity first = (ChestBlockEntity) host.blockEntity(source);
        ChestBlockEntity second = (ChestBlockEntity) host.blockEntity(target);
        first.items().setStack(0, new ItemStack(Items.COBBLESTONE, 8));

        System.out.println("Before: first chest " + first.items().countAll() + " items, second chest " + second.items().countAll());
        // Three rounds of 100 ticks; the label is hundreds * 100, so the lines read 100, 200 and
        // 300.
        for (int hundreds = 1; hundreds <= 3; hundreds++) {
            host.tick(100);
            System.out.println("After " + hundreds * 100 + " ticks: first chest " + first.items().countAll()
                    + " items, second chest " + second.items().countAll());
        }
    }
}
