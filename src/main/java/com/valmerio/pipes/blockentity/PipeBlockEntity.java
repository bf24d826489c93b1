/*
 * Runs the per-tick transport for one pipe block, moving items, fluid and energy between
 * neighbouring pipes, external handlers, the freight network and the open world, and keeps
 * client-side smoothing state for the renderer. serverTick drives everything: it counts down
 * timers, lets wooden and emerald pipes pull from adjacent inventories, advances item packets,
 * balances and pushes fluid on even ticks, and pushes energy, with the PipeDefinition flags
 * choosing which branches run. Items travel as MovingItem packets whose progress must reach 1
 * before tickMovingItems forwards, bounces or ejects them. The capability handlers wrap the tank,
 * energy buffer and packet list in snapshot journals so transactional inserts and extracts can
 * roll back, and markUpdated holds back the client packet while such an operation runs.
 * saveAdditional writes the full state, and the same tag is the client update payload that
 * loadAdditional reads back.
 */
package com.valmerio.pipes.blockentity;

import com.valmerio.pipes.block.PipeBlock;
import com.valmerio.pipes.compat.ExternalCapabilityUtils;
import com.valmerio.pipes.freight.FreightNetworkManager;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModBlockEntities;
import com.valmerio.pipes.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * One instance per pipe block; the PipeDefinition is taken from the block when the entity is
 * constructed and never reassigned, so the material and pipe kind stay fixed for the life of the
 * entity.
 */
public final class PipeBlockEntity extends BlockEntity {
    /**
     * Cached values() array; its order (DOWN, UP, NORTH, SOUTH, WEST, EAST) decides which face
     * wins every first-match search below, such as extraction, ejection fallback and fluid
     * balancing ties.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Hard cap on in-flight item packets; tryInsertItem and both item capability handlers refuse
     * once the list holds 16, which is how a full pipe pushes back on its sources.
     */
    private static final int MAX_ITEM_PACKETS = 16;
    private static final int MAX_FLUID_PACKETS = 4;
    /**
     * Each item extraction attempt simulates and then removes exactly this many items from one
     * slot.
     */
    private static final int ITEM_EXTRACT_AMOUNT = 1;
    private static final int VISUAL_FLUID_CAPACITY = 1_000;
    /**
     * Tank size for ordinary pipes; the constructor picks the larger FREIGHT_FLUID_CAPACITY
     * instead when the definition is a freight pipe.
     */
    private static final int FLUID_CAPACITY = 1_000;
    private static final int FREIGHT_FLUID_CAPACITY = 16_000;
    /**
     * Upper bound for dynamicFluidRetain, so a pipe holding a lot of fluid never keeps back more
     * than 250 mB when pushing or balancing.
     */
    private static final int FLUID_PIPE_RETAIN = 250;
    /**
     * Activity counters are reset to this value on a transfer and decremented once per serverTick,
     * so markers fade 20 ticks after the last transfer.
     */
    private static final int RECENT_ACTIVITY_TICKS = 20;
    /**
     * Obsidian pipes scan for dropped items on one tick in four; the tick is staggered by block
     * position in serverTick.
     */
    private static final int OBSIDIAN_SCAN_INTERVAL = 4;
    /**
     * Freight pipes resync their node with FreightNetworkManager at least this often even when the
     * topology has not been flagged dirty.
     */
    private static final int FREIGHT_SYNC_INTERVAL = 20;
    /**
     * Per-transfer energy limits for diamond energy pipes, indexed by regulatorIndex and cycled by
     * cycleRouteMode.
     */
    private static final int[] REGULATOR_PRESETS = {200, 500, 1000, 2000};
    /**
     * Cooldown in ticks between wooden extractions, indexed by woodenOutputIndex; index 0 is the
     * slowest at 24 ticks, index 3 the fastest at 6.
     */
    private static final int[] WOODEN_OUTPUT_INTERVALS = {24, 18, 12, 6};
    /**
     * Emerald pipes always use the fastest wooden interval, which is 6 ticks with the table above.
     */
    private static final int EMERALD_OUTPUT_INTERVAL = WOODEN_OUTPUT_INTERVALS[WOODEN_OUTPUT_INTERVALS.length - 1];
    /**
     * Amount offered in simulated receiveEnergy calls when probing whether an external storage
     * still wants energy; only a positive answer matters.
     */
    private static final int ENERGY_DEMAND_PROBE = 100;
    /**
     * Movement and hand-off values for fluid packets; fluidPackets is only filled by
     * loadAdditional here, so these have no effect in the code shown.
     */
    private static final float FLUID_PACKET_SPEED = 0.07F;
    private static final float FLUID_HANDOFF_PROGRESS = 0.24F;
    /**
     * Render-time window during which the last fluid keeps being drawn after the tank empties.
     */
    private static final float CLIENT_FLUID_LINGER_TICKS = 10.0F;
    /**
     * Render-time window during which the energy glow and direction arms stay visible after the
     * pipe goes idle.
     */
    private static final float CLIENT_ENERGY_LINGER_TICKS = 10.0F;

    private final PipeDefinition blockDefinition;
    /**
     * In-flight items in insertion order; tickMovingItems advances them in this order, and the
     * journal snapshot copies this list.
     */
    private final List<MovingItem> itemPackets = new ArrayList<>();
    private final List<MovingFluid> fluidPackets = new ArrayList<>();
    /**
     * Single-fluid tank shared by the server logic, the freight entry points and the fluid
     * capability handler.
     */
    private final PipeFluidTank fluidTank;
    private final PipeEnergyStorage energyStorage;
    /**
     * Each handler is created once here; the getCapability methods return the same instance or
     * null depending on the definition.
     */
    private final ResourceHandler<ItemResource> capabilityItemHandler = new PipeCapabilityItemHandler();
    private final EnergyHandler capabilityEnergyHandler = new PipeCapabilityEnergyHandler();
    private final ResourceHandler<FluidResource> capabilityFluidHandler = new PipeCapabilityFluidHandler();
    /**
     * Journals record state before a transactional capability call so SnapshotJournal can restore
     * it if the transaction aborts.
     */
    private final ItemCapabilityJournal itemCapabilityJournal = new ItemCapabilityJournal();
    private final EnergyCapabilityJournal energyCapabilityJournal = new EnergyCapabilityJournal();
    private final FluidCapabilityJournal fluidCapabilityJournal = new FluidCapabilityJournal();
    /**
     * Six faces times nine filter slots; the slots for a face start at direction.ordinal() * 9.
     * The empty callback still triggers markUpdated through TrackedItemStackHandler.
     */
    private final ItemStackHandler diamondFilters = new TrackedItemStackHandler(54, () -> {
    });
    /**
     * Nine item filter slots read by matchesEmeraldFilter; all empty means every item passes.
     */
    private final ItemStackHandler emeraldItemFilter = new TrackedItemStackHandler(9, () -> {
    });
    /**
     * Holds the container item that defines the emerald fluid filter; every slot change re-derives
     * emeraldFluidFilter.
     */
    private final ItemStackHandler emeraldFluidFilterItem = new TrackedItemStackHandler(1, this::syncEmeraldFluidFilterFromItem);
    private final PipeInsertItemHandler pipeItemHandler = new PipeInsertItemHandler();

    /**
     * Output face for iron pipes; items, fluid and energy from an iron pipe without energy support
     * only leave through this face.
     */
    private Direction configuredOutput = Direction.NORTH;
    /**
     * Index into REGULATOR_PRESETS; loadAdditional clamps it to 0..3.
     */
    private int regulatorIndex;
    /**
     * Counts down each tick; while positive, obsidian pipes use the wider pickup radius and
     * isPulseActive reports true.
     */
    private int pulseTicks;
    /**
     * Queued redstone-style impulses for emerald pipes, capped at 8; each is used up only by an
     * extraction it made succeed.
     */
    private int pendingImpulses;
    private int woodenOutputIndex;
    /**
     * Shared extraction cooldown for wooden and emerald pipes; extraction is tried only when it
     * has reached zero.
     */
    private int woodenCooldownTicks;
    private int activityTicker;
    private int recentItemActivity;
    private int recentFluidActivity;
    private int recentEnergyActivity;
    /**
     * Amount of the most recent energy transfer rather than a running sum; cleared when
     * recentEnergyActivity reaches zero.
     */
    private int recentEnergyThroughput;
    /**
     * Face the last energy input came from, or null; pushEnergy skips this face so energy does not
     * flow straight back.
     */
    private Direction recentEnergyInputDirection;
    private Direction recentEnergyDirection = Direction.NORTH;
    /**
     * Per-direction countdowns indexed by ordinal, set by both input and output records and used
     * for the rendered energy arms.
     */
    private final int[] recentEnergyDirectionActivity = new int[DIRECTIONS.length];
    /**
     * Identity of the filtered fluid with amount 1, or empty; an empty filter blocks all emerald
     * fluid extraction.
     */
    private FluidStack emeraldFluidFilter = FluidStack.EMPTY;
    private boolean emeraldStrict;
    /**
     * True means the filter also compares fluid components; false means any stack of the same
     * fluid type matches.
     */
    private boolean emeraldSingleFluid = true;
    /**
     * Rotation offset for orderedOutputs, shared by pushFluid and pushEnergy, so both advance the
     * same counter.
     */
    private int lastRoundRobinIndex;
    /**
     * Client-side rendering state; NaN marks a value that has not yet been initialised by the
     * first render call.
     */
    private FluidStack clientVisualFluid = FluidStack.EMPTY;
    private float clientVisualFluidAmount = Float.NaN;
    private float clientLastFluidRenderTime = Float.NaN;
    private float clientFluidEmptyStartTime = Float.NaN;
    private float clientFluidEmptyStartAmount;
    private float clientVisualEnergyLevel = Float.NaN;
    private float clientLastEnergyRenderTime = Float.NaN;
    private float clientVisualEnergyLength = Float.NaN;
    private float clientLastEnergyLengthRenderTime = Float.NaN;
    private float clientEnergyInactiveStartTime = Float.NaN;
    private Direction clientVisualEnergyDirection = Direction.NORTH;
    /**
     * Per-direction arm flags the renderer shows, copied from the server markers while active and
     * kept during the linger window.
     */
    private final boolean[] clientVisualEnergyDirections = new boolean[DIRECTIONS.length];
    /**
     * Starts dirty so the first serverTick of a freight pipe registers its node with the network.
     */
    private boolean freightTopologyDirty = true;
    private long lastFreightSyncTick = Long.MIN_VALUE;
    /**
     * Seven slots: slot 0 for a search with no incoming face, slots 1 to 6 for each incoming
     * direction; a tick of Long.MIN_VALUE makes the first lookup in every slot recompute.
     */
    private final long[] energyDemandCacheTicks = new long[DIRECTIONS.length + 1];
    private final boolean[] energyDemandCacheValues = new boolean[DIRECTIONS.length + 1];
    /**
     * Nesting depth of withSuppressedSync; markUpdated skips the client packet while it is above
     * zero.
     */
    private int suppressedSyncDepth;

    public PipeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PIPE.get(), pos, state);
        // Falls back to the wooden item definition when the state's block is not a PipeBlock, so
        // definition() is never null.
        this.blockDefinition = state.getBlock() instanceof PipeBlock pipeBlock ? pipeBlock.definition() : PipeDefinition.WOODEN_ITEM;
        int fluidCapacity = definition().isFreight() ? FREIGHT_FLUID_CAPACITY : FLUID_CAPACITY;
        this.fluidTank = new PipeFluidTank(fluidCapacity);
        // Receive and extract limits are both the material's energy rate, so one call moves at
        // most that much energy in either direction.
        this.energyStorage = new PipeEnergyStorage(
                definition().material().energyCapacity(),
                definition().material().energyRate(),
                definition().material().energyRate()
        );
        // Marks every demand cache slot as stale so hasReachableEnergyDemandCached searches on
        // first use.
        Arrays.fill(this.energyDemandCacheTicks, Long.MIN_VALUE);
    }

    public PipeDefinition definition() {
        return blockDefinition;
    }

    public List<MovingItem> getItemPackets() {
        return itemPackets;
    }

    public FluidTank getFluidTank() {
        return fluidTank;
    }

    /**
     * The side argument is ignored; a pipe kind that does not carry items exposes no item
     * capability at all by returning null.
     */
    public @Nullable ResourceHandler<ItemResource> getCapabilityItemHandler(@Nullable Direction context) {
        return definition().supportsItems() ? capabilityItemHandler : null;
    }

    public @Nullable EnergyHandler getCapabilityEnergyHandler(@Nullable Direction context) {
        return definition().supportsEnergy() ? capabilityEnergyHandler : null;
    }

    public @Nullable ResourceHandler<FluidResource> getCapabilityFluidHandler(@Nullable Direction context) {
        return definition().supportsFluid() ? capabilityFluidHandler : null;
    }

    public List<MovingFluid> getFluidPackets() {
        return fluidPackets;
    }

    public boolean isPulseActive() {
        return pulseTicks > 0;
    }

    public int getWoodenOutputIndex() {
        return woodenOutputIndex;
    }

    public int getWoodenOutputInterval() {
        return woodenOutputInterval();
    }

    /**
     * Clamps into 0..3 and does nothing when the value is unchanged, avoiding a needless client
     * update; resetting the cooldown makes the new rate take effect on the next tick.
     */
    public void setWoodenOutputIndex(int woodenOutputIndex) {
        int clamped = Mth.clamp(woodenOutputIndex, 0, WOODEN_OUTPUT_INTERVALS.length - 1);
        if (this.woodenOutputIndex == clamped) {
            return;
        }

        this.woodenOutputIndex = clamped;
        this.woodenCooldownTicks = 0;
        markUpdated();
    }

    public IEnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    public IItemHandler getItemHandler() {
        return pipeItemHandler;
    }

    /**
     * Entry point for the freight network; returns false when the pipe carries no items, the stack
     * is empty or the packet list is full.
     */
    public boolean acceptFreightItem(ItemStack stack, Direction fromDirection) {
        return tryInsertItem(stack, fromDirection);
    }

    /**
     * Fills the tank directly, so the return value can be less than the stack when the tank is
     * nearly full, and 0 for a different fluid.
     */
    public int acceptFreightFluid(FluidStack stack) {
        if (!definition().supportsFluid()) {
            return 0;
        }

        int accepted = fluidTank.fill(stack, IFluidHandler.FluidAction.EXECUTE);
        if (accepted > 0) {
            recentFluidActivity = RECENT_ACTIVITY_TICKS;
        }
        return accepted;
    }

    /**
     * Goes through PipeEnergyStorage.receiveEnergy, which answers 0 when no consumer is reachable
     * from this pipe, so the freight network cannot park energy in a dead-end pipe.
     */
    public int acceptFreightEnergy(int amount) {
        if (!definition().supportsEnergy()) {
            return 0;
        }

        int accepted = energyStorage.receiveEnergy(amount, false);
        if (accepted > 0) {
            recordEnergyTransfer(accepted);
        }
        return accepted;
    }

    public ItemStackHandler getDiamondFilters() {
        return diamondFilters;
    }

    public ItemStackHandler getEmeraldItemFilter() {
        return emeraldItemFilter;
    }

    public ItemStackHandler getEmeraldFluidFilterItem() {
        return emeraldFluidFilterItem;
    }

    public Direction getConfiguredOutput() {
        return configuredOutput;
    }

    public boolean isEmeraldStrict() {
        return emeraldStrict;
    }

    public void setEmeraldStrict(boolean emeraldStrict) {
        if (this.emeraldStrict == emeraldStrict) {
            return;
        }

        this.emeraldStrict = emeraldStrict;
        markUpdated();
    }

    public boolean isEmeraldSingleFluid() {
        return emeraldSingleFluid;
    }

    public void setEmeraldSingleFluid(boolean emeraldSingleFluid) {
        if (this.emeraldSingleFluid == emeraldSingleFluid) {
            return;
        }

        this.emeraldSingleFluid = emeraldSingleFluid;
        markUpdated();
    }

    public FluidStack getEmeraldFluidFilter() {
        return emeraldFluidFilter;
    }

    /**
     * An item qualifies only if its fluid capability can currently drain something, checked by a
     * simulated drain of Integer.MAX_VALUE; an empty container is rejected.
     */
    public boolean canUseAsEmeraldFluidFilter(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        var resourceHandler = stack.getCapability(Capabilities.Fluid.ITEM, ItemAccess.forStack(stack));
        var fluidHandler = resourceHandler == null ? null : IFluidHandler.of(resourceHandler);
        if (fluidHandler == null) {
            return false;
        }

        return !fluidHandler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE).isEmpty();
    }

    /**
     * Stores a single-count copy; writing the slot fires syncEmeraldFluidFilterFromItem through
     * TrackedItemStackHandler, so the fluid filter follows the item, and an unusable item clears
     * both.
     */
    public void applyEmeraldFluidFilterItem(ItemStack stack) {
        if (stack.isEmpty() || !canUseAsEmeraldFluidFilter(stack)) {
            emeraldFluidFilterItem.setStackInSlot(0, ItemStack.EMPTY);
            return;
        }

        ItemStack filterStack = stack.copyWithCount(1);
        emeraldFluidFilterItem.setStackInSlot(0, filterStack);
    }

    public int getRecentItemActivity() {
        return recentItemActivity;
    }

    public int getRecentFluidActivity() {
        return recentFluidActivity;
    }

    /**
     * While the tank holds fluid the pipe is drawn full, the returned amount being 1.0 regardless
     * of tank level. After it empties, the last fluid keeps showing until
     * CLIENT_FLUID_LINGER_TICKS of render time have passed: emptied at render time 100, it is
     * still drawn at 110 and cleared on the first call after that.
     */
    public FluidVisual fluidVisual(float renderTime) {
        FluidStack actualFluid = fluidTank.getFluid();
        if (!actualFluid.isEmpty()) {
            // Only the fluid identity is kept for drawing, so the stored copy has amount 1.
            clientVisualFluid = actualFluid.copyWithAmount(1);
            clientVisualFluidAmount = 1.0F;
            clientLastFluidRenderTime = renderTime;
            clientFluidEmptyStartTime = Float.NaN;
            clientFluidEmptyStartAmount = 0.0F;
            return new FluidVisual(clientVisualFluid, 1.0F);
        }

        if (clientVisualFluid.isEmpty()) {
            return FluidVisual.EMPTY;
        }

        // The first empty frame starts the linger timer; later empty frames measure against it.
        if (Float.isNaN(clientFluidEmptyStartTime)) {
            clientFluidEmptyStartTime = renderTime;
        }
        if (renderTime - clientFluidEmptyStartTime <= CLIENT_FLUID_LINGER_TICKS) {
            return new FluidVisual(clientVisualFluid, 1.0F);
        }

        clientVisualFluid = FluidStack.EMPTY;
        clientVisualFluidAmount = 0.0F;
        clientFluidEmptyStartTime = Float.NaN;
        clientFluidEmptyStartAmount = 0.0F;
        return FluidVisual.EMPTY;
    }

    public int getRecentEnergyActivity() {
        return recentEnergyActivity;
    }

    public int getRecentEnergyThroughput() {
        return recentEnergyThroughput;
    }

    public Direction getRecentEnergyDirection() {
        return recentEnergyDirection;
    }

    public Direction getRecentEnergyInputDirection() {
        return recentEnergyInputDirection;
    }

    public boolean isRecentEnergyDirectionActive(@Nullable Direction direction) {
        return direction != null && recentEnergyDirectionActivity[direction.ordinal()] > 0;
    }

    /**
     * Eases the displayed level toward rawEnergyVisualLevel. The frame delta is clamped to 0..2,
     * and rising uses rate 0.10 while falling uses 0.0125, so brightening is eight times faster
     * than fading. Example: shown level 0.8, target 0, delta 1 gives factor min(1, 1 * 20 *
     * 0.0125) = 0.25 and a new level of 0.6. Values below 0.003 snap to 0 so the glow actually
     * ends.
     */
    public float energyVisual(float renderTime) {
        float target = rawEnergyVisualLevel(renderTime);
        if (Float.isNaN(clientVisualEnergyLevel)) {
            clientVisualEnergyLevel = target;
            clientLastEnergyRenderTime = renderTime;
            return clientVisualEnergyLevel;
        }

        float delta = Math.max(0.0F, Math.min(2.0F, renderTime - clientLastEnergyRenderTime));
        clientLastEnergyRenderTime = renderTime;
        float rate = target > clientVisualEnergyLevel ? 0.10F : 0.0125F;
        clientVisualEnergyLevel = Mth.lerp(Math.min(1.0F, delta * 20.0F * rate), clientVisualEnergyLevel, target);
        if (clientVisualEnergyLevel < 0.003F) {
            clientVisualEnergyLevel = 0.0F;
        }
        return clientVisualEnergyLevel;
    }

    /**
     * Same easing as energyVisual but toward 0 or 1, so the rendered energy length extends quickly
     * when any level is present and retracts slowly once it is gone.
     */
    public float energyLengthVisual(float renderTime) {
        float target = rawEnergyVisualLevel(renderTime) > 0.0F ? 1.0F : 0.0F;
        if (Float.isNaN(clientVisualEnergyLength)) {
            clientVisualEnergyLength = target;
            clientLastEnergyLengthRenderTime = renderTime;
            return clientVisualEnergyLength;
        }

        float delta = Math.max(0.0F, Math.min(2.0F, renderTime - clientLastEnergyLengthRenderTime));
        clientLastEnergyLengthRenderTime = renderTime;
        float rate = target > clientVisualEnergyLength ? 0.10F : 0.0125F;
        clientVisualEnergyLength = Mth.lerp(Math.min(1.0F, delta * 20.0F * rate), clientVisualEnergyLength, target);
        if (clientVisualEnergyLength < 0.003F) {
            clientVisualEnergyLength = 0.0F;
        }
        return clientVisualEnergyLength;
    }

    /**
     * Both direction queries refresh the shared arm state first, so the result reflects this
     * render time.
     */
    public Direction energyDirectionVisual(float renderTime) {
        updateClientEnergyVisualState(renderTime);
        return clientVisualEnergyDirection;
    }

    public boolean isRecentEnergyDirectionActiveVisual(@Nullable Direction direction, float renderTime) {
        updateClientEnergyVisualState(renderTime);
        return direction != null && clientVisualEnergyDirections[direction.ordinal()];
    }

    /**
     * Returns the live level when positive. When it is zero, the first idle frame starts
     * clientEnergyInactiveStartTime, and for CLIENT_ENERGY_LINGER_TICKS the previous shown level
     * is returned with a floor of 0.0001, which keeps energyLengthVisual's target at 1 during the
     * linger. After the window it returns 0.
     */
    private float rawEnergyVisualLevel(float renderTime) {
        float target = rawEnergyLevel();
        if (target > 0.0F) {
            clientEnergyInactiveStartTime = Float.NaN;
            return target;
        }

        if (Float.isNaN(clientEnergyInactiveStartTime)) {
            clientEnergyInactiveStartTime = renderTime;
            return Math.max(clientVisualEnergyLevelOrZero(), 0.0001F);
        }

        return renderTime - clientEnergyInactiveStartTime <= CLIENT_ENERGY_LINGER_TICKS
                ? Math.max(clientVisualEnergyLevelOrZero(), 0.0001F)
                : 0.0F;
    }

    private float clientVisualEnergyLevelOrZero() {
        return Float.isNaN(clientVisualEnergyLevel) ? 0.0F : clientVisualEnergyLevel;
    }

    /**
     * Counts the pipe as active if the overall counter, any direction marker or the raw level is
     * positive. The linger check below relies on clientEnergyInactiveStartTime, which only
     * rawEnergyVisualLevel sets, so arms are cleared at once unless energyVisual or
     * energyLengthVisual has run since the pipe went idle.
     */
    private void updateClientEnergyVisualState(float renderTime) {
        boolean anyActive = recentEnergyActivity > 0;
        if (!anyActive) {
            for (Direction direction : DIRECTIONS) {
                if (recentEnergyDirectionActivity[direction.ordinal()] > 0) {
                    anyActive = true;
                    break;
                }
            }
        }
        if (!anyActive && rawEnergyLevel() > 0.0F) {
            anyActive = true;
        }

        if (anyActive) {
            clientVisualEnergyDirection = recentEnergyDirection;
            for (Direction direction : DIRECTIONS) {
                clientVisualEnergyDirections[direction.ordinal()] = recentEnergyDirectionActivity[direction.ordinal()] > 0;
            }
            // Guarantees at least one arm is lit while active, falling back to the last output
            // direction when no per-direction marker is set.
            if (!hasAnyClientVisualEnergyDirection()) {
                clientVisualEnergyDirections[recentEnergyDirection.ordinal()] = true;
            }
            clientEnergyInactiveStartTime = Float.NaN;
            return;
        }

        if (!Float.isNaN(clientEnergyInactiveStartTime)
                && renderTime - clientEnergyInactiveStartTime <= CLIENT_ENERGY_LINGER_TICKS
                && hasAnyClientVisualEnergyDirection()) {
            return;
        }

        clientVisualEnergyDirection = Direction.NORTH;
        Arrays.fill(clientVisualEnergyDirections, false);
    }

    private boolean hasAnyClientVisualEnergyDirection() {
        for (boolean active : clientVisualEnergyDirections) {
            if (active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the larger of throughput and stored energy, each divided by a fixed 1000 and clamped
     * to 0..1. Example: throughput 250 and stored 1500 give max(0.25, 1.0) = 1.0.
     */
    private float rawEnergyLevel() {
        float throughputLevel = Mth.clamp(recentEnergyThroughput / 1_000.0F, 0.0F, 1.0F);
        float storedLevel = energyStorage.getMaxEnergyStored() <= 0
                ? 0.0F
                : Mth.clamp(energyStorage.getEnergyStored() / 1_000.0F, 0.0F, 1.0F);
        return Math.max(throughputLevel, storedLevel);
    }

    /**
     * Called when the surrounding network changes: flags the freight node for resync, invalidates
     * every demand cache slot and wipes all energy state, including buffered energy. syncClient is
     * computed before the wipe, so a client packet is sent only when there was visible energy
     * state to clear or the iron output moved.
     */
    public void onTopologyChanged() {
        freightTopologyDirty = true;
        Arrays.fill(energyDemandCacheTicks, Long.MIN_VALUE);

        boolean syncClient = energyStorage.getEnergyStored() > 0
                || recentEnergyActivity > 0
                || recentEnergyThroughput > 0
                || recentEnergyInputDirection != null
                || recentEnergyDirection != Direction.NORTH
                || hasActiveEnergyDirectionMarkers();
        // Iron pipes without energy support re-resolve their output so a disconnected face is
        // replaced by the first still-connected one.
        if (definition().isIron() && !definition().supportsEnergy() && level != null) {
            Direction resolved = resolveConnectedOutput(configuredOutput);
            if (resolved != null) {
                syncClient |= resolved != configuredOutput;
                configuredOutput = resolved;
            }
        }

        recentEnergyActivity = 0;
        recentEnergyThroughput = 0;
        recentEnergyInputDirection = null;
        recentEnergyDirection = Direction.NORTH;
        Arrays.fill(recentEnergyDirectionActivity, 0);
        energyStorage.clearEnergy();
        setChanged();
        if (syncClient) {
            markUpdated();
        }
    }

    /**
     * Breadth-first walk over adjacent pipes that support energy, calling onTopologyChanged on
     * each. It follows block adjacency alone, not isExternalFace, and the visited set keyed by
     * BlockPos.asLong stops each pipe from being processed twice.
     */
    public static void propagateEnergyTopologyChange(ServerLevel level, BlockPos origin) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(origin);

        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            if (!visited.add(pos.asLong())) {
                continue;
            }
            if (!(level.getBlockEntity(pos) instanceof PipeBlockEntity pipe) || !pipe.definition().supportsEnergy()) {
                continue;
            }

            pipe.onTopologyChanged();
            for (Direction direction : DIRECTIONS) {
                BlockPos neighborPos = pos.relative(direction);
                if (level.getBlockEntity(neighborPos) instanceof PipeBlockEntity neighborPipe && neighborPipe.definition().supportsEnergy()) {
                    queue.add(neighborPos);
                }
            }
        }
    }

    /**
     * Only obsidian and emerald pipes react. The pulse is extended to at least 6 ticks, and
     * emerald pipes also queue an impulse, saturating at 8, which lets them extract while their
     * cooldown is still running.
     */
    public boolean acceptImpulse(Direction fromSide) {
        PipeDefinition definition = definition();
        if (!definition.isObsidian() && !definition.isEmerald()) {
            return false;
        }

        pulseTicks = Math.max(pulseTicks, 6);
        if (definition.isEmerald()) {
            pendingImpulses = Math.min(pendingImpulses + 1, 8);
        }
        markUpdated();
        return true;
    }

    /**
     * Wooden pipes cycle their speed index 0, 1, 2, 3 and back to 0, restart the cooldown and
     * return a chat message; every other pipe cycles its route mode and gets null back.
     */
    public Component cycleWrenchMode(@Nullable Direction preferredDirection) {
        PipeDefinition definition = definition();
        if (definition.isWooden()) {
            woodenOutputIndex = (woodenOutputIndex + 1) % WOODEN_OUTPUT_INTERVALS.length;
            woodenCooldownTicks = 0;
            markUpdated();
            return woodenOutputMessage();
        }

        cycleRouteMode(preferredDirection);
        return null;
    }

    /**
     * Iron pipes without energy support advance the output to the next connected face after the
     * start, starting from the clicked face when it is connected. Example: connected faces NORTH
     * and EAST, output NORTH, no click: SOUTH and WEST are skipped and EAST is chosen. Emerald
     * item pipes toggle strict matching, emerald fluid pipes toggle single-fluid matching, and
     * diamond energy pipes cycle the regulator.
     */
    public void cycleRouteMode(@Nullable Direction preferredDirection) {
        PipeDefinition definition = definition();
        if (definition.isIron() && !definition.supportsEnergy()) {
            Direction start = configuredOutput;
            if (preferredDirection != null && isExternalFace(preferredDirection)) {
                start = preferredDirection;
            }
            configuredOutput = nextConnectedDirection(start);
        } else if (definition.isEmerald() && definition.supportsItems()) {
            emeraldStrict = !emeraldStrict;
        } else if (definition.isEmerald() && definition.supportsFluid()) {
            emeraldSingleFluid = !emeraldSingleFluid;
        } else if (definition.isDiamond() && definition.supportsEnergy()) {
            regulatorIndex = (regulatorIndex + 1) % REGULATOR_PRESETS.length;
        }

        // Sends an update even when no branch above applied, so the client always re-reads the
        // state after a wrench use.
        markUpdated();
    }

    /**
     * Checks up to six candidates in ordinal order after start, wrapping around, with start itself
     * last; returns start when no face is connected.
     */
    private Direction nextConnectedDirection(Direction start) {
        Direction[] values = Direction.values();
        int begin = start.ordinal();
        for (int i = 1; i <= values.length; i++) {
            Direction candidate = values[(begin + i) % values.length];
            if (isExternalFace(candidate)) {
                return candidate;
            }
        }
        return start;
    }

    /**
     * Keeps the preferred face while it is connected; otherwise takes the first connected face in
     * ordinal order; with nothing connected or no level, returns the preferred face unchanged.
     */
    private Direction resolveConnectedOutput(Direction preferred) {
        if (level == null) {
            return preferred;
        }

        if (preferred != null && isExternalFace(preferred)) {
            return preferred;
        }

        for (Direction direction : DIRECTIONS) {
            if (isExternalFace(direction)) {
                return direction;
            }
        }

        return preferred;
    }

    /**
     * Called once per server tick per pipe. Timers are decremented before extraction runs, so a
     * cooldown set to N on one tick allows the next attempt N ticks later.
     */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, PipeBlockEntity pipe) {
        // A pipe that moved energy recently but can no longer reach any consumer resets its whole
        // connected energy network, discarding buffered energy in each pipe.
        if (pipe.definition().supportsEnergy() && pipe.recentEnergyActivity > 0 && !pipe.hasReachableEnergyDemandCached(null)) {
            propagateEnergyTopologyChange(level, pos);
        }

        // Freight nodes resync when flagged dirty or once FREIGHT_SYNC_INTERVAL ticks have passed
        // since the last sync.
        if (pipe.definition().isFreight()
                && (pipe.freightTopologyDirty || level.getGameTime() - pipe.lastFreightSyncTick >= FREIGHT_SYNC_INTERVAL)) {
            pipe.syncFreightNode(level);
        }

        if (pipe.pulseTicks > 0) {
            pipe.pulseTicks--;
        }
        if (pipe.woodenCooldownTicks > 0) {
            pipe.woodenCooldownTicks--;
        }
        if (pipe.recentItemActivity > 0) {
            pipe.recentItemActivity--;
        }
        if (pipe.recentFluidActivity > 0) {
            pipe.recentFluidActivity--;
        }
        if (pipe.recentEnergyActivity > 0) {
            pipe.recentEnergyActivity--;
            // Throughput is cleared together with the activity counter so rawEnergyLevel drops to
            // the stored level once the pipe has been idle for 20 ticks.
            if (pipe.recentEnergyActivity == 0) {
                pipe.recentEnergyThroughput = 0;
            }
        }
        for (Direction direction : DIRECTIONS) {
            if (pipe.recentEnergyDirectionActivity[direction.ordinal()] > 0) {
                pipe.recentEnergyDirectionActivity[direction.ordinal()]--;
            }
        }

        PipeDefinition definition = pipe.definition();
        boolean consumedImpulse = false;
        boolean extractorAttempted = false;
        boolean extractorSucceeded = false;

        // With the cooldown elapsed, wooden and emerald pipes attempt extraction and record it; an
        // emerald pipe still on cooldown can extract only by spending a queued impulse, which does
        // not restart the cooldown.
        if (definition.supportsItems()) {
            if (definition.isWooden() && pipe.woodenCooldownTicks <= 0) {
                extractorAttempted = true;
                extractorSucceeded = pipe.tryExtractItem();
            } else if (definition.isEmerald() && pipe.woodenCooldownTicks <= 0) {
                extractorAttempted = true;
                extractorSucceeded = pipe.tryExtractItem();
            } else if (definition.isEmerald() && pipe.pendingImpulses > 0) {
                consumedImpulse = pipe.tryExtractItem();
            }

            // floorMod staggers the scan by position: a pipe whose packed position is 1 modulo 4
            // scans at game times 3, 7, 11 and so on, spreading entity searches across ticks.
            if (definition.isObsidian() && Math.floorMod(level.getGameTime() + pos.asLong(), OBSIDIAN_SCAN_INTERVAL) == 0L) {
                pipe.absorbNearbyItems(level);
            }

            pipe.tickMovingItems();
        }

        // Fluid moves only on even game ticks. Balancing runs before pushing, so pipe-to-pipe
        // levelling happens first and pushFluid then works on the remaining amount.
        if (definition.supportsFluid() && (level.getGameTime() & 1L) == 0L) {
            if (definition.isWooden() && pipe.woodenCooldownTicks <= 0) {
                extractorAttempted = true;
                extractorSucceeded = pipe.tryExtractFluid();
            } else if (definition.isEmerald() && pipe.woodenCooldownTicks <= 0) {
                extractorAttempted = true;
                extractorSucceeded = pipe.tryExtractFluid();
            } else if (definition.isEmerald() && pipe.pendingImpulses > 0) {
                consumedImpulse = pipe.tryExtractFluid();
            }

            pipe.balanceFluidLine();
            pipe.pushFluid();
        }

        if (definition.supportsEnergy()) {
            if (definition.isWooden() && pipe.woodenCooldownTicks <= 0) {
                extractorAttempted = true;
                extractorSucceeded = pipe.tryExtractEnergy();
            }
            pipe.pushEnergy();
        }

        // The cooldown restarts after any attempt, successful or not, so an empty source is polled
        // only once per interval; only a successful extraction starts the visual pulse.
        if ((definition.isWooden() || definition.isEmerald()) && extractorAttempted) {
            pipe.woodenCooldownTicks = definition.isWooden() ? pipe.woodenOutputInterval() : EMERALD_OUTPUT_INTERVAL;
            if (extractorSucceeded) {
                pipe.triggerExtractionPulse(level);
            }
        }

        // An impulse is used up only when the impulse-driven extraction actually moved something.
        if (consumedImpulse && pipe.pendingImpulses > 0) {
            pipe.pendingImpulses--;
        }
    }

    /**
     * Scans connected faces in ordinal order, every handler on that face and every slot,
     * simulating the removal of one item. Each candidate must pass the emerald filter and be
     * accepted by this pipe before the real extraction happens, so nothing is removed from the
     * source if the pipe is full. At most one item moves per call.
     */
    private boolean tryExtractItem() {
        for (Direction direction : DIRECTIONS) {
            if (!isExternalFace(direction)) {
                continue;
            }

            for (IItemHandler handler : externalItemHandlers(direction)) {
                for (int slot = 0; slot < handler.getSlots(); slot++) {
                    ItemStack preview = handler.extractItem(slot, ITEM_EXTRACT_AMOUNT, true);
                    if (preview.isEmpty() || !matchesEmeraldFilter(preview)) {
                        continue;
                    }

                    if (tryInsertItem(preview.copy(), direction)) {
                        handler.extractItem(slot, ITEM_EXTRACT_AMOUNT, false);
                        bumpItemActivity();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Pipes other than emerald item pipes accept everything, and an emerald pipe with all filter
     * slots empty accepts everything. Strict mode needs item and components to match a filter;
     * otherwise the item type alone is enough.
     */
    private boolean matchesEmeraldFilter(ItemStack stack) {
        if (!definition().isEmerald() || !definition().supportsItems()) {
            return true;
        }

        boolean anyFilter = false;
        for (int slot = 0; slot < emeraldItemFilter.getSlots(); slot++) {
            ItemStack filter = emeraldItemFilter.getStackInSlot(slot);
            if (filter.isEmpty()) {
                continue;
            }

            anyFilter = true;
            if (ItemStack.isSameItemSameComponents(filter, stack)) {
                return true;
            }
            if (!emeraldStrict && ItemStack.isSameItem(filter, stack)) {
                return true;
            }
        }

        return !anyFilter;
    }

    /**
     * Searches the block's bounding box grown by 1.4 blocks, or 2.8 while a pulse is active. Each
     * dropped stack becomes one packet with no entry face, and the entity is discarded only after
     * the insert succeeded.
     */
    private void absorbNearbyItems(ServerLevel level) {
        double radius = pulseTicks > 0 ? 2.8D : 1.4D;
        for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class, new AABB(worldPosition).inflate(radius))) {
            ItemStack stack = entity.getItem();
            if (stack.isEmpty() || !tryInsertItem(stack.copy(), null)) {
                continue;
            }

            entity.discard();
            bumpItemActivity();
        }
    }

    /**
     * Shorthand for a fresh insert starting at progress 0 that is allowed to hand off to the
     * freight network.
     */
    private boolean tryInsertItem(ItemStack stack, @Nullable Direction fromDirection) {
        return tryInsertItem(stack, fromDirection, 0.0F, true);
    }

    /**
     * The whole stack becomes one packet; the count is not split here. Void pipes accept and
     * destroy the stack before any freight or routing step, returning true with nothing stored.
     */
    private boolean tryInsertItem(ItemStack stack, @Nullable Direction fromDirection, float initialProgress, boolean dispatchFreight) {
        if (!definition().supportsItems() || stack.isEmpty() || itemPackets.size() >= MAX_ITEM_PACKETS) {
            return false;
        }

        if (definition().isVoid()) {
            bumpItemActivity();
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.playSound(null, worldPosition, ModSounds.VOID_PIPE_CONSUME.get(), SoundSource.BLOCKS, 0.55F, 1.0F);
            }
            return true;
        }

        // Freight pipes hand the item to the freight network first and only carry it locally if
        // the network refuses; a transactional insert hands it on only at the root commit.
        if (dispatchFreight && definition().isFreight() && level instanceof ServerLevel serverLevel
                && FreightNetworkManager.dispatchItem(serverLevel, worldPosition, fromDirection, stack.copy())) {
            bumpItemActivity();
            return true;
        }

        // The route is chosen immediately but may be null; tickMovingItems resolves it again when
        // the packet arrives at the end of the pipe.
        Direction route = resolveImmediateItemRoute(fromDirection, stack);
        itemPackets.add(new MovingItem(
                stack.copy(),
                fromDirection,
                route,
                Mth.clamp(initialProgress, 0.0F, 0.99F),
                definition().material().itemSpeed()
        ));
        bumpItemActivity();
        return true;
    }

    /**
     * Each tick adds the packet's speed to its progress; a packet is acted on only once progress
     * reaches 1. Failed attempts set progress to 0.80, so retries happen after (1 - 0.80) / speed
     * ticks, for example 4 ticks at speed 0.05.
     */
    private void tickMovingItems() {
        Iterator<MovingItem> iterator = itemPackets.iterator();
        while (iterator.hasNext()) {
            MovingItem packet = iterator.next();
            packet.progress += packet.speed;
            if (packet.progress < 1.0F) {
                continue;
            }

            // A packet inserted with no available route is given one now that it has arrived.
            if (packet.toDirection == null) {
                packet.toDirection = resolveImmediateItemRoute(packet.fromDirection, packet.stack);
            }

            // With no forward route, a route back through the entry face is tried; if found, the
            // packet waits at 0.80 and is forwarded along it on its next arrival. Only when that
            // also fails is the item dropped into the world through an open face.
            if (packet.toDirection == null) {
                packet.toDirection = resolveImmediateItemRoute(packet.fromDirection, packet.stack, true);
                if (packet.toDirection != null) {
                    packet.progress = 0.80F;
                    continue;
                }

                Direction ejectionDirection = resolveItemEjectionDirection(packet.fromDirection);
                if (ejectionDirection != null && ejectItem(packet, ejectionDirection)) {
                    iterator.remove();
                    continue;
                }
                packet.progress = 0.80F;
                continue;
            }

            // forwardItem can deliver part of the stack and shrink the packet, returning false, so
            // the rest follows the reroute and bounce steps below.
            if (forwardItem(packet, packet.toDirection)) {
                iterator.remove();
                continue;
            }

            // The stored route may have filled up or disconnected since it was chosen, so a fresh
            // choice excluding the entry face is tried.
            Direction reroute = resolveImmediateItemRoute(packet.fromDirection, packet.stack);
            if (reroute != null) {
                packet.toDirection = reroute;
                if (forwardItem(packet, reroute)) {
                    iterator.remove();
                    continue;
                }
            }

            Direction bounce = resolveImmediateItemRoute(packet.fromDirection, packet.stack, true);
            if (bounce != null) {
                packet.toDirection = bounce;
                if (forwardItem(packet, bounce)) {
                    iterator.remove();
                    continue;
                }
            }

            // Dropping into the world along the current route is allowed only when no other route
            // exists and the bounce route is none or this same face.
            if (packet.toDirection != null && isTerminalItemEjection(packet.fromDirection, packet.toDirection) && ejectItem(packet, packet.toDirection)) {
                iterator.remove();
                continue;
            }

            packet.progress = 0.80F;
        }
    }

    /**
     * Tries, in order: a neighbouring freight pipe via FreightNetworkManager, a neighbouring
     * pipe's own insert, then each external item handler on that face. A pipe-to-pipe hand-off
     * carries leftover progress, so a packet at 1.15 starts the next pipe at 0.15.
     */
    private boolean forwardItem(MovingItem packet, Direction direction) {
        BlockPos targetPos = worldPosition.relative(direction);
        if (level == null) {
            return false;
        }

        float overflowProgress = Math.max(0.0F, packet.progress - 1.0F);
        if (level.getBlockEntity(targetPos) instanceof PipeBlockEntity pipe
                && pipe.definition().isFreight()
                && level instanceof ServerLevel serverLevel
                && FreightNetworkManager.dispatchItem(serverLevel, targetPos, direction.getOpposite(), packet.stack.copy())) {
            countRoutedItem();
            return true;
        }

        if (level.getBlockEntity(targetPos) instanceof PipeBlockEntity pipe
                && pipe.tryInsertItem(packet.stack, direction.getOpposite(), overflowProgress, true)) {
            countRoutedItem();
            return true;
        }

        // The first handler that takes anything ends the search, whether the stack fitted fully or
        // partly.
        for (IItemHandler handler : externalItemHandlers(direction)) {
            ItemStack remainder = ItemHandlerHelper.insertItem(handler, packet.stack, false);
            if (remainder.getCount() != packet.stack.getCount()) {
                countRoutedItem();
                // Only the part that did not fit stays in the pipe.
                if (!remainder.isEmpty()) {
                    packet.stack.setCount(remainder.getCount());
                }
                return remainder.isEmpty();
            }
        }

        return false;
    }

    /**
     * Iron pipes prefer their configured output; other pipes prefer the face straight across from
     * the entry face. Otherwise the first open face in ordinal order other than the entry face is
     * used, or null when the item cannot leave.
     */
    private @Nullable Direction resolveItemEjectionDirection(@Nullable Direction fromDirection) {
        Direction preferred = definition().isIron() ? configuredOutput : (fromDirection == null ? null : fromDirection.getOpposite());
        if (preferred != null && canEjectFrom(preferred)) {
            return preferred;
        }

        for (Direction direction : DIRECTIONS) {
            if (direction == fromDirection || !canEjectFrom(direction)) {
                continue;
            }
            return direction;
        }

        return null;
    }

    /**
     * Items are only dropped into open space: not onto another pipe, not onto a block exposing an
     * item handler, and only into air, a block without collision, or a fluid.
     */
    private boolean canEjectFrom(Direction direction) {
        if (level == null) {
            return false;
        }

        BlockPos targetPos = worldPosition.relative(direction);
        if (level.getBlockEntity(targetPos) instanceof PipeBlockEntity) {
            return false;
        }
        if (ExternalCapabilityUtils.hasAnyItemHandler(level, targetPos, direction.getOpposite())) {
            return false;
        }

        BlockState targetState = level.getBlockState(targetPos);
        FluidState fluidState = level.getFluidState(targetPos);
        return targetState.isAir() || targetState.getCollisionShape(level, targetPos).isEmpty() || !fluidState.isEmpty();
    }

    /**
     * Spawns the item 0.55 blocks from the centre, just past the face, moving outward at 0.12 with
     * the default pickup delay. Returns false off the server so the packet stays in the pipe.
     */
    private boolean ejectItem(MovingItem packet, Direction direction) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }

        double x = worldPosition.getX() + 0.5D + direction.getStepX() * 0.55D;
        double y = worldPosition.getY() + 0.5D + direction.getStepY() * 0.55D;
        double z = worldPosition.getZ() + 0.5D + direction.getStepZ() * 0.55D;
        ItemEntity entity = new ItemEntity(serverLevel, x, y, z, packet.stack.copy());
        entity.setDeltaMovement(direction.getStepX() * 0.12D, direction.getStepY() * 0.12D, direction.getStepZ() * 0.12D);
        entity.setDefaultPickUpDelay();
        serverLevel.addFreshEntity(entity);
        countRoutedItem();
        return true;
    }

    private @Nullable Direction resolveImmediateItemRoute(@Nullable Direction fromDirection, ItemStack stack) {
        return resolveImmediateItemRoute(fromDirection, stack, false);
    }

    /**
     * Candidate faces must be connected, accept the stack, and for iron pipes be the configured
     * output; the entry face is excluded unless backtracking is allowed. Diamond pipes prefer
     * faces whose filter matches and fall back to faces with empty filters, never using faces
     * whose filter holds other items.
     */
    private @Nullable Direction resolveImmediateItemRoute(@Nullable Direction fromDirection, ItemStack stack, boolean allowBacktrack) {
        Direction selected = null;
        Direction wildcardSelected = null;
        int selectedCount = 0;
        int wildcardCount = 0;
        for (Direction direction : DIRECTIONS) {
            if (!allowBacktrack && fromDirection != null && direction == fromDirection) {
                continue;
            }

            if (!isExternalFace(direction)) {
                continue;
            }

            if (definition().isIron() && direction != configuredOutput) {
                continue;
            }

            if (!canAcceptItemRoute(direction, stack)) {
                continue;
            }

            if (definition().isDiamond()) {
                if (matchesDiamondFilter(direction, stack)) {
                    selectedCount++;
                    // Reservoir sampling: the k-th candidate replaces the choice with probability
                    // 1/k, so with three candidates each ends up chosen with probability 1/3
                    // without building a list.
                    if (chooseRandomDirection(selectedCount)) {
                        selected = direction;
                    }
                } else if (diamondFaceEmpty(direction)) {
                    wildcardCount++;
                    if (chooseRandomDirection(wildcardCount)) {
                        wildcardSelected = direction;
                    }
                }
            } else {
                selectedCount++;
                if (chooseRandomDirection(selectedCount)) {
                    selected = direction;
                }
            }
        }
        return selected != null ? selected : wildcardSelected;
    }

    /**
     * Without a level there is no random source, so the first candidate is kept and later ones
     * never replace it.
     */
    private boolean chooseRandomDirection(int count) {
        return level == null ? count == 1 : level.getRandom().nextInt(count) == 0;
    }

    /**
     * Passing an empty stack makes canAcceptItemRoute ignore capacity, so this asks whether any
     * route exists at all, not whether one has room.
     */
    private boolean isTerminalItemEjection(@Nullable Direction fromDirection, @Nullable Direction direction) {
        if (direction == null || !canEjectFrom(direction)) {
            return false;
        }

        Direction normalRoute = resolveImmediateItemRoute(fromDirection, ItemStack.EMPTY);
        if (normalRoute != null) {
            return false;
        }

        Direction bounce = resolveImmediateItemRoute(fromDirection, ItemStack.EMPTY, true);
        return bounce == null || bounce == direction;
    }

    /**
     * A neighbouring pipe counts when it carries items and its insert handler takes at least one
     * item in simulation; an external face counts when any handler takes at least one. An empty
     * stack only checks that such a target exists.
     */
    private boolean canAcceptItemRoute(Direction direction, ItemStack stack) {
        if (level == null) {
            return false;
        }

        BlockPos neighborPos = worldPosition.relative(direction);
        if (level.getBlockEntity(neighborPos) instanceof PipeBlockEntity pipe) {
            if (!pipe.definition().supportsItems()) {
                return false;
            }
            if (stack.isEmpty()) {
                return true;
            }
            return pipe.getItemHandler().insertItem(0, stack.copy(), true).getCount() < stack.getCount();
        }

        for (IItemHandler handler : externalItemHandlers(direction)) {
            if (stack.isEmpty()) {
                return true;
            }
            if (ItemHandlerHelper.insertItem(handler, stack.copy(), true).getCount() < stack.getCount()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Faces own nine consecutive slots, for example NORTH with ordinal 2 uses slots 18 to 26, and
     * a filter matches only with equal item and components.
     */
    private boolean matchesDiamondFilter(Direction direction, ItemStack stack) {
        int offset = direction.ordinal() * 9;
        for (int i = 0; i < 9; i++) {
            ItemStack filter = diamondFilters.getStackInSlot(offset + i);
            if (!filter.isEmpty() && ItemStack.isSameItemSameComponents(filter, stack)) {
                return true;
            }
        }
        return false;
    }

    private boolean diamondFaceEmpty(Direction direction) {
        int offset = direction.ordinal() * 9;
        for (int i = 0; i < 9; i++) {
            if (!diamondFilters.getStackInSlot(offset + i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An emerald fluid pipe with no filter fluid never extracts. The amount is limited by a
     * simulated drain at the material's rate and a simulated fill of the tank, then drained for
     * real and filled; the first face and handler that yields fluid ends the call.
     */
    private boolean tryExtractFluid() {
        if (definition().isEmerald() && definition().supportsFluid() && emeraldFluidFilter.isEmpty()) {
            return false;
        }

        for (Direction direction : DIRECTIONS) {
            if (!isExternalFace(direction)) {
                continue;
            }

            for (IFluidHandler handler : externalFluidHandlers(direction)) {
                FluidStack drained = handler.drain(definition().material().fluidRate(), IFluidHandler.FluidAction.SIMULATE);
                if (drained.isEmpty() || !matchesFluidFilter(drained)) {
                    continue;
                }

                int accepted = fluidTank.fill(drained, IFluidHandler.FluidAction.SIMULATE);
                if (accepted <= 0) {
                    continue;
                }

                FluidStack executed = handler.drain(Math.min(accepted, drained.getAmount()), IFluidHandler.FluidAction.EXECUTE);
                if (!executed.isEmpty()) {
                    fluidTank.fill(executed, IFluidHandler.FluidAction.EXECUTE);
                    recentFluidActivity = RECENT_ACTIVITY_TICKS;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * For emerald fluid pipes, single-fluid mode needs equal fluid and components, while the other
     * mode compares the fluid type alone; an empty filter matches nothing.
     */
    private boolean matchesFluidFilter(FluidStack stack) {
        if (!definition().isEmerald() || !definition().supportsFluid()) {
            return true;
        }

        if (emeraldFluidFilter.isEmpty()) {
            return false;
        }

        boolean same = FluidStack.isSameFluidSameComponents(emeraldFluidFilter, stack);
        return emeraldSingleFluid ? same : emeraldFluidFilter.getFluid() == stack.getFluid();
    }

    /**
     * Runs on every change of the filter item slot and after loading without a stored filter. The
     * fluid is read with a simulated drain of Integer.MAX_VALUE and reduced to amount 1; an empty
     * slot, no capability or an empty container clears the filter.
     */
    private void syncEmeraldFluidFilterFromItem() {
        ItemStack stack = emeraldFluidFilterItem.getStackInSlot(0);
        if (stack.isEmpty()) {
            emeraldFluidFilter = FluidStack.EMPTY;
            markUpdated();
            return;
        }

        var resourceHandler = stack.getCapability(Capabilities.Fluid.ITEM, ItemAccess.forStack(stack));
        var fluidHandler = resourceHandler == null ? null : IFluidHandler.of(resourceHandler);
        if (fluidHandler == null) {
            emeraldFluidFilter = FluidStack.EMPTY;
            markUpdated();
            return;
        }

        FluidStack drained = fluidHandler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        emeraldFluidFilter = drained.isEmpty() ? FluidStack.EMPTY : drained.copyWithAmount(1);
        markUpdated();
    }

    /**
     * Makes at most one transfer per call, trying faces in the rotated round-robin order.
     * Neighbouring pipes only receive the surplus above dynamicFluidRetain, for example 300 mB
     * retains 150 and offers at most 150; ordinary neighbour pipes must hold the same fluid or
     * none, and less of it than this pipe.
     */
    private void pushFluid() {
        if (fluidTank.isEmpty()) {
            return;
        }

        List<Direction> outputs = orderedOutputs(null);
        int myAmount = fluidTank.getFluidAmount();
        int retained = dynamicFluidRetain(myAmount);
        for (Direction direction : outputs) {
            int transferLimit = definition().material().fluidRate();
            if (level != null && level.getBlockEntity(worldPosition.relative(direction)) instanceof PipeBlockEntity neighborPipe) {
                if (!neighborPipe.definition().supportsFluid()) {
                    continue;
                }
                // Freight neighbours are offered the surplus through FreightNetworkManager, and
                // only the amount it reports as accepted is drained from the tank.
                if (neighborPipe.definition().isFreight() && level instanceof ServerLevel serverLevel) {
                    transferLimit = Math.min(transferLimit, Math.max(0, myAmount - retained));
                    if (transferLimit <= 0) {
                        continue;
                    }
                    FluidStack preview = fluidTank.drain(transferLimit, IFluidHandler.FluidAction.SIMULATE);
                    int accepted = FreightNetworkManager.dispatchFluid(serverLevel, neighborPipe.getBlockPos(), direction.getOpposite(), preview);
                    if (accepted > 0) {
                        fluidTank.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
                        recentFluidActivity = RECENT_ACTIVITY_TICKS;
                        return;
                    }
                    continue;
                }
                FluidStack myFluid = fluidTank.getFluid();
                FluidStack neighborFluid = neighborPipe.fluidTank.getFluid();
                if (!neighborFluid.isEmpty() && !FluidStack.isSameFluidSameComponents(myFluid, neighborFluid)) {
                    continue;
                }
                // Fluid only flows toward a pipe holding strictly less, which stops two equal
                // pipes from trading the same fluid back and forth.
                if (neighborPipe.fluidTank.getFluidAmount() >= fluidTank.getFluidAmount()) {
                    continue;
                }
                transferLimit = Math.min(transferLimit, Math.max(0, myAmount - retained));
                if (transferLimit <= 0) {
                    continue;
                }
            }

            FluidStack preview = fluidTank.drain(transferLimit, IFluidHandler.FluidAction.SIMULATE);
            if (preview.isEmpty()) {
                return;
            }

            // The first handler accepting a simulated fill takes the fluid; the tank is drained by
            // exactly that amount before the real fill.
            for (IFluidHandler handler : externalFluidHandlers(direction)) {
                int accepted = handler.fill(preview, IFluidHandler.FluidAction.SIMULATE);
                if (accepted <= 0) {
                    continue;
                }

                FluidStack drained = fluidTank.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
                handler.fill(drained, IFluidHandler.FluidAction.EXECUTE);
                recentFluidActivity = RECENT_ACTIVITY_TICKS;
                return;
            }
        }
    }

    /**
     * Picks the connected, non-freight fluid pipe holding the least compatible fluid, with ties
     * going to the first face in ordinal order, and moves half the difference. The transfer is
     * capped by the material rate and by the surplus above dynamicFluidRetain, and whatever the
     * target refuses is put back into this tank.
     */
    private void balanceFluidLine() {
        if (level == null || fluidTank.isEmpty()) {
            return;
        }

        FluidStack myFluid = fluidTank.getFluid();
        PipeBlockEntity targetPipe = null;
        int targetAmount = Integer.MAX_VALUE;

        for (Direction direction : DIRECTIONS) {
            if (!isExternalFace(direction)) {
                continue;
            }

            if (!(level.getBlockEntity(worldPosition.relative(direction)) instanceof PipeBlockEntity neighborPipe)
                    || !neighborPipe.definition().supportsFluid()
                    || neighborPipe.definition().isFreight()) {
                continue;
            }

            FluidStack neighborFluid = neighborPipe.fluidTank.getFluid();
            if (!neighborFluid.isEmpty() && !FluidStack.isSameFluidSameComponents(myFluid, neighborFluid)) {
                continue;
            }

            int neighborAmount = neighborPipe.fluidTank.getFluidAmount();
            if (neighborAmount < targetAmount) {
                targetAmount = neighborAmount;
                targetPipe = neighborPipe;
            }
        }

        if (targetPipe == null) {
            return;
        }

        int myAmount = fluidTank.getFluidAmount();
        int difference = myAmount - targetAmount;
        // A difference of 0 or 1 is left alone; for example 5 mB against 4 mB would otherwise swap
        // a single unit back and forth.
        if (difference <= 1) {
            return;
        }

        // Example with a rate of 100: holding 600 against 200 gives half of 400, so 200, capped to
        // 100; the retain of 250 leaves a surplus of 350, so 100 moves.
        int transfer = Math.min(definition().material().fluidRate(), Math.max(1, difference / 2));
        transfer = Math.min(transfer, Math.max(0, myAmount - dynamicFluidRetain(myAmount)));
        if (transfer <= 0) {
            return;
        }

        FluidStack moved = fluidTank.drain(transfer, IFluidHandler.FluidAction.EXECUTE);
        if (moved.isEmpty()) {
            return;
        }

        int accepted = targetPipe.fluidTank.fill(moved, IFluidHandler.FluidAction.EXECUTE);
        if (accepted < moved.getAmount()) {
            fluidTank.fill(moved.copyWithAmount(moved.getAmount() - accepted), IFluidHandler.FluidAction.EXECUTE);
        }

        if (accepted > 0) {
            recentFluidActivity = RECENT_ACTIVITY_TICKS;
            targetPipe.recentFluidActivity = RECENT_ACTIVITY_TICKS;
            // The target pipe is updated explicitly so its client sees the fill; this pipe's tank
            // update comes from onContentsChanged.
            targetPipe.markUpdated();
        }
    }

    // Keeps half of the contents in the pipe, capped at FLUID_PIPE_RETAIN.
    private static int dynamicFluidRetain(int amount) {
        // Integer division rounds down, so 1 mB retains 0 and may all move, while 501 mB retains
        // 250.
        return Math.min(FLUID_PIPE_RETAIN, amount / 2);
    }

    /**
     * Clamped again so a bad stored index can never leave the interval table.
     */
    private int woodenOutputInterval() {
        return WOODEN_OUTPUT_INTERVALS[Mth.clamp(woodenOutputIndex, 0, WOODEN_OUTPUT_INTERVALS.length - 1)];
    }

    /**
     * The amount text depends on the kind: one item, the material fluid rate in mB, or the energy
     * rate in FE for energy pipes.
     */
    private Component woodenOutputMessage() {
        PipeDefinition definition = definition();
        int interval = woodenOutputInterval();
        String amount = definition.supportsItems()
                ? "1 item"
                : definition.supportsFluid()
                ? definition.material().fluidRate() + " mB"
                : definition.material().energyRate() + " FE";
        return Component.literal("Wooden output: " + amount + " every " + interval + " ticks");
    }

    /**
     * Extends the pulse to at least 6 ticks and pushes the state to clients, so the renderer can
     * show a successful extraction.
     */
    private void triggerExtractionPulse(ServerLevel level) {
        pulseTicks = Math.max(pulseTicks, 6);
        markUpdated();
    }

    /**
     * Pulls only through a connected face whose demand search, excluding that face, finds a
     * consumer, so a wooden pipe draws energy only when it can pass it on. The pull is limited to
     * the material rate and the free room, and the first storage that gives energy ends the call.
     */
    private boolean tryExtractEnergy() {
        for (Direction direction : DIRECTIONS) {
            if (!isExternalFace(direction) || !hasReachableEnergyDemandCached(direction)) {
                continue;
            }

            int room = energyStorage.getMaxEnergyStored() - energyStorage.getEnergyStored();
            if (room <= 0) {
                return false;
            }

            for (IEnergyStorage storage : externalEnergyStorages(direction)) {
                int extracted = storage.extractEnergy(Math.min(definition().material().energyRate(), room), true);
                if (extracted <= 0) {
                    continue;
                }

                // receiveEnergy repeats the demand check with no incoming face, so the amount
                // stored can be less than what was taken from the source.
                int received = energyStorage.receiveEnergy(storage.extractEnergy(extracted, false), false);
                if (received > 0) {
                    recordEnergyInput(received, direction);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves at most one batch per tick: the regulator preset for diamond energy pipes, otherwise
     * the material rate. Faces come round-robin without the last input face, and a neighbouring
     * pipe is used only if demand is reachable beyond it.
     */
    private void pushEnergy() {
        if (energyStorage.getEnergyStored() <= 0) {
            return;
        }

        int limit = definition().isDiamond() && definition().supportsEnergy() ? REGULATOR_PRESETS[regulatorIndex] : definition().material().energyRate();
        for (Direction direction : orderedOutputs(recentEnergyInputDirection)) {
            if (level != null && level.getBlockEntity(worldPosition.relative(direction)) instanceof PipeBlockEntity neighborPipe) {
                if (!neighborPipe.definition().supportsEnergy()
                        || !neighborPipe.hasReachableEnergyDemandCached(direction.getOpposite())) {
                    continue;
                }
                // Freight neighbours receive a simulated extract of the limit, and only what
                // FreightNetworkManager accepts is then taken from the buffer.
                if (neighborPipe.definition().isFreight() && level instanceof ServerLevel serverLevel) {
                    int accepted = FreightNetworkManager.dispatchEnergy(
                            serverLevel,
                            neighborPipe.getBlockPos(),
                            direction.getOpposite(),
                            energyStorage.extractEnergy(limit, true)
                    );
                    if (accepted > 0) {
                        energyStorage.extractEnergy(accepted, false);
                        recordEnergyOutput(accepted, direction);
                        return;
                    }
                    continue;
                }
            }

            int transferable = energyStorage.extractEnergy(limit, true);
            if (transferable <= 0) {
                return;
            }

            for (IEnergyStorage storage : externalEnergyStorages(direction)) {
                int accepted = storage.receiveEnergy(transferable, true);
                if (accepted <= 0) {
                    continue;
                }

                int received = storage.receiveEnergy(Math.min(transferable, accepted), false);
                if (received > 0) {
                    energyStorage.extractEnergy(received, false);
                    recordEnergyOutput(received, direction);
                    // The receiving pipe records the face the energy came in on, so its own
                    // pushEnergy skips that face and the flow keeps moving away from the source.
                    if (level != null && level.getBlockEntity(worldPosition.relative(direction)) instanceof PipeBlockEntity neighborPipe) {
                        neighborPipe.recordEnergyInput(received, direction.getOpposite());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Depth-first search sharing one visited set, so loops in the pipe network end. Neighbouring
     * pipes are searched further only if they carry energy; any other neighbour counts as demand
     * when one of its storages accepts a simulated ENERGY_DEMAND_PROBE.
     */
    private boolean hasReachableEnergyDemand(@Nullable Direction incoming, Set<Long> visited) {
        if (level == null || !visited.add(worldPosition.asLong())) {
            return false;
        }

        for (Direction direction : energyOutputsForSearch(incoming)) {
            BlockPos neighborPos = worldPosition.relative(direction);
            BlockEntity neighborEntity = level.getBlockEntity(neighborPos);
            if (neighborEntity instanceof PipeBlockEntity neighborPipe) {
                if (neighborPipe.definition().supportsEnergy() && neighborPipe.hasReachableEnergyDemand(direction.getOpposite(), visited)) {
                    return true;
                }
            } else {
                for (IEnergyStorage storage : externalEnergyStorages(direction)) {
                    if (storage.receiveEnergy(ENERGY_DEMAND_PROBE, true) > 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns false on a client level. Each slot is recomputed at most once per game tick, so
     * repeated checks within one tick share one search until onTopologyChanged resets the slots.
     */
    private boolean hasReachableEnergyDemandCached(@Nullable Direction incoming) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Slot 0 caches the search without an incoming side, slots 1..6 one per direction.
        int cacheIndex = incoming == null ? 0 : incoming.ordinal() + 1;
        long gameTime = serverLevel.getGameTime();
        if (energyDemandCacheTicks[cacheIndex] != gameTime) {
            energyDemandCacheValues[cacheIndex] = hasReachableEnergyDemand(incoming, new HashSet<>());
            energyDemandCacheTicks[cacheIndex] = gameTime;
        }
        return energyDemandCacheValues[cacheIndex];
    }

    /**
     * Throughput is replaced by the latest amount, not added up.
     */
    private void recordEnergyTransfer(int amount) {
        recentEnergyActivity = RECENT_ACTIVITY_TICKS;
        recentEnergyThroughput = amount;
    }

    /**
     * Inputs set the input face, which pushEnergy then skips; both record methods refresh the same
     * per-direction marker array used for rendering.
     */
    private void recordEnergyInput(int amount, @Nullable Direction direction) {
        recordEnergyTransfer(amount);
        if (direction != null) {
            recentEnergyInputDirection = direction;
            recentEnergyDirectionActivity[direction.ordinal()] = RECENT_ACTIVITY_TICKS;
        }
    }

    private void recordEnergyOutput(int amount, @Nullable Direction direction) {
        recordEnergyTransfer(amount);
        if (direction != null) {
            recentEnergyDirection = direction;
            recentEnergyDirectionActivity[direction.ordinal()] = RECENT_ACTIVITY_TICKS;
        }
    }

    /**
     * Advances the offset before rotating, so successive calls start on successive faces. Example:
     * outputs DOWN, NORTH, EAST with offset 0 become NORTH, EAST, DOWN at offset 1 and EAST, DOWN,
     * NORTH at offset 2; the modulo keeps the offset in range when the face count changes.
     */
    private List<Direction> orderedOutputs(@Nullable Direction incoming) {
        List<Direction> outputs = energyOutputsForSearch(incoming);
        if (!outputs.isEmpty()) {
            lastRoundRobinIndex = (lastRoundRobinIndex + 1) % outputs.size();
            Collections.rotate(outputs, -lastRoundRobinIndex);
        }
        return outputs;
    }

    /**
     * Shared by fluid pushing, energy pushing and the demand search: connected faces except the
     * incoming one, narrowed to the single resolved output for iron pipes without energy support.
     */
    private List<Direction> energyOutputsForSearch(@Nullable Direction incoming) {
        List<Direction> outputs = new ArrayList<>();
        Direction ironOutput = definition().isIron() && !definition().supportsEnergy() ? resolveConnectedOutput(configuredOutput) : null;
        for (Direction direction : DIRECTIONS) {
            if (direction == incoming || !isExternalFace(direction)) {
                continue;
            }
            if (definition().isIron() && !definition().supportsEnergy() && direction != ironOutput) {
                continue;
            }
            outputs.add(direction);
        }
        return outputs;
    }

    /**
     * Connection is decided by PipeBlock.canConnect; without a level, or when the state's block is
     * no longer a PipeBlock, every face reads as disconnected.
     */
    private boolean isExternalFace(Direction direction) {
        if (level == null) {
            return false;
        }

        if (!(getBlockState().getBlock() instanceof PipeBlock pipeBlock)) {
            return false;
        }

        return pipeBlock.canConnect(level, worldPosition, direction);
    }

    private @Nullable IItemHandler externalItemHandler(Direction direction) {
        var handlers = externalItemHandlers(direction);
        return handlers.isEmpty() ? null : handlers.getFirst();
    }

    /**
     * Handlers are looked up at the neighbouring position on the side facing this pipe, and an
     * empty list is returned while there is no level.
     */
    private List<IItemHandler> externalItemHandlers(Direction direction) {
        return level == null ? List.of() : ExternalCapabilityUtils.getItemHandlers(level, worldPosition.relative(direction), direction.getOpposite());
    }

    private @Nullable IFluidHandler externalFluidHandler(Direction direction) {
        var handlers = externalFluidHandlers(direction);
        return handlers.isEmpty() ? null : handlers.getFirst();
    }

    private List<IFluidHandler> externalFluidHandlers(Direction direction) {
        return level == null ? List.of() : ExternalCapabilityUtils.getFluidHandlers(level, worldPosition.relative(direction), direction.getOpposite());
    }

    private @Nullable IEnergyStorage externalEnergyStorage(Direction direction) {
        var storages = externalEnergyStorages(direction);
        return storages.isEmpty() ? null : storages.getFirst();
    }

    private List<IEnergyStorage> externalEnergyStorages(Direction direction) {
        return level == null ? List.of() : ExternalCapabilityUtils.getEnergyStorages(level, worldPosition.relative(direction), direction.getOpposite());
    }

    /**
     * Every item event refreshes the marker and sends a client update.
     */
    private void bumpItemActivity() {
        recentItemActivity = RECENT_ACTIVITY_TICKS;
        markUpdated();
    }

    private void countRoutedItem() {
        activityTicker++;
        bumpItemActivity();
    }

    private boolean hasActiveEnergyDirectionMarkers() {
        for (int activity : recentEnergyDirectionActivity) {
            if (activity > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * UPDATE_CLIENTS sends the block update to clients without neighbour updates.
     */
    private void markUpdated() {
        // setChanged runs even while sync is suppressed, so the chunk is still saved; only the
        // client packet waits for the journal's root commit.
        setChanged();
        if (suppressedSyncDepth > 0) {
            return;
        }
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * A depth counter instead of a flag keeps nested suppressed calls suppressed until the
     * outermost returns, and finally restores the depth when the action throws.
     */
    private void withSuppressedSync(Runnable action) {
        suppressedSyncDepth++;
        try {
            action.run();
        } finally {
            suppressedSyncDepth--;
        }
    }

    /**
     * Neighbours are adjacent freight pipes in loaded chunks. For a side whose chunk is not
     * loaded, the neighbour the network already knew is kept, so unloading a chunk does not cut
     * the node's links.
     */
    private void syncFreightNode(ServerLevel level) {
        Set<BlockPos> neighbors = new HashSet<>();
        Set<Long> previous = FreightNetworkManager.currentNeighbors(level, worldPosition);
        for (Direction direction : DIRECTIONS) {
            BlockPos neighborPos = worldPosition.relative(direction);
            if (level.hasChunkAt(neighborPos)) {
                if (level.getBlockEntity(neighborPos) instanceof PipeBlockEntity pipe && pipe.definition().isFreight()) {
                    neighbors.add(neighborPos);
                }
            } else if (previous.contains(neighborPos.asLong())) {
                neighbors.add(neighborPos);
            }
        }

        FreightNetworkManager.syncNode(level, worldPosition, neighbors);
        freightTopologyDirty = false;
        lastFreightSyncTick = level.getGameTime();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        // Without a level, an empty registry access is used for encoding the packet stacks.
        HolderLookup.Provider registries = level != null
                ? level.registryAccess()
                : RegistryAccess.EMPTY;

        ValueOutput.ValueOutputList packets = output.childrenList("itemPackets");
        for (MovingItem packet : itemPackets) {
            packets.addChild().store(packet.save(registries));
        }
        // Empty packet lists are dropped from the tag; loadAdditional reads a missing list as
        // empty.
        if (packets.isEmpty()) {
            output.discard("itemPackets");
        }

        ValueOutput.ValueOutputList fluidPackets = output.childrenList("fluidPackets");
        for (MovingFluid packet : this.fluidPackets) {
            fluidPackets.addChild().store(packet.save(registries));
        }
        if (fluidPackets.isEmpty()) {
            output.discard("fluidPackets");
        }

        output.store("fluidTank", CompoundTag.CODEC, saveValueObject(registries, fluidTank));
        output.store("energy", CompoundTag.CODEC, saveValueObject(registries, energyStorage));
        // Direction ordinals equal their 3D data values, which is why loadAdditional reverses them
        // with from3DDataValue; -1 below stands for no input direction.
        output.putInt("configuredOutput", configuredOutput.ordinal());
        output.putInt("regulatorIndex", regulatorIndex);
        output.putInt("pulseTicks", pulseTicks);
        output.putInt("pendingImpulses", pendingImpulses);
        output.putInt("woodenOutputIndex", woodenOutputIndex);
        output.putInt("woodenCooldownTicks", woodenCooldownTicks);
        output.putInt("recentItemActivity", recentItemActivity);
        output.putInt("recentFluidActivity", recentFluidActivity);
        output.putInt("recentEnergyActivity", recentEnergyActivity);
        output.putInt("recentEnergyThroughput", recentEnergyThroughput);
        output.putInt("recentEnergyInputDirection", recentEnergyInputDirection == null ? -1 : recentEnergyInputDirection.ordinal());
        output.putInt("recentEnergyDirection", recentEnergyDirection.ordinal());
        output.putIntArray("recentEnergyDirectionActivity", recentEnergyDirectionActivity);
        output.putBoolean("emeraldStrict", emeraldStrict);
        output.putBoolean("emeraldSingleFluid", emeraldSingleFluid);
        output.store("diamondFilters", CompoundTag.CODEC, saveValueObject(registries, diamondFilters));
        output.store("emeraldItemFilter", CompoundTag.CODEC, saveValueObject(registries, emeraldItemFilter));
        output.store("emeraldFluidFilterItem", CompoundTag.CODEC, saveValueObject(registries, emeraldFluidFilterItem));
        // The filter fluid is written only when set; when absent, loading re-derives it from the
        // filter item.
        if (!emeraldFluidFilter.isEmpty()) {
            output.store("emeraldFluidFilter", FluidStack.OPTIONAL_CODEC, emeraldFluidFilter);
        }
    }

    /**
     * Also applied on the client for every update tag, so the packet lists are cleared first and
     * the tag replaces them instead of appending.
     */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        HolderLookup.Provider registries = input.lookup();

        itemPackets.clear();
        fluidPackets.clear();

        for (CompoundTag packet : input.listOrEmpty("itemPackets", CompoundTag.CODEC)) {
            itemPackets.add(MovingItem.load(packet, registries));
        }

        for (CompoundTag packet : input.listOrEmpty("fluidPackets", CompoundTag.CODEC)) {
            fluidPackets.add(MovingFluid.load(packet, registries));
        }

        input.read("fluidTank", CompoundTag.CODEC).ifPresent(tag -> loadValueObject(registries, fluidTank, tag));
        input.read("energy", CompoundTag.CODEC).ifPresent(tag -> loadValueObject(registries, energyStorage, tag));

        configuredOutput = Direction.from3DDataValue(
                input.getIntOr("configuredOutput", Direction.NORTH.ordinal())
        );

        // Stored indexes are clamped so REGULATOR_PRESETS and WOODEN_OUTPUT_INTERVALS lookups stay
        // in bounds.
        regulatorIndex = Math.max(
                0,
                Math.min(
                        REGULATOR_PRESETS.length - 1,
                        input.getIntOr("regulatorIndex", 0)
                )
        );

        pulseTicks = input.getIntOr("pulseTicks", 0);
        pendingImpulses = input.getIntOr("pendingImpulses", 0);
        woodenOutputIndex = Mth.clamp(input.getIntOr("woodenOutputIndex", 0), 0, WOODEN_OUTPUT_INTERVALS.length - 1);
        woodenCooldownTicks = input.getIntOr("woodenCooldownTicks", 0);
        recentItemActivity = input.getIntOr("recentItemActivity", 0);
        recentFluidActivity = input.getIntOr("recentFluidActivity", 0);
        recentEnergyActivity = input.getIntOr("recentEnergyActivity", 0);
        recentEnergyThroughput = input.getIntOr("recentEnergyThroughput", 0);
        recentEnergyInputDirection = input.getIntOr("recentEnergyInputDirection", -1) >= 0
                ? Direction.from3DDataValue(input.getIntOr("recentEnergyInputDirection", -1))
                : null;
        recentEnergyDirection = input.getInt("recentEnergyDirection").isPresent()
                ? Direction.from3DDataValue(input.getIntOr("recentEnergyDirection", Direction.NORTH.ordinal()))
                : Direction.NORTH;
        // Copies as many entries as both arrays hold; a shorter stored array leaves the remaining
        // directions unchanged.
        if (input.getIntArray("recentEnergyDirectionActivity").isPresent()) {
            int[] activity = input.getIntArray("recentEnergyDirectionActivity").orElse(new int[0]);
            System.arraycopy(activity, 0, recentEnergyDirectionActivity, 0, Math.min(activity.length, recentEnergyDirectionActivity.length));
        } else {
            Arrays.fill(recentEnergyDirectionActivity, 0);
        }
        emeraldStrict = input.getBooleanOr("emeraldStrict", false);
        // Reads as true when getInt finds nothing under the key; otherwise the stored boolean is
        // used, defaulting to true.
        emeraldSingleFluid = input.getInt("emeraldSingleFluid").isEmpty() || input.getBooleanOr("emeraldSingleFluid", true);
        input.read("diamondFilters", CompoundTag.CODEC).ifPresent(tag -> loadValueObject(registries, diamondFilters, tag));
        input.read("emeraldItemFilter", CompoundTag.CODEC).ifPresent(tag -> loadValueObject(registries, emeraldItemFilter, tag));
        input.read("emeraldFluidFilterItem", CompoundTag.CODEC).ifPresent(tag -> loadValueObject(registries, emeraldFluidFilterItem, tag));
        emeraldFluidFilter = input.read("emeraldFluidFilter", FluidStack.OPTIONAL_CODEC).orElse(FluidStack.EMPTY);
        if (emeraldFluidFilter.isEmpty()) {
            syncEmeraldFluidFilterFromItem();
        }
    }

    /**
     * Problems reported while encoding are discarded rather than surfaced.
     */
    private static CompoundTag saveValueObject(HolderLookup.Provider registries, ValueIOSerializable serializable) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        serializable.serialize(output);
        return output.buildResult();
    }

    private static void loadValueObject(HolderLookup.Provider registries, ValueIOSerializable serializable, CompoundTag tag) {
        serializable.deserialize(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }

    /**
     * Each packet is copied so a journal snapshot is not altered by later progress or stack-count
     * changes to the live packets.
     */
    private List<MovingItem> copyItemPackets() {
        List<MovingItem> copy = new ArrayList<>(itemPackets.size());
        for (MovingItem packet : itemPackets) {
            copy.add(packet.copy());
        }
        return copy;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The update tag is the full saved state, so clients receive packets, filters and energy
     * markers on every markUpdated.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    /**
     * One stack in transit. fromDirection is null for items absorbed from the world or inserted
     * through a capability; toDirection is null until a route is found.
     */
    public static final class MovingItem {
        private final ItemStack stack;
        private final Direction fromDirection;
        private Direction toDirection;
        private float progress;
        private final float speed;
        private float clientProgress = Float.NaN;
        private float clientLastRenderTime = Float.NaN;

        private MovingItem(ItemStack stack, Direction fromDirection, Direction toDirection, float progress, float speed) {
            this.stack = stack;
            this.fromDirection = fromDirection;
            this.toDirection = toDirection;
            this.progress = progress;
            this.speed = speed;
        }

        public ItemStack stack() {
            return stack;
        }

        public Direction fromDirection() {
            return fromDirection;
        }

        public Direction toDirection() {
            return toDirection;
        }

        public float progress() {
            return progress;
        }

        public float speed() {
            return speed;
        }

        /**
         * Client-side smoothing that never moves backwards: the value is raised to the server
         * progress, then advanced by speed per render tick and capped at 1. Example: shown 0.5,
         * server 0.4, delta 1, speed 0.1 gives 0.6. Packets rebuilt by loadAdditional start again
         * from NaN.
         */
        public float visualProgress(float renderTime) {
            if (Float.isNaN(clientProgress)) {
                clientProgress = progress;
                clientLastRenderTime = renderTime;
                return clientProgress;
            }

            float delta = Math.max(0.0F, Math.min(2.0F, renderTime - clientLastRenderTime));
            clientLastRenderTime = renderTime;
            clientProgress = Math.max(clientProgress, progress);
            clientProgress = Math.min(1.0F, clientProgress + delta * speed);
            return clientProgress;
        }

        /**
         * Null directions are left out of the tag, and load turns a missing key back into null.
         */
        private CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.store("stack", ItemStack.OPTIONAL_CODEC, registries.createSerializationContext(NbtOps.INSTANCE), stack);
            if (fromDirection != null) {
                tag.putInt("fromDirection", fromDirection.ordinal());
            }
            if (toDirection != null) {
                tag.putInt("toDirection", toDirection.ordinal());
            }
            tag.putFloat("progress", progress);
            tag.putFloat("speed", speed);
            return tag;
        }

        private static MovingItem load(CompoundTag tag, HolderLookup.Provider registries) {
            ItemStack stack = tag.read("stack", ItemStack.OPTIONAL_CODEC, registries.createSerializationContext(NbtOps.INSTANCE)).orElse(ItemStack.EMPTY);
            Direction from = tag.contains("fromDirection") ? Direction.from3DDataValue(tag.getIntOr("fromDirection", 0)) : null;
            Direction to = tag.contains("toDirection") ? Direction.from3DDataValue(tag.getIntOr("toDirection", 0)) : null;
            // A missing speed loads as 0, and such a packet would never reach progress 1 on its
            // own.
            return new MovingItem(
                    stack,
                    from,
                    to,
                    tag.getFloatOr("progress", 0.0F),
                    tag.getFloatOr("speed", 0.0F)
            );
        }

        /**
         * Copies the client smoothing fields too, so a restored snapshot renders from the same
         * position.
         */
        private MovingItem copy() {
            MovingItem copy = new MovingItem(stack.copy(), fromDirection, toDirection, progress, speed);
            copy.clientProgress = clientProgress;
            copy.clientLastRenderTime = clientLastRenderTime;
            return copy;
        }
    }

    /**
     * Fluid counterpart of MovingItem; the constructor copies the stack, so later changes to the
     * caller's stack do not affect the packet.
     */
    public static final class MovingFluid {
        private final FluidStack fluid;
        private final Direction fromDirection;
        private final Direction toDirection;
        private float progress;
        private final float speed;
        private boolean lingeringTail;
        private float clientProgress = Float.NaN;
        private float clientLastRenderTime = Float.NaN;

        private MovingFluid(FluidStack fluid, Direction fromDirection, Direction toDirection, float progress, float speed, boolean lingeringTail) {
            this.fluid = fluid.copy();
            this.fromDirection = fromDirection;
            this.toDirection = toDirection;
            this.progress = progress;
            this.speed = speed;
            this.lingeringTail = lingeringTail;
        }

        public FluidStack fluid() {
            return fluid;
        }

        public Direction fromDirection() {
            return fromDirection;
        }

        public Direction toDirection() {
            return toDirection;
        }

        public boolean lingeringTail() {
            return lingeringTail;
        }

        public float visualProgress(float renderTime) {
            if (Float.isNaN(clientProgress)) {
                clientProgress = progress;
                clientLastRenderTime = renderTime;
                return clientProgress;
            }

            float delta = Math.max(0.0F, Math.min(2.0F, renderTime - clientLastRenderTime));
            clientLastRenderTime = renderTime;
            clientProgress = Math.max(clientProgress, progress);
            clientProgress = Math.min(1.0F, clientProgress + delta * speed);
            return clientProgress;
        }

        /**
         * A lingering tail shrinks as it advances: 100 mB at progress 0.25 is drawn as 75; other
         * packets keep their full amount.
         */
        public float visualAmount(float progress) {
            if (!lingeringTail) {
                return fluid.getAmount();
            }
            return fluid.getAmount() * (1.0F - Mth.clamp(progress, 0.0F, 1.0F));
        }

        /**
         * A lingering tail is drawn only over the last part of the path: progress 0 maps to 0.76,
         * 0.5 to 0.88 and 1 to 1.0.
         */
        public float visualPathProgress(float progress) {
            if (!lingeringTail) {
                return progress;
            }
            return Mth.lerp(Mth.clamp(progress, 0.0F, 1.0F), 0.76F, 1.0F);
        }

        private CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.store("fluid", FluidStack.OPTIONAL_CODEC, registries.createSerializationContext(NbtOps.INSTANCE), fluid);
            if (fromDirection != null) {
                tag.putInt("fromDirection", fromDirection.ordinal());
            }
            if (toDirection != null) {
                tag.putInt("toDirection", toDirection.ordinal());
            }
            tag.putFloat("progress", progress);
            tag.putFloat("speed", speed);
            tag.putBoolean("lingeringTail", lingeringTail);
            return tag;
        }

        private static MovingFluid load(CompoundTag tag, HolderLookup.Provider registries) {
            FluidStack fluid = tag.read("fluid", FluidStack.OPTIONAL_CODEC, registries.createSerializationContext(NbtOps.INSTANCE)).orElse(FluidStack.EMPTY);
            Direction from = tag.contains("fromDirection") ? Direction.from3DDataValue(tag.getIntOr("fromDirection", 0)) : null;
            Direction to = tag.contains("toDirection") ? Direction.from3DDataValue(tag.getIntOr("toDirection", 0)) : null;
            return new MovingFluid(
                    fluid,
                    from,
                    to,
                    tag.getFloatOr("progress", 0.0F),
                    tag.getFloatOr("speed", 0.0F),
                    tag.getBooleanOr("lingeringTail", false)
            );
        }
    }

    /**
     * Holds one fluid at a time: a stack is valid only when non-empty and either the tank is empty
     * or fluid and components match. Fills and drains that actually execute refresh the fluid
     * activity marker.
     */
    private final class PipeFluidTank extends FluidTank {
        private PipeFluidTank(int capacity) {
            super(capacity);
        }

        @Override
        public boolean isFluidValid(FluidStack stack) {
            return definition().supportsFluid() && !stack.isEmpty() && (isEmpty() || FluidStack.isSameFluidSameComponents(getFluid(), stack));
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (!isFluidValid(resource)) {
                return 0;
            }

            int filled = super.fill(resource, action);
            if (filled > 0 && action.execute()) {
                recentFluidActivity = RECENT_ACTIVITY_TICKS;
            }
            return filled;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            FluidStack drained = super.drain(maxDrain, action);
            if (!drained.isEmpty() && action.execute()) {
                recentFluidActivity = RECENT_ACTIVITY_TICKS;
            }
            return drained;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            FluidStack drained = super.drain(resource, action);
            if (!drained.isEmpty() && action.execute()) {
                recentFluidActivity = RECENT_ACTIVITY_TICKS;
            }
            return drained;
        }

        @Override
        protected void onContentsChanged() {
            // Each content change syncs to clients unless a capability operation is suppressing
            // sync.
            markUpdated();
        }

        /**
         * Sets the contents without onContentsChanged, so a journal revert does not send a client
         * packet for a state that never committed.
         */
        private void setFluidRaw(FluidStack stack) {
            this.fluid = stack.copy();
        }
    }

    /**
     * Energy buffer that refuses energy when nothing downstream wants it, plus raw setters for
     * journal reverts and capability calls.
     */
    private final class PipeEnergyStorage extends EnergyStorage {
        private PipeEnergyStorage(int capacity, int maxReceive, int maxExtract) {
            super(capacity, maxReceive, maxExtract);
        }

        private void clearEnergy() {
            this.energy = 0;
        }

        private void setEnergyRaw(int amount) {
            this.energy = Math.max(0, amount);
        }

        /**
         * Capability insertion skips the demand check and is bounded only by free room and
         * maxReceive. Example: capacity 1000, stored 900, maxReceive 200, request 500 gives
         * min(100, min(500, 200)) = 100.
         */
        private int receiveFromCapability(int toReceive) {
            if (toReceive <= 0) {
                return 0;
            }

            int received = Math.min(capacity - energy, Math.min(toReceive, maxReceive));
            if (received > 0) {
                energy += received;
                recordEnergyTransfer(received);
                markUpdated();
            }
            return received;
        }

        private int extractFromCapability(int toExtract) {
            if (toExtract <= 0) {
                return 0;
            }

            // Limited by both stored energy and maxExtract; unlike insertion, extraction does not
            // touch the activity markers.
            int extracted = Math.min(energy, Math.min(toExtract, maxExtract));
            if (extracted > 0) {
                energy -= extracted;
                markUpdated();
            }
            return extracted;
        }

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // The demand check also applies to simulated calls, so a probe into a pipe with no
            // reachable consumer reports 0.
            if (toReceive > 0 && !hasReachableEnergyDemandCached(null)) {
                return 0;
            }

            int received = super.receiveEnergy(toReceive, simulate);
            if (received > 0 && !simulate) {
                recordEnergyTransfer(received);
                markUpdated();
            }
            return received;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            int extracted = super.extractEnergy(toExtract, simulate);
            if (extracted > 0 && !simulate) {
                markUpdated();
            }
            return extracted;
        }
    }

    public record FluidVisual(FluidStack fluid, float amount) {
        public static final FluidVisual EMPTY = new FluidVisual(FluidStack.EMPTY, 0.0F);
    }

    /**
     * Insert-only view with one virtual slot that always reads empty; every accepted insert
     * becomes a new packet and nothing can be extracted.
     */
    private final class PipeCapabilityItemHandler implements ResourceHandler<ItemResource> {
        @Override
        public int size() {
            return 1;
        }

        @Override
        public ItemResource getResource(int index) {
            return ItemResource.EMPTY;
        }

        @Override
        public long getAmountAsLong(int index) {
            return 0;
        }

        @Override
        public long getCapacityAsLong(int index, ItemResource resource) {
            // Reports 64 for an empty query or a resource the pipe accepts, so callers see room
            // for one stack at a time.
            return index == 0 && (resource.isEmpty() || isValid(index, resource)) ? 64 : 0;
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            return index == 0 && !resource.isEmpty() && definition().supportsItems();
        }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
            if (index != 0 || amount <= 0 || resource.isEmpty() || !definition().supportsItems()) {
                return 0;
            }
            if (itemPackets.size() >= MAX_ITEM_PACKETS) {
                return 0;
            }

            // Accepts up to one stack of at most 64 per call; the result is all or nothing, either
            // this count or 0.
            int inserted = Math.min(amount, Math.min(resource.getMaxStackSize(), 64));
            // The snapshot must be taken before the packet list changes so an aborted transaction
            // can remove the new packet.
            itemCapabilityJournal.updateSnapshots(transaction);
            ItemStack stack = resource.toStack(inserted);
            // Freight hand-off is disabled here; the journal's root commit dispatches the packet,
            // since a dispatch cannot be undone.
            return tryInsertItem(stack, null, 0.0F, false) ? inserted : 0;
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
            return 0;
        }
    }

    /**
     * Adapts the transactional energy API onto PipeEnergyStorage, snapshotting first and bypassing
     * the demand check through the capability methods.
     */
    private final class PipeCapabilityEnergyHandler implements EnergyHandler {
        @Override
        public long getAmountAsLong() {
            return energyStorage.getEnergyStored();
        }

        @Override
        public long getCapacityAsLong() {
            return energyStorage.getMaxEnergyStored();
        }

        @Override
        public int insert(int amount, TransactionContext transaction) {
            if (amount <= 0) {
                return 0;
            }

            energyCapabilityJournal.updateSnapshots(transaction);
            int[] inserted = new int[1];
            // The one-element array carries the result out of the lambda; suppression holds the
            // client packet until the root commit.
            withSuppressedSync(() -> inserted[0] = energyStorage.receiveFromCapability(amount));
            return inserted[0];
        }

        @Override
        public int extract(int amount, TransactionContext transaction) {
            if (amount <= 0) {
                return 0;
            }

            energyCapabilityJournal.updateSnapshots(transaction);
            int[] extracted = new int[1];
            withSuppressedSync(() -> extracted[0] = energyStorage.extractFromCapability(amount));
            return extracted[0];
        }
    }

    /**
     * Exposes the tank as a single slot; inserts and extracts run for real inside the transaction
     * and rely on the journal to undo them.
     */
    private final class PipeCapabilityFluidHandler implements ResourceHandler<FluidResource> {
        @Override
        public int size() {
            return 1;
        }

        @Override
        public FluidResource getResource(int index) {
            return index == 0 ? FluidResource.of(fluidTank.getFluid()) : FluidResource.EMPTY;
        }

        @Override
        public long getAmountAsLong(int index) {
            return index == 0 ? fluidTank.getFluidAmount() : 0;
        }

        @Override
        public long getCapacityAsLong(int index, FluidResource resource) {
            return index == 0 && (resource.isEmpty() || isValid(index, resource)) ? fluidTank.getCapacity() : 0;
        }

        @Override
        public boolean isValid(int index, FluidResource resource) {
            return index == 0 && !resource.isEmpty() && fluidTank.isFluidValid(resource.toStack(1));
        }

        @Override
        public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
            if (index != 0 || amount <= 0 || resource.isEmpty()) {
                return 0;
            }

            fluidCapabilityJournal.updateSnapshots(transaction);
            int[] inserted = new int[1];
            withSuppressedSync(() -> inserted[0] = fluidTank.fill(resource.toStack(amount), IFluidHandler.FluidAction.EXECUTE));
            return inserted[0];
        }

        @Override
        public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
            if (index != 0 || amount <= 0 || resource.isEmpty()) {
                return 0;
            }

            fluidCapabilityJournal.updateSnapshots(transaction);
            int[] extracted = new int[1];
            // Draining by resource only removes fluid that matches, so a request for another fluid
            // extracts 0.
            withSuppressedSync(() -> extracted[0] = fluidTank.drain(resource.toStack(amount), IFluidHandler.FluidAction.EXECUTE).getAmount());
            return extracted[0];
        }
    }

    /**
     * Captured state for rolling back an item transaction: the packet list and the activity marker
     * it may have bumped.
     */
    private record ItemCapabilitySnapshot(List<MovingItem> itemPackets, int recentItemActivity) {
    }

    /**
     * Everything energy transactions can change, including the marker array, which the journal
     * clones before storing.
     */
    private record EnergyCapabilitySnapshot(
            int energyStored,
            int recentEnergyActivity,
            int recentEnergyThroughput,
            @Nullable Direction recentEnergyInputDirection,
            Direction recentEnergyDirection,
            int[] recentEnergyDirectionActivity
    ) {
    }

    private record FluidCapabilitySnapshot(FluidStack fluid, int recentFluidActivity) {
    }

    /**
     * Snapshots deep-copy the packet list; a revert replaces the live list's contents with that
     * copy.
     */
    private final class ItemCapabilityJournal extends SnapshotJournal<ItemCapabilitySnapshot> {
        @Override
        protected ItemCapabilitySnapshot createSnapshot() {
            return new ItemCapabilitySnapshot(copyItemPackets(), recentItemActivity);
        }

        @Override
        protected void revertToSnapshot(ItemCapabilitySnapshot snapshot) {
            itemPackets.clear();
            itemPackets.addAll(snapshot.itemPackets());
            recentItemActivity = snapshot.recentItemActivity();
        }

        @Override
        protected void onRootCommit(ItemCapabilitySnapshot originalState) {
            // The packets the transaction added go to the freight network only now, since the
            // network cannot roll a dispatch back.
            if (definition().isFreight() && level instanceof ServerLevel serverLevel) {
                // Packets past the snapshot's size are those appended during the transaction; each
                // one the freight network takes is removed from the local list.
                itemPackets.subList(originalState.itemPackets().size(), itemPackets.size()).removeIf(packet ->
                        FreightNetworkManager.dispatchItem(serverLevel, worldPosition, packet.fromDirection, packet.stack.copy()));
            }
            markUpdated();
        }
    }

    private final class EnergyCapabilityJournal extends SnapshotJournal<EnergyCapabilitySnapshot> {
        @Override
        protected EnergyCapabilitySnapshot createSnapshot() {
            return new EnergyCapabilitySnapshot(
                    energyStorage.getEnergyStored(),
                    recentEnergyActivity,
                    recentEnergyThroughput,
                    recentEnergyInputDirection,
                    recentEnergyDirection,
                    recentEnergyDirectionActivity.clone()
            );
        }

        @Override
        protected void revertToSnapshot(EnergyCapabilitySnapshot snapshot) {
            // setEnergyRaw bypasses the storage's sync hooks so rolling back sends no client
            // packet.
            energyStorage.setEnergyRaw(snapshot.energyStored());
            recentEnergyActivity = snapshot.recentEnergyActivity();
            recentEnergyThroughput = snapshot.recentEnergyThroughput();
            recentEnergyInputDirection = snapshot.recentEnergyInputDirection();
            recentEnergyDirection = snapshot.recentEnergyDirection();
            System.arraycopy(snapshot.recentEnergyDirectionActivity(), 0, recentEnergyDirectionActivity, 0, recentEnergyDirectionActivity.length);
        }

        @Override
        protected void onRootCommit(EnergyCapabilitySnapshot originalState) {
            markUpdated();
        }
    }

    private final class FluidCapabilityJournal extends SnapshotJournal<FluidCapabilitySnapshot> {
        @Override
        protected FluidCapabilitySnapshot createSnapshot() {
            return new FluidCapabilitySnapshot(fluidTank.getFluid().copy(), recentFluidActivity);
        }

        @Override
        protected void revertToSnapshot(FluidCapabilitySnapshot snapshot) {
            fluidTank.setFluidRaw(snapshot.fluid());
            recentFluidActivity = snapshot.recentFluidActivity();
        }

        /**
         * Fluid changes made during the transaction were not synced, so the root commit sends the
         * update.
         */
        @Override
        protected void onRootCommit(FluidCapabilitySnapshot originalState) {
            markUpdated();
        }
    }

    /**
     * IItemHandler view used for pipe-to-pipe simulation and other inserters. At most one max-size
     * stack is taken per call as a new packet: a 100-count stack of a 64-stack item returns 36.
     * Simulation only checks the slot, item support and packet count.
     */
    private final class PipeInsertItemHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Contents in transit are never exposed as slot contents, so inventories and tools see
            // an empty slot.
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot != 0 || stack.isEmpty()) {
                return stack;
            }
            if (!definition().supportsItems() || itemPackets.size() >= MAX_ITEM_PACKETS) {
                return stack;
            }

            ItemStack insertedStack = stack.copyWithCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
            if (simulate) {
                return stack.copyWithCount(stack.getCount() - insertedStack.getCount());
            }

            boolean inserted = tryInsertItem(insertedStack, null);
            // On refusal the caller's own stack object is returned unchanged, meaning nothing was
            // taken.
            return inserted ? stack.copyWithCount(stack.getCount() - insertedStack.getCount()) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return definition().supportsItems();
        }
    }

    /**
     * Runs the supplied callback first, so derived state such as the emerald fluid filter is
     * updated before markUpdated sends it to clients.
     */
    private final class TrackedItemStackHandler extends ItemStackHandler {
        private final Runnable onChange;

        private TrackedItemStackHandler(int size, Runnable onChange) {
            super(size);
            this.onChange = onChange;
        }

        @Override
        protected void onContentsChanged(int slot) {
            onChange.run();
            markUpdated();
        }
    }
}
