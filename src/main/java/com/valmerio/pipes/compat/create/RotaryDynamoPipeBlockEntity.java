/*
 * Turns Create rotation into Forge Energy: while the block spins and is not overstressed, each
 * server tick it adds a configured amount to an internal buffer and pushes buffered energy into
 * neighbouring energy receivers. The static tick runs Create's kinetic update on both sides and
 * generation only on the server. The buffer accepts nothing from outside, so generation is its
 * only source, and its cap, output limit and rate are read from config on each use. Energy,
 * last-tick output and an activity countdown are saved to NBT and sent to clients whenever energy
 * moves.
 */
package com.valmerio.pipes.compat.create;

import com.valmerio.pipes.config.ModConfigs;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class RotaryDynamoPipeBlockEntity extends KineticBlockEntity {
    private static final Direction[] DIRECTIONS = Direction.values();

    private final DynamoEnergyStorage energy = new DynamoEnergyStorage();
    /**
     * FE delivered to neighbours during the latest server tick; reset at the start of each tick.
     */
    private int recentOutput;
    /**
     * Set to 20 on each generating tick and counted down by one on idle ticks, so it reaches zero
     * 20 ticks after generation stops.
     */
    private int activeTicks;

    public RotaryDynamoPipeBlockEntity(BlockPos pos, BlockState state) {
        this(CreateCompatRegistry.ROTARY_DYNAMO_PIPE_BE.get(), pos, state);
    }

    public RotaryDynamoPipeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state,
            RotaryDynamoPipeBlockEntity dynamo) {
        dynamo.tick();
        if (level instanceof ServerLevel) {
            dynamo.serverGenerateAndPush();
        }
    }

    public IEnergyStorage energyStorageFor(Direction side) {
        if (side == null) {
            // A null side gets no storage, so only sided capability queries see the buffer.
            return null;
        }
        return energy;
    }

    @Override
    public float calculateStressApplied() {
        int impact = ModConfigs.ROTARY_DYNAMO_STRESS_IMPACT.get();
        // Stores the value in the kinetic base class field, so Create's network sees the same
        // configured impact that generationRate uses.
        this.lastStressApplied = impact;
        return impact;
    }

    private void serverGenerateAndPush() {
        // Speeds within 0.01 of zero count as stopped, in either direction.
        boolean running = Math.abs(getSpeed()) > 0.01F && !isOverStressed();
        int generated = running ? generationRate() : 0;
        // Cleared before pushing so pushEnergy's sum covers only this tick.
        recentOutput = 0;
        if (generated > 0) {
            energy.generate(generated);
            activeTicks = 20;
        } else if (activeTicks > 0) {
            activeTicks--;
        }
        pushEnergy();

        // Marks the block dirty and syncs clients only on ticks where energy was made or
        // delivered; idle ticks send nothing.
        if (generated > 0 || recentOutput > 0) {
            setChanged();
            if (level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    private static int generationRate() {
        // Multiplied as long so two large config ints cannot overflow before the clamp; for
        // example an impact of 8 and 4 FE per SU give 32, then clamped between 0 and the per-tick
        // maximum.
        long raw = (long)ModConfigs.ROTARY_DYNAMO_STRESS_IMPACT.get() * ModConfigs.ROTARY_DYNAMO_FE_PER_SU.get();
        return (int)Mth.clamp(raw, 0L, ModConfigs.ROTARY_DYNAMO_MAX_FE_PER_TICK.get());
    }

    private void pushEnergy() {
        // Client levels and an empty buffer skip the scan entirely.
        if (!(level instanceof ServerLevel serverLevel) || energy.getEnergyStored() <= 0) {
            return;
        }
        for (Direction direction : DIRECTIONS) {
            // Stops early once the buffer is drained, so later sides are not queried.
            if (energy.getEnergyStored() <= 0) {
                return;
            }
            BlockCapabilityCache<IEnergyStorage, Direction> cache = BlockCapabilityCache.create(
                    Capabilities.EnergyStorage.BLOCK,
                    serverLevel,
                    worldPosition.relative(direction),
                    direction.getOpposite());
            IEnergyStorage target = cache.getCapability();
            if (target == null || !target.canReceive()) {
                continue;
            }
            // Simulates the extraction first, so only what the target really takes leaves the
            // buffer.
            int offered = energy.extractEnergy(Math.min(energy.getEnergyStored(), ModConfigs.ROTARY_DYNAMO_MAX_FE_PER_TICK.get()), true);
            int accepted = target.receiveEnergy(offered, false);
            if (accepted > 0) {
                energy.extractEnergy(accepted, false);
                recentOutput += accepted;
            }
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Energy is written into its own compound under "energy", separate from the kinetic data
        // written by super.
        TagValueOutput energyOutput = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        energy.serialize(energyOutput);
        tag.put("energy", energyOutput.buildResult());
        tag.putInt("recentOutput", recentOutput);
        tag.putInt("activeTicks", activeTicks);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Without an "energy" key the buffer keeps its current value; the two counters fall back
        // to 0.
        if (tag.contains("energy")) {
            energy.deserialize(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag.getCompoundOrEmpty("energy")));
        }
        recentOutput = tag.getIntOr("recentOutput", 0);
        activeTicks = tag.getIntOr("activeTicks", 0);
    }

    /**
     * Inner (non-static) class, so it belongs to one block entity; maxReceive of 0 plus the
     * overrides below block outside insertion.
     */
    private final class DynamoEnergyStorage extends EnergyStorage {
        private DynamoEnergyStorage() {
            super(ModConfigs.ROTARY_DYNAMO_BUFFER.get(), 0, ModConfigs.ROTARY_DYNAMO_MAX_FE_PER_TICK.get());
        }

        private void generate(int amount) {
            // Adds generated energy but never beyond the configured buffer size, read each call so
            // a config change applies at once.
            energy = Math.min(ModConfigs.ROTARY_DYNAMO_BUFFER.get(), energy + amount);
        }

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            // Takes the smallest of stored energy, the per-tick maximum and the request; a
            // simulated call returns the same amount without touching the buffer.
            int extracted = Math.min(energy, Math.min(ModConfigs.ROTARY_DYNAMO_MAX_FE_PER_TICK.get(), toExtract));
            if (!simulate) {
                energy -= extracted;
            }
            return extracted;
        }

        @Override
        public boolean canReceive() {
            return false;
        }

        @Override
        public int getMaxEnergyStored() {
            // Reports the config value instead of the capacity set at construction, so the
            // reported maximum follows config changes.
            return ModConfigs.ROTARY_DYNAMO_BUFFER.get();
        }
    }
}
