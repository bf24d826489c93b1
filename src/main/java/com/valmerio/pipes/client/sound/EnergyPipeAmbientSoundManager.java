package com.valmerio.pipes.client.sound;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Plays a low hum now and then at energy pipes near the player that moved energy recently.
 */
public final class EnergyPipeAmbientSoundManager {
    private static final int RANGE = 8;
    /**
     * The area is scanned once every two seconds rather than every tick, which also spaces the
     * hums out.
     */
    private static final int HUM_INTERVAL = 40;

    private EnergyPipeAmbientSoundManager() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing happens without a player or level, while paused, or on any tick that is not a
        // multiple of 40.
        if (minecraft.player == null || minecraft.level == null || minecraft.isPaused()
                || minecraft.level.getGameTime() % HUM_INTERVAL != 0) {
            return;
        }
        BlockPos center = minecraft.player.blockPosition();
        // The scan covers a 17 × 17 × 17 cube, 4913 positions, around the player.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-RANGE, -RANGE, -RANGE), center.offset(RANGE, RANGE, RANGE))) {
            if (minecraft.level.getBlockEntity(pos) instanceof PipeBlockEntity pipe
                    && pipe.definition().supportsEnergy()
                    && pipe.getRecentEnergyActivity() > 0) {
                // This is a quiet local sound with no distance delay, played once for each active
                // pipe on each scan.
                minecraft.level.playLocalSound(pos, ModSounds.ENERGY_PIPE_HUM.get(), SoundSource.BLOCKS, 0.25F, 1.0F, false);
            }
        }
    }
}
