/*
 * Tracks teleport pipe endpoints in static maps keyed by server, then by channel (pipe definition
 * plus frequency), then by endpoint (dimension plus packed position). syncEndpoint records a pipe,
 * and removeEndpoint strips a position from every channel and prunes emptied maps. Lookups first
 * re-sync the source, then check each stored endpoint against the loaded world and evict stale
 * ones. A pipe has a peer only when exactly two loaded endpoints share its channel.
 */
package com.valmerio.pipes.teleport;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.pipe.PipeDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class TeleportNetworkManager {
    /**
     * Plain HashMaps with no locking; the Boolean values are always TRUE, so the innermost maps
     * act as sets.
     */
    private static final Map<MinecraftServer, Map<Channel, Map<Endpoint, Boolean>>> ENDPOINTS = new HashMap<>();

    private TeleportNetworkManager() {
    }

    public static void syncEndpoint(ServerLevel level, PipeBlockEntity pipe) {
        if (!pipe.definition().isTeleport()) {
            return;
        }
        Channel channel = new Channel(pipe.definition(), pipe.getTeleportFrequency());
        Endpoint endpoint = new Endpoint(level.dimension(), pipe.getBlockPos().asLong());
        // A frequency change adds a new entry but leaves the old one; findLoadedEndpoints later
        // evicts it on the frequency mismatch.
        ENDPOINTS.computeIfAbsent(level.getServer(), ignored -> new HashMap<>())
                .computeIfAbsent(channel, ignored -> new HashMap<>())
                .put(endpoint, Boolean.TRUE);
    }

    public static void removeEndpoint(ServerLevel level, BlockPos pos) {
        Map<Channel, Map<Endpoint, Boolean>> channels = ENDPOINTS.get(level.getServer());
        if (channels == null) {
            return;
        }
        Endpoint endpoint = new Endpoint(level.dimension(), pos.asLong());
        // Every channel is scanned because the caller gives only a position, not the frequency it
        // was stored under.
        Iterator<Map<Endpoint, Boolean>> iterator = channels.values().iterator();
        while (iterator.hasNext()) {
            Map<Endpoint, Boolean> endpoints = iterator.next();
            endpoints.remove(endpoint);
            if (endpoints.isEmpty()) {
                iterator.remove();
            }
        }
        if (channels.isEmpty()) {
            ENDPOINTS.remove(level.getServer());
        }
    }

    public static PipeBlockEntity findPeer(ServerLevel level, PipeBlockEntity source) {
        List<PipeBlockEntity> matches = findLoadedEndpoints(level, source);
        // One endpoint (no partner) or three or more (ambiguous) both give null.
        if (matches.size() != 2) {
            return null;
        }
        // The source is normally in the list because findLoadedEndpoints syncs it first, so the
        // other entry is the peer.
        return matches.getFirst() == source ? matches.getLast() : matches.getFirst();
    }

    public static int loadedEndpointCount(ServerLevel level, PipeBlockEntity source) {
        return findLoadedEndpoints(level, source).size();
    }

    private static List<PipeBlockEntity> findLoadedEndpoints(ServerLevel level, PipeBlockEntity source) {
        // Registers the source under its current frequency before lookup, so a pipe just placed or
        // retuned counts itself.
        syncEndpoint(level, source);
        Map<Channel, Map<Endpoint, Boolean>> channels = ENDPOINTS.get(level.getServer());
        if (channels == null) {
            return List.of();
        }
        Channel channel = new Channel(source.definition(), source.getTeleportFrequency());
        Map<Endpoint, Boolean> endpoints = channels.get(channel);
        if (endpoints == null) {
            return List.of();
        }
        List<PipeBlockEntity> matches = new ArrayList<>();
        Iterator<Endpoint> iterator = endpoints.keySet().iterator();
        while (iterator.hasNext()) {
            Endpoint endpoint = iterator.next();
            ServerLevel endpointLevel = level.getServer().getLevel(endpoint.dimension());
            BlockPos endpointPos = BlockPos.of(endpoint.pos());
            // hasChunkAt is tested before getBlockEntity so only loaded chunks are read. Endpoints
            // in unloaded chunks are evicted too and return only once syncEndpoint runs for them
            // again.
            if (endpointLevel == null
                    || !endpointLevel.hasChunkAt(endpointPos)
                    || !(endpointLevel.getBlockEntity(endpointPos) instanceof PipeBlockEntity pipe)
                    || pipe.definition() != source.definition()
                    || pipe.getTeleportFrequency() != source.getTeleportFrequency()) {
                iterator.remove();
                continue;
            }
            matches.add(pipe);
        }
        return matches;
    }

    /**
     * Record equality by value lets Channel and Endpoint serve as map keys; pos holds
     * BlockPos.asLong.
     */
    private record Channel(PipeDefinition definition, int frequency) {
    }

    private record Endpoint(ResourceKey<Level> dimension, long pos) {
    }
}
