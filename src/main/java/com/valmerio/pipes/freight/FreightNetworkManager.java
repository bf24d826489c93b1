/*
 * Keeps a per-dimension adjacency graph of freight pipes, keyed by packed block positions, and
 * sends items, fluids or energy through it to the first target that accepts. syncNode and
 * removeNode keep each link recorded on both ends as pipes report their neighbors. Each dispatch
 * first rescans the pipes reachable from its start, at most once per game tick per start position.
 * It then walks the stored graph breadth-first and tries all six exits of every pipe, leaving out
 * the entry side only at the start pipe. Targets are non-freight pipes that support the resource,
 * or external handlers found through ExternalCapabilityUtils. All state lives in static maps with
 * no locking.
 */
package com.valmerio.pipes.freight;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.compat.ExternalCapabilityUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class FreightNetworkManager {
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Caps how many positions one rebuild may visit. traverse has no such cap and walks whatever
     * the stored graph holds.
     */
    private static final int MAX_FREIGHT_SCAN_NODES = 8192;
    /**
     * Maps each dimension to pipe position to neighbor positions. Each link is stored on both
     * ends, and empty neighbor sets are removed.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Set<Long>>> NETWORKS = new HashMap<>();
    /**
     * Records the game time of the last rebuild for each start position, per dimension.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> LAST_REBUILDS = new HashMap<>();

    private FreightNetworkManager() {
    }

    /**
     * Replaces the node's neighbor set with the live neighbors plus any old neighbor whose chunk
     * is not loaded, since that neighbor cannot be checked. Example: existing {A, B}, B unloaded,
     * live {C} gives {B, C}; A loses its back-link to this node.
     */
    public static void syncNode(ServerLevel level, BlockPos pos, Set<BlockPos> liveNeighbors) {
        Map<Long, Set<Long>> network = NETWORKS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        Set<Long> neighbors = new HashSet<>();
        long key = pos.asLong();
        Set<Long> existing = network.getOrDefault(key, Set.of());
        for (BlockPos liveNeighbor : liveNeighbors) {
            neighbors.add(liveNeighbor.asLong());
        }
        for (long neighbor : existing) {
            if (!level.hasChunkAt(BlockPos.of(neighbor))) {
                neighbors.add(neighbor);
            }
        }

        // Back-links are only pruned when the set actually changed.
        if (!existing.equals(neighbors)) {
            for (long removedNeighbor : existing) {
                if (neighbors.contains(removedNeighbor)) {
                    continue;
                }
                // A neighbor left with no links is dropped, so the map does not keep isolated
                // entries.
                Set<Long> neighborSet = network.get(removedNeighbor);
                if (neighborSet != null) {
                    neighborSet.remove(key);
                    if (neighborSet.isEmpty()) {
                        network.remove(removedNeighbor);
                    }
                }
            }
        }

        network.put(key, neighbors);
        // Adds the back-link on every neighbor, creating entries even for neighbors in unloaded
        // chunks.
        for (long neighbor : neighbors) {
            network.computeIfAbsent(neighbor, ignored -> new HashSet<>()).add(key);
        }
    }

    /**
     * Removes the node and the back-links it recorded. The dimension's map is dropped once empty,
     * so a later syncNode starts with a new one.
     */
    public static void removeNode(ServerLevel level, BlockPos pos) {
        Map<Long, Set<Long>> network = NETWORKS.get(level.dimension());
        if (network == null) {
            return;
        }

        long key = pos.asLong();
        Set<Long> removed = network.remove(key);
        if (removed == null) {
            return;
        }

        for (long neighbor : removed) {
            Set<Long> neighborSet = network.get(neighbor);
            if (neighborSet != null) {
                neighborSet.remove(key);
                if (neighborSet.isEmpty()) {
                    network.remove(neighbor);
                }
            }
        }

        if (network.isEmpty()) {
            NETWORKS.remove(level.dimension());
        }
    }

    public static Set<Long> currentNeighbors(ServerLevel level, BlockPos pos) {
        Map<Long, Set<Long>> network = NETWORKS.get(level.dimension());
        if (network == null) {
            return Set.of();
        }

        Set<Long> neighbors = network.get(pos.asLong());
        // Returns a copy, so callers cannot change the graph and later updates do not show
        // through.
        return neighbors == null ? Set.of() : Set.copyOf(neighbors);
    }

    /**
     * Returns true only when one target takes the whole stack. Targets always get a copy and never
     * the caller's stack, so the caller must remove the items itself on true.
     */
    public static boolean dispatchItem(ServerLevel level, BlockPos start, Direction entrySide, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        ensureGraphForDispatch(level, start);

        boolean first = true;
        for (FreightVisit visit : traverse(level, start)) {
            // The entry side is excluded only for the start pipe; later pipes try all six
            // directions. Exits that face freight pipes are rejected in tryItemExit.
            for (Direction exit : visit.exitDirections(first ? entrySide : null)) {
                ItemStack working = stack.copy();
                if (tryItemExit(level, visit.pos(), exit, working)) {
                    return true;
                }
            }
            first = false;
        }
        return false;
    }

    /**
     * Returns the amount taken by the first target that accepts any, which may be less than the
     * stack. The caller's stack is passed to targets as it is.
     */
    public static int dispatchFluid(ServerLevel level, BlockPos start, Direction entrySide, FluidStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }

        ensureGraphForDispatch(level, start);

        boolean first = true;
        for (FreightVisit visit : traverse(level, start)) {
            for (Direction exit : visit.exitDirections(first ? entrySide : null)) {
                int accepted = tryFluidExit(level, visit.pos(), exit, stack);
                if (accepted > 0) {
                    return accepted;
                }
            }
            first = false;
        }
        return 0;
    }

    /**
     * Returns the energy taken by the first target that accepts any; this may be part of the
     * amount, and the rest is not sent on.
     */
    public static int dispatchEnergy(ServerLevel level, BlockPos start, Direction entrySide, int amount) {
        if (amount <= 0) {
            return 0;
        }

        ensureGraphForDispatch(level, start);

        boolean first = true;
        for (FreightVisit visit : traverse(level, start)) {
            for (Direction exit : visit.exitDirections(first ? entrySide : null)) {
                int accepted = tryEnergyExit(level, visit.pos(), exit, amount);
                if (accepted > 0) {
                    return accepted;
                }
            }
            first = false;
        }
        return 0;
    }

    /**
     * Several dispatches from one start pipe in the same tick share a single rebuild. Different
     * start pipes in the same network each rescan.
     */
    private static void ensureGraphForDispatch(ServerLevel level, BlockPos start) {
        long key = start.asLong();
        Map<Long, Long> rebuilds = LAST_REBUILDS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        long gameTime = level.getGameTime();
        Long lastRebuild = rebuilds.get(key);
        if (lastRebuild != null && lastRebuild == gameTime) {
            return;
        }

        rebuildConnectedGraph(level, start);
        rebuilds.put(key, gameTime);
    }

    /**
     * Rescans the world breadth-first from start, reading block entities and loading chunks as
     * needed, and merges the result into the stored graph. If start is not a freight pipe, nothing
     * is recorded and the graph stays as it was.
     */
    private static void rebuildConnectedGraph(ServerLevel level, BlockPos start) {
        Map<Long, Set<Long>> network = NETWORKS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        Map<Long, Set<Long>> rebuilt = new HashMap<>();
        queue.add(start);

        // The cap counts visited positions, including non-pipes, so a large network is only partly
        // refreshed in one call.
        while (!queue.isEmpty() && visited.size() < MAX_FREIGHT_SCAN_NODES) {
            BlockPos current = queue.remove();
            long key = current.asLong();
            if (!visited.add(key)) {
                continue;
            }
            // A position that is not a freight pipe is still marked visited, but it gets no entry
            // and its neighbors are not queued.
            if (!(level.getBlockEntity(current) instanceof PipeBlockEntity pipe) || !pipe.definition().isFreight()) {
                continue;
            }

            Set<Long> neighbors = rebuilt.computeIfAbsent(key, ignored -> new HashSet<>());
            for (Direction direction : DIRECTIONS) {
                BlockPos neighborPos = current.relative(direction);
                if (!level.hasChunkAt(neighborPos)) {
                    // Loads the neighbor's chunk so the block entity check below reads the real
                    // block instead of failing on an unloaded one.
                    level.getChunk(neighborPos.getX() >> 4, neighborPos.getZ() >> 4);
                }
                if (!(level.getBlockEntity(neighborPos) instanceof PipeBlockEntity neighborPipe)) {
                    continue;
                }
                if (!neighborPipe.definition().isFreight()) {
                    continue;
                }

                long neighborKey = neighborPos.asLong();
                neighbors.add(neighborKey);
                // Records the link on both ends at once, so a neighbor left unvisited because of
                // the cap still gets its back-link.
                rebuilt.computeIfAbsent(neighborKey, ignored -> new HashSet<>()).add(key);
                if (!visited.contains(neighborKey)) {
                    queue.add(neighborPos);
                }
            }
        }

        // Only nodes reached in this scan are rewritten; stale back-links from the old adjacency
        // of each are removed first. Queued pipes past the cap only gain their back-links.
        for (Map.Entry<Long, Set<Long>> entry : rebuilt.entrySet()) {
            long key = entry.getKey();
            if (!visited.contains(key)) {
                network.computeIfAbsent(key, ignored -> new HashSet<>()).addAll(entry.getValue());
                continue;
            }
            Set<Long> existing = network.getOrDefault(key, Set.of());
            for (long removedNeighbor : existing) {
                if (entry.getValue().contains(removedNeighbor)) {
                    continue;
                }
                Set<Long> neighborSet = network.get(removedNeighbor);
                if (neighborSet != null) {
                    neighborSet.remove(key);
                    if (neighborSet.isEmpty()) {
                        network.remove(removedNeighbor);
                    }
                }
            }
            network.put(key, new HashSet<>(entry.getValue()));
        }
    }

    /**
     * Delivers into the block beyond the exit, entering through the opposite face. A freight pipe,
     * or a pipe without item support, refuses. Any other pipe decides through acceptFreightItem.
     */
    private static boolean tryItemExit(ServerLevel level, BlockPos freightPos, Direction exit, ItemStack stack) {
        BlockPos targetPos = freightPos.relative(exit);
        if (!level.hasChunkAt(targetPos)) {
            level.getChunk(targetPos.getX() >> 4, targetPos.getZ() >> 4);
        }
        if (level.getBlockEntity(targetPos) instanceof PipeBlockEntity pipe) {
            if (pipe.definition().isFreight() || !pipe.definition().supportsItems()) {
                return false;
            }
            return pipe.acceptFreightItem(stack, exit.getOpposite());
        }

        // Handlers are tried in the order getItemHandlers returns them, so side-specific handlers
        // come before null-side ones.
        for (IItemHandler handler : ExternalCapabilityUtils.getItemHandlers(level, targetPos, exit.getOpposite())) {
            // Only insert when the whole stack fits, so a partial insert is never left behind
            if (ItemHandlerHelper.insertItem(handler, stack, true).isEmpty()
                    && ItemHandlerHelper.insertItem(handler, stack, false).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * External handlers are filled in two steps: a simulate, then an execute of only the simulated
     * amount. Example: with a 1000 mB stack and a simulate of 250, a 250 mB copy is executed and
     * 250 is returned.
     */
    private static int tryFluidExit(ServerLevel level, BlockPos freightPos, Direction exit, FluidStack stack) {
        BlockPos targetPos = freightPos.relative(exit);
        if (!level.hasChunkAt(targetPos)) {
            level.getChunk(targetPos.getX() >> 4, targetPos.getZ() >> 4);
        }
        if (level.getBlockEntity(targetPos) instanceof PipeBlockEntity pipe) {
            if (pipe.definition().isFreight() || !pipe.definition().supportsFluid()) {
                return 0;
            }
            return pipe.acceptFreightFluid(stack);
        }

        // A handler that simulates zero is skipped, and so is one whose execute fills nothing, so
        // the next handler can still take the fluid.
        for (IFluidHandler handler : ExternalCapabilityUtils.getFluidHandlers(level, targetPos, exit.getOpposite())) {
            int accepted = handler.fill(stack, IFluidHandler.FluidAction.SIMULATE);
            if (accepted <= 0) {
                continue;
            }
            int executed = handler.fill(stack.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
            if (executed > 0) {
                return executed;
            }
        }
        return 0;
    }

    /**
     * Same simulate-then-execute order as for fluids. Example: with 100 offered and 40 simulated,
     * min(100, 40) = 40 is executed and returned.
     */
    private static int tryEnergyExit(ServerLevel level, BlockPos freightPos, Direction exit, int amount) {
        BlockPos targetPos = freightPos.relative(exit);
        if (!level.hasChunkAt(targetPos)) {
            level.getChunk(targetPos.getX() >> 4, targetPos.getZ() >> 4);
        }
        if (level.getBlockEntity(targetPos) instanceof PipeBlockEntity pipe) {
            if (pipe.definition().isFreight() || !pipe.definition().supportsEnergy()) {
                return 0;
            }
            return pipe.acceptFreightEnergy(amount);
        }

        for (IEnergyStorage storage : ExternalCapabilityUtils.getEnergyStorages(level, targetPos, exit.getOpposite())) {
            int accepted = storage.receiveEnergy(amount, true);
            if (accepted > 0) {
                int executed = storage.receiveEnergy(Math.min(amount, accepted), false);
                if (executed > 0) {
                    return executed;
                }
            }
        }
        return 0;
    }

    /**
     * Walks only the stored graph, without checking blocks. The start comes first even with no
     * entry, and other nodes follow in breadth order. A node queued twice is dropped by the
     * visited set.
     */
    private static List<FreightVisit> traverse(ServerLevel level, BlockPos start) {
        Map<Long, Set<Long>> network = NETWORKS.getOrDefault(level.dimension(), Map.of());
        List<FreightVisit> visits = new ArrayList<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(start);

        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            long key = current.asLong();
            if (!visited.add(key)) {
                continue;
            }

            visits.add(new FreightVisit(current));
            for (long neighbor : network.getOrDefault(key, Set.of())) {
                queue.add(BlockPos.of(neighbor));
            }
        }

        return visits;
    }

    /**
     * Wraps one visited pipe position. exitDirections gives all six directions, minus entrySide
     * when it is not null.
     */
    private record FreightVisit(BlockPos pos) {
        private EnumSet<Direction> exitDirections(Direction entrySide) {
            EnumSet<Direction> exits = EnumSet.noneOf(Direction.class);
            for (Direction direction : DIRECTIONS) {
                if (entrySide != null && Objects.equals(direction, entrySide)) {
                    continue;
                }
                exits.add(direction);
            }
            return exits;
        }
    }
}
