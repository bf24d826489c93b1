// Stand-in for Create's KineticBlockEntity: a block entity on a rotating network, whose speed and
// overstress the runner sets; Create's saving of its own state runs through write and read.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class KineticBlockEntity extends BlockEntity {
    protected float lastStressApplied;
    private float speed;
    private boolean overStressed;

    protected KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    public void setOverStressed(boolean overStressed) {
        this.overStressed = overStressed;
    }

    /**
     * Returns the stored field unchanged, whereas Create computes the block's stress impact and
     * stores it in this field.
     */
    public float calculateStressApplied() {
        return lastStressApplied;
    }

    /**
     * Here ticking only calls calculateStressApplied and discards its result; Create's tick does
     * much more.
     */
    public void tick() {
        if (speed != 0) {
            calculateStressApplied();
        }
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloatOr("Speed", 0.0F);
    }

    @Override
    protected final void saveAdditional(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        write(tag, level == null ? net.minecraft.core.RegistryAccess.EMPTY : level.registryAccess(), false);
        output.store("Create", CompoundTag.CODEC, tag);
    }

    @Override
    protected final void loadAdditional(ValueInput input) {
        input.read("Create", CompoundTag.CODEC).ifPresent(tag -> read(tag, input.lookup(), false));
    }
}
