/*
 * A debug block entity that acts as an energy or fluid source or sink, fixed by the mode it is
 * built with, and moves at most 20 FE or 20 mB per game tick. Capability lookups reach it through
 * getEnergyHandler and getFluidHandler, which hand out the handler matching the mode. Inside a
 * transaction, those handlers draw from a per-tick budget, and a snapshot journal rolls the budget
 * and the running totals back if the transaction aborts. Sources also push to all six neighbours
 * on each server tick, spending the same budget without a transaction. The fluid choice and the
 * totals are saved and also sent to clients in update packets.
 */
package com.valmerio.pipes.blockentity;

import com.valmerio.pipes.block.DebugCapabilityBlock;
import com.valmerio.pipes.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

public final class DebugCapabilityBlockEntity extends BlockEntity {
    private static final int FE_CAPACITY = 1_000_000;
    private static final int FLUID_CAPACITY = 16000;
    private static final int DEBUG_FE_PER_TICK = 20;
    private static final int DEBUG_WATER_PER_TICK = 20;
    private static final FluidResource DEFAULT_FLUID = FluidResource.of(Fluids.WATER);
    private static final Direction[] DIRECTIONS = Direction.values();

    private final Mode mode;
    private final EnergyHandler energyHandler;
    private final ResourceHandler<FluidResource> fluidHandler;
    private final TransferCounterJournal transferCounterJournal = new TransferCounterJournal();

    private FluidResource outputFluid = DEFAULT_FLUID;
    private long totalEnergyTransferred;
    private long totalFluidTransferred;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first refresh always resets the budget
     * to the full per-tick amount.
     */
    private long energyBudgetTick = Long.MIN_VALUE;
    private int energyRemainingThisTick = DEBUG_FE_PER_TICK;
    private long fluidBudgetTick = Long.MIN_VALUE;
    private int fluidRemainingThisTick = DEBUG_WATER_PER_TICK;

    /**
     * Takes the mode from the block, so the same block entity type serves every debug block
     * variant.
     */
    public DebugCapabilityBlockEntity(BlockPos pos, BlockState blockState) {
        this(pos, blockState, resolveMode(blockState));
    }

    public DebugCapabilityBlockEntity(BlockPos pos, BlockState blockState, Mode mode) {
        super(ModBlockEntities.DEBUG_CAPABILITY.get(), pos, blockState);
        this.mode = mode;
        // Both handlers are built for every mode, but the one whose kind doesn't match the mode is
        // inert and is never handed out by the getters below.
        this.energyHandler = createEnergyHandler(mode);
        this.fluidHandler = createFluidHandler(mode);
    }

    /**
     * The context is ignored, so every side gets the same handler; non-energy modes return null so
     * the capability is absent.
     */
    public @Nullable EnergyHandler getEnergyHandler(@Nullable Object context) {
        return mode.isEnergy() ? energyHandler : null;
    }

    public @Nullable ResourceHandler<FluidResource> getFluidHandler(@Nullable Object context) {
        return mode.isFluid() ? fluidHandler : null;
    }

    /**
     * Reads the running totals, which include transfers made through the handlers and by the tick
     * push.
     */
    public Component debugStatusMessage() {
        return switch (mode) {
            case ENERGY_SOURCE -> Component.literal("Debug FE Source rate: " + DEBUG_FE_PER_TICK + " FE/t, total output: " + totalEnergyTransferred + " FE");
            case ENERGY_SINK -> Component.literal("Debug FE Sink rate: " + DEBUG_FE_PER_TICK + " FE/t, total consumed: " + totalEnergyTransferred + " FE");
            case WATER_SOURCE -> Component.literal("Debug Fluid Source fluid: ")
                    .append(outputFluid.getHoverName())
                    .append(Component.literal(", rate: " + DEBUG_WATER_PER_TICK + " mB/t, total output: " + totalFluidTransferred + " mB"));
            case WATER_SINK -> Component.literal("Debug Fluid Sink accepts all fluids, rate: " + DEBUG_WATER_PER_TICK + " mB/t, total consumed: " + totalFluidTransferred + " mB");
        };
    }

    /**
     * Returns false, leaving everything as it was, for an empty stack or any mode but
     * WATER_SOURCE.
     */
    public boolean setOutputFluid(FluidStack fluidStack) {
        if (fluidStack.isEmpty() || mode != Mode.WATER_SOURCE) {
            return false;
        }
        // Wraps the stack as a resource, so later extraction only matches this fluid.
        outputFluid = FluidResource.of(fluidStack);
        // Refills the current tick's budget without moving fluidBudgetTick, so a change mid-tick
        // can allow up to another 20 mB in that tick.
        fluidRemainingThisTick = DEBUG_WATER_PER_TICK;
        setChanged();
        if (level != null) {
            // The client's copy of outputFluid arrives through the update tag, which this block
            // update sends.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
        return true;
    }

    /**
     * Static adapter with the ticker signature; the work happens in the instance serverTick.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DebugCapabilityBlockEntity blockEntity) {
        blockEntity.serverTick();
    }

    private EnergyHandler createEnergyHandler(Mode mode) {
        if (mode == Mode.ENERGY_SOURCE) {
            return new EnergyHandler() {
                @Override
                public long getAmountAsLong() {
                    // Refreshes first so a query in a new tick reports the full 20 and not the
                    // leftover from the last tick.
                    refreshEnergyBudget();
                    return energyRemainingThisTick;
                }

                @Override
                public long getCapacityAsLong() {
                    // The per-tick rate is reported as the capacity, so a caller sees a 20 FE
                    // buffer that refills each tick.
                    return DEBUG_FE_PER_TICK;
                }

                @Override
                public int insert(int amount, TransactionContext transaction) {
                    return 0;
                }

                @Override
                public int extract(int amount, TransactionContext transaction) {
                    // Example: 8 FE already taken this tick, a request for 50 gets 12, and any
                    // further request in the same tick gets 0.
                    int extracted = takeEnergyBudget(amount, transaction);
                    if (extracted > 0) {
                        recordEnergyTransfer(extracted, transaction);
                    }
                    return extracted;
                }
            };
        }
        if (mode == Mode.ENERGY_SINK) {
            return new EnergyHandler() {
                @Override
                public long getAmountAsLong() {
                    return 0L;
                }

                @Override
                public long getCapacityAsLong() {
                    return DEBUG_FE_PER_TICK;
                }

                @Override
                public int insert(int amount, TransactionContext transaction) {
                    // Sinks use the same budget for what they accept, so the rate limit applies to
                    // incoming energy as well.
                    int inserted = takeEnergyBudget(amount, transaction);
                    if (inserted > 0) {
                        recordEnergyTransfer(inserted, transaction);
                    }
                    return inserted;
                }

                @Override
                public int extract(int amount, TransactionContext transaction) {
                    return 0;
                }
            };
        }
        // Inert handler for the fluid modes; it moves nothing and reports zero.
        return new EnergyHandler() {
            @Override
            public long getAmountAsLong() {
                return 0L;
            }

            @Override
            public long getCapacityAsLong() {
                return 0L;
            }

            @Override
            public int insert(int amount, TransactionContext transaction) {
                return 0;
            }

            @Override
            public int extract(int amount, TransactionContext transaction) {
                return 0;
            }
        };
    }

    private ResourceHandler<FluidResource> createFluidHandler(Mode mode) {
        if (mode == Mode.WATER_SOURCE) {
            return new ResourceHandler<>() {
                @Override
                public int size() {
                    return 1;
                }

                @Override
                public FluidResource getResource(int slot) {
                    // Slot 0 always shows the chosen fluid, even when the tick's budget is spent.
                    return slot == 0 ? outputFluid : FluidResource.EMPTY;
                }

                @Override
                public long getAmountAsLong(int slot) {
                    refreshFluidBudget();
                    return slot == 0 ? fluidRemainingThisTick : 0L;
                }

                @Override
                public long getCapacityAsLong(int slot, FluidResource resource) {
                    // Matching is checked against a one-millibucket stack of the output fluid, so
                    // only the amount differs from the stored resource.
                    return slot == 0 && resource.matches(outputFluid.toStack(1)) ? DEBUG_WATER_PER_TICK : 0L;
                }

                @Override
                public boolean isValid(int slot, FluidResource resource) {
                    return slot == 0 && resource.matches(outputFluid.toStack(1));
                }

                @Override
                public int insert(int slot, FluidResource resource, int amount, TransactionContext transaction) {
                    return 0;
                }

                @Override
                public int extract(int slot, FluidResource resource, int amount, TransactionContext transaction) {
                    // Any other slot or fluid is refused before the budget is touched, so a
                    // mismatch uses none of it.
                    if (slot != 0 || !resource.matches(outputFluid.toStack(1))) {
                        return 0;
                    }
                    int extracted = takeFluidBudget(amount, transaction);
                    if (extracted > 0) {
                        recordFluidTransfer(extracted, transaction);
                    }
                    return extracted;
                }
            };
        }
        if (mode == Mode.WATER_SINK) {
            return new ResourceHandler<>() {
                @Override
                public int size() {
                    return 1;
                }

                @Override
                public FluidResource getResource(int slot) {
                    return FluidResource.EMPTY;
                }

                @Override
                public long getAmountAsLong(int slot) {
                    return 0L;
                }

                @Override
                public long getCapacityAsLong(int slot, FluidResource resource) {
                    // Accepts any non-empty fluid, up to the per-tick rate.
                    return slot == 0 && !resource.isEmpty() ? DEBUG_WATER_PER_TICK : 0L;
                }

                @Override
                public boolean isValid(int slot, FluidResource resource) {
                    return slot == 0 && !resource.isEmpty();
                }

                @Override
                public int insert(int slot, FluidResource resource, int amount, TransactionContext transaction) {
                    // An empty resource or any slot but 0 inserts nothing and leaves the budget
                    // untouched.
                    if (slot != 0 || resource.isEmpty()) {
                        return 0;
                    }
                    int inserted = takeFluidBudget(amount, transaction);
                    if (inserted > 0) {
                        recordFluidTransfer(inserted, transaction);
                    }
                    return inserted;
                }

                @Override
                public int extract(int slot, FluidResource resource, int amount, TransactionContext transaction) {
                    return 0;
                }
            };
        }
        // Inert handler with no slots, built for the energy modes.
        return new ResourceHandler<>() {
            @Override
            public int size() {
                return 0;
            }

            @Override
            public FluidResource getResource(int slot) {
                return FluidResource.EMPTY;
            }

            @Override
            public long getAmountAsLong(int slot) {
                return 0L;
            }

            @Override
            public long getCapacityAsLong(int slot, FluidResource resource) {
                return 0L;
            }

            @Override
            public boolean isValid(int slot, FluidResource resource) {
                return false;
            }

            @Override
            public int insert(int slot, FluidResource resource, int amount, TransactionContext transaction) {
                return 0;
            }

            @Override
            public int extract(int slot, FluidResource resource, int amount, TransactionContext transaction) {
                return 0;
            }
        };
    }

    /**
     * The journal is updated before the counter changes so that an aborted transaction restores
     * the earlier total.
     */
    private void recordEnergyTransfer(long amount, TransactionContext transaction) {
        transferCounterJournal.updateSnapshots(transaction);
        totalEnergyTransferred += amount;
    }

    private void recordFluidTransfer(long amount, TransactionContext transaction) {
        transferCounterJournal.updateSnapshots(transaction);
        totalFluidTransferred += amount;
    }

    /**
     * Non-positive requests return 0 at once, with no refresh and no snapshot.
     */
    private int takeEnergyBudget(int requested, TransactionContext transaction) {
        if (requested <= 0) {
            return 0;
        }
        refreshEnergyBudget();
        // Caps the request at what is left this tick; for example, 20 left and a request of 50
        // moves 20 and leaves 0.
        int moved = Math.min(Math.max(0, requested), energyRemainingThisTick);
        if (moved > 0) {
            // The snapshot must come before the decrement, or rolling back would restore the
            // lowered budget.
            transferCounterJournal.updateSnapshots(transaction);
            energyRemainingThisTick -= moved;
        }
        return moved;
    }

    /**
     * Same rules as takeEnergyBudget, applied to the fluid budget.
     */
    private int takeFluidBudget(int requested, TransactionContext transaction) {
        if (requested <= 0) {
            return 0;
        }
        refreshFluidBudget();
        int moved = Math.min(Math.max(0, requested), fluidRemainingThisTick);
        if (moved > 0) {
            transferCounterJournal.updateSnapshots(transaction);
            fluidRemainingThisTick -= moved;
        }
        return moved;
    }

    // The per-tick budget is reset lazily the first time it is touched in a new game tick.
    private void refreshEnergyBudget() {
        // Without a level the time is 0, so budgets reset once and then stay on that tick until a
        // level is present.
        long gameTime = currentGameTime();
        if (energyBudgetTick != gameTime) {
            energyBudgetTick = gameTime;
            energyRemainingThisTick = DEBUG_FE_PER_TICK;
        }
    }

    /**
     * Same lazy reset as refreshEnergyBudget, for the fluid budget.
     */
    private void refreshFluidBudget() {
        long gameTime = currentGameTime();
        if (fluidBudgetTick != gameTime) {
            fluidBudgetTick = gameTime;
            fluidRemainingThisTick = DEBUG_WATER_PER_TICK;
        }
    }

    private void serverTick() {
        if (level == null) {
            return;
        }
        // Sinks do nothing here; they only take what neighbours insert through the handler.
        switch (mode) {
            case ENERGY_SOURCE -> pushEnergyToNeighbors();
            case WATER_SOURCE -> pushWaterToNeighbors();
            case ENERGY_SINK, WATER_SINK -> {
            }
        }
    }

    private void pushEnergyToNeighbors() {
        // Refreshes before the check so a budget left from an earlier tick doesn't block this one;
        // budget already taken this tick through the handler leaves less to push.
        refreshEnergyBudget();
        if (energyRemainingThisTick <= 0 || level == null) {
            return;
        }

        for (Direction direction : DIRECTIONS) {
            if (energyRemainingThisTick <= 0) {
                return;
            }
            // Queries the neighbour on the side facing this block, which is why the opposite
            // direction is passed.
            EnergyHandler target = level.getCapability(
                    Capabilities.Energy.BLOCK,
                    worldPosition.relative(direction),
                    direction.getOpposite()
            );
            if (target == null) {
                continue;
            }
            // The target is wrapped with the IEnergyStorage adapter and filled outside any
            // transaction, so the amount accepted is final and is counted straight away.
            IEnergyStorage storage = IEnergyStorage.of(target);
            // Offers everything left; for example, with 20 left, a neighbour taking 15 leaves 5
            // for the next direction in Direction.values() order.
            int accepted = storage.receiveEnergy(energyRemainingThisTick, false);
            if (accepted > 0) {
                consumeEnergyBudget(accepted);
            }
        }
    }

    private void pushWaterToNeighbors() {
        refreshFluidBudget();
        if (fluidRemainingThisTick <= 0 || level == null) {
            return;
        }

        // The stack sets only the fluid type; each fill copies it with the current remaining
        // amount, which falls as neighbours accept.
        FluidStack stack = outputFluid.toStack(fluidRemainingThisTick);
        for (Direction direction : DIRECTIONS) {
            if (fluidRemainingThisTick <= 0) {
                return;
            }
            ResourceHandler<FluidResource> target = level.getCapability(
                    Capabilities.Fluid.BLOCK,
                    worldPosition.relative(direction),
                    direction.getOpposite()
            );
            if (target == null) {
                continue;
            }
            IFluidHandler handler = IFluidHandler.of(target);
            // Fills through the IFluidHandler adapter with EXECUTE, so the transfer is committed
            // at once and counted outside the journal.
            int accepted = handler.fill(stack.copyWithAmount(fluidRemainingThisTick), IFluidHandler.FluidAction.EXECUTE);
            if (accepted > 0) {
                consumeFluidBudget(accepted);
            }
        }
    }

    /**
     * Used only by the push path, which runs outside transactions, so it changes state directly
     * and marks the entity changed itself, with no snapshot.
     */
    private void consumeEnergyBudget(int amount) {
        if (amount <= 0) {
            return;
        }
        refreshEnergyBudget();
        // Clamps to what is left, so a neighbour reporting more than it was offered can't drive
        // the budget negative.
        int consumed = Math.min(amount, energyRemainingThisTick);
        if (consumed > 0) {
            energyRemainingThisTick -= consumed;
            totalEnergyTransferred += consumed;
            setChanged();
        }
    }

    /**
     * Fluid version of consumeEnergyBudget, with the same clamp and the same direct bookkeeping.
     */
    private void consumeFluidBudget(int amount) {
        if (amount <= 0) {
            return;
        }
        refreshFluidBudget();
        int consumed = Math.min(amount, fluidRemainingThisTick);
        if (consumed > 0) {
            fluidRemainingThisTick -= consumed;
            totalFluidTransferred += consumed;
            setChanged();
        }
    }

    private long currentGameTime() {
        return level == null ? 0L : level.getGameTime();
    }

    private static Mode resolveMode(BlockState blockState) {
        // Any block that isn't a DebugCapabilityBlock falls back to ENERGY_SOURCE.
        return blockState.getBlock() instanceof DebugCapabilityBlock debugBlock
                ? debugBlock.mode()
                : Mode.ENERGY_SOURCE;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The fluid is written only for a water source with a non-empty fluid; on load, a missing
        // entry becomes water.
        if (mode == Mode.WATER_SOURCE && !outputFluid.isEmpty()) {
            output.store("outputFluid", FluidResource.OPTIONAL_CODEC, outputFluid);
        }
        // Totals are always written whatever the mode; the tick budgets aren't saved and restart
        // full after a load.
        output.putLong("totalEnergyTransferred", totalEnergyTransferred);
        output.putLong("totalFluidTransferred", totalFluidTransferred);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Reads the fluid for every mode, but only WATER_SOURCE uses it.
        outputFluid = input.read("outputFluid", FluidResource.OPTIONAL_CODEC).orElse(DEFAULT_FLUID);
        totalEnergyTransferred = input.getLongOr("totalEnergyTransferred", 0L);
        totalFluidTransferred = input.getLongOr("totalFluidTransferred", 0L);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the update tag built below.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved data, so clients receive the fluid and both totals.
        return saveWithoutMetadata(registries);
    }

    /**
     * Each mode is exactly one of energy or fluid, and the two getters use that split to decide
     * which capability exists.
     */
    public enum Mode {
        ENERGY_SOURCE,
        ENERGY_SINK,
        WATER_SOURCE,
        WATER_SINK;

        public boolean isEnergy() {
            return this == ENERGY_SOURCE || this == ENERGY_SINK;
        }

        public boolean isFluid() {
            return this == WATER_SOURCE || this == WATER_SINK;
        }
    }

    // Snapshots counters and budgets so aborted transactions roll them back.
    private final class TransferCounterJournal extends SnapshotJournal<long[]> {
        @Override
        protected long[] createSnapshot() {
            // The int budgets are widened to long so that all six values fit in one array; their
            // order must match revertToSnapshot.
            return new long[]{
                    totalEnergyTransferred,
                    totalFluidTransferred,
                    energyBudgetTick,
                    energyRemainingThisTick,
                    fluidBudgetTick,
                    fluidRemainingThisTick
            };
        }

        @Override
        protected void revertToSnapshot(long[] snapshot) {
            totalEnergyTransferred = snapshot[0];
            totalFluidTransferred = snapshot[1];
            energyBudgetTick = snapshot[2];
            // The casts are lossless because these slots only ever hold values that were int
            // fields.
            energyRemainingThisTick = (int) snapshot[3];
            fluidBudgetTick = snapshot[4];
            fluidRemainingThisTick = (int) snapshot[5];
        }

        @Override
        protected void onRootCommit(long[] originalState) {
            setChanged();
        }
    }
}
