/*
 * Places blocks in the shared host and returns each block's entity cast to the type the caller
 * needs. HOST is a static field, so every class that reads it shares one booted game, one level
 * and one player. This is why each test builds its scene at its own coordinates.
 */
package com.valmerio.pipes;

import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity;
import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import standin.GameHost;

/**
 * Scene building shared by the tests: every test class boots the mod once in its own JVM.
 */
final class Scenes {
    /**
     * Runs when Scenes is first loaded, so the mod boots once no matter how many test classes in
     * the same JVM read HOST.
     */
    static final GameHost HOST = GameHost.boot(ValmeRioPipesMod.class);

    private Scenes() {
    }

    static PipeBlockEntity pipe(BlockPos pos, PipeDefinition definition) {
        HOST.place(pos, ModBlocks.pipe(definition));
        // The cast throws a ClassCastException if the placed block has a block entity of another
        // type.
        return (PipeBlockEntity) HOST.blockEntity(pos);
    }

    static ChestBlockEntity chest(BlockPos pos, ItemStack... contents) {
        HOST.place(pos, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) HOST.blockEntity(pos);
        // Stack i goes into chest slot i. Slots past the end of contents keep whatever the placed
        // chest started with.
        for (int slot = 0; slot < contents.length; slot++) {
            chest.items().setStack(slot, contents[slot]);
        }
        return chest;
    }

    static DebugCapabilityBlockEntity debug(BlockPos pos, DebugCapabilityBlockEntity.Mode mode) {
        // A switch expression over the enum has to cover every mode, so adding a mode without a
        // block here does not compile.
        HOST.place(pos, switch (mode) {
            case ENERGY_SOURCE -> ModBlocks.DEBUG_ENERGY_SOURCE.get();
            case ENERGY_SINK -> ModBlocks.DEBUG_ENERGY_SINK.get();
            case WATER_SOURCE -> ModBlocks.DEBUG_WATER_SOURCE.get();
            case WATER_SINK -> ModBlocks.DEBUG_WATER_SINK.get();
        });
        return (DebugCapabilityBlockEntity) HOST.blockEntity(pos);
    }

    /**
     * The running total, as the status message that using the block shows.
     */
    static long total(DebugCapabilityBlockEntity debug) {
        String message = debug.debugStatusMessage().getString();
        // For "... total output: 100 mB", the text after the last ": " is "100 mB", and the part
        // before its first space parses to 100. A message with no space after that point makes
        // indexOf return -1, and substring then throws.
        String tail = message.substring(message.lastIndexOf(": ") + 2);
        return Long.parseLong(tail.substring(0, tail.indexOf(' ')));
    }
}
