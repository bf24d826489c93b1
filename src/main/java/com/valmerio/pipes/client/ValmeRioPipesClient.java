/*
 * Wires the client side of the pipes mod into NeoForge. init takes the mod event bus and
 * subscribes two private handlers there: one pairs each of four pipe menu types with a screen
 * constructor, and one binds the pipe block entity type to its renderer. The same call subscribes
 * the planner outline hook and the energy pipe sound tick on the global game bus. init has to run
 * before those registration events fire, since a listener only receives events that are posted
 * after it is added.
 */
package com.valmerio.pipes.client;

import com.valmerio.pipes.client.render.PipeBlockEntityRenderer;
import com.valmerio.pipes.client.render.PipePlannerPreviewRenderer;
import com.valmerio.pipes.client.screen.DiamondPipeScreen;
import com.valmerio.pipes.client.screen.EmeraldFluidPipeScreen;
import com.valmerio.pipes.client.screen.EmeraldItemPipeScreen;
import com.valmerio.pipes.client.screen.WoodenPipeScreen;
import com.valmerio.pipes.client.sound.EnergyPipeAmbientSoundManager;
import com.valmerio.pipes.registry.ModBlockEntities;
import com.valmerio.pipes.registry.ModMenuTypes;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side mod initializer: registers the pipe menu screens and block entity renderer on the mod bus,
 * and the planner preview and energy pipe ambient sound listeners on the game bus.
 */
public final class ValmeRioPipesClient {
    private ValmeRioPipesClient() {
    }

    public static void init(IEventBus modEventBus) {
        // Screen and renderer registration are mod-bus events, so these listeners go on the bus
        // passed in rather than on the game bus.
        modEventBus.addListener(ValmeRioPipesClient::registerScreens);
        modEventBus.addListener(ValmeRioPipesClient::registerRenderers);
        // Block outline extraction and client ticks are game events, hence NeoForge.EVENT_BUS
        // instead of the mod bus.
        NeoForge.EVENT_BUS.addListener(PipePlannerPreviewRenderer::onExtractBlockOutline);
        NeoForge.EVENT_BUS.addListener(EnergyPipeAmbientSoundManager::onClientTick);
    }

    private static void registerScreens(RegisterMenuScreensEvent event) {
        // Each lambda turns an opened menu of that type, the player inventory and the title into a
        // new screen instance.
        event.register(ModMenuTypes.DIAMOND_PIPE.get(), (menu, playerInventory, title) -> new DiamondPipeScreen(menu, playerInventory, title));
        event.register(ModMenuTypes.WOODEN_PIPE.get(), (menu, playerInventory, title) -> new WoodenPipeScreen(menu, playerInventory, title));
        event.register(ModMenuTypes.EMERALD_ITEM_PIPE.get(), (menu, playerInventory, title) -> new EmeraldItemPipeScreen(menu, playerInventory, title));
        event.register(ModMenuTypes.EMERALD_FLUID_PIPE.get(), (menu, playerInventory, title) -> new EmeraldFluidPipeScreen(menu, playerInventory, title));
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference receives the renderer context supplied by the event.
        event.registerBlockEntityRenderer(ModBlockEntities.PIPE.get(), PipeBlockEntityRenderer::new);
    }
}
