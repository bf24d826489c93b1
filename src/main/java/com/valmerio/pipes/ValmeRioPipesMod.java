/*
 * Runs once, as the mod's constructor, with the mod event bus and container. It hands the bus to
 * each registry holder in a fixed order and registers the configs on the container. It adds
 * listeners for capability registration, Create compatibility capabilities and the network
 * payload. Client setup is called only when the loader reports a client distribution, so a
 * dedicated server never calls it.
 */
package com.valmerio.pipes;

import com.valmerio.pipes.client.ValmeRioPipesClient;
import com.valmerio.pipes.compat.CreateCompatHooks;
import com.valmerio.pipes.config.ModConfigs;
import com.valmerio.pipes.network.SetEmeraldFluidFilterPayload;
import com.valmerio.pipes.registry.ModBlockEntities;
import com.valmerio.pipes.registry.ModBlocks;
import com.valmerio.pipes.registry.ModCapabilities;
import com.valmerio.pipes.registry.ModItems;
import com.valmerio.pipes.registry.ModMenuTypes;
import com.valmerio.pipes.registry.ModSounds;
import com.valmerio.pipes.registry.ModTabs;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point: queues every registry on the mod bus and hooks up capabilities, the payload and,
 * on the client, screens and renderers.
 */
@Mod("valmerio_pipes")
public final class ValmeRioPipesMod {
    /**
     * A single logger named after the mod id, public so other classes can share it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("valmerio_pipes");

    public ValmeRioPipesMod(IEventBus modEventBus, ModContainer modContainer) {
        // Blocks come first: the item and block entity registries resolve block holders.
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModMenuTypes.register(modEventBus);
        ModSounds.register(modEventBus);
        ModTabs.register(modEventBus);
        ModConfigs.register(modContainer);
        // These method references are only queued here; each one runs later, when the bus posts
        // the event type its parameter names.
        modEventBus.addListener(ModCapabilities::register);
        modEventBus.addListener(CreateCompatHooks::registerCapabilities);
        // Unlike the listener line above it, this call runs immediately and receives the bus
        // itself.
        CreateCompatHooks.register(modEventBus);
        modEventBus.addListener(ValmeRioPipesMod::registerPayloads);
        if (FMLEnvironment.getDist().isClient()) {
            ValmeRioPipesClient.init(modEventBus);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Payloads sit under registrar version "1". This one is registered play-to-server only, so
        // it travels from client to server, is decoded with STREAM_CODEC, and then reaches handle.
        event.registrar("1").playToServer(
                SetEmeraldFluidFilterPayload.TYPE,
                SetEmeraldFluidFilterPayload.STREAM_CODEC,
                SetEmeraldFluidFilterPayload::handle);
    }
}
