/*
 * Binds capabilities to handler getters on two block entity types and passes the queried side
 * straight through. The pipe block entity gets item, energy and fluid capabilities, and the debug
 * block entity gets energy and fluid. This method must run inside RegisterCapabilitiesEvent, which
 * comes after block entity types are registered, so the get() calls on ModBlockEntities resolve.
 */
package com.valmerio.pipes.registry;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class ModCapabilities {
    private ModCapabilities() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.PIPE.get(),
                (blockEntity, side) -> blockEntity.getCapabilityItemHandler(side)
        );
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                ModBlockEntities.PIPE.get(),
                (blockEntity, side) -> blockEntity.getCapabilityEnergyHandler(side)
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                ModBlockEntities.PIPE.get(),
                (blockEntity, side) -> blockEntity.getCapabilityFluidHandler(side)
        );
        // This method registers no item provider for the debug entity; it only exposes energy and
        // fluid handlers.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                ModBlockEntities.DEBUG_CAPABILITY.get(),
                (blockEntity, side) -> blockEntity.getEnergyHandler(side)
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                ModBlockEntities.DEBUG_CAPABILITY.get(),
                (blockEntity, side) -> blockEntity.getFluidHandler(side)
        );
    }
}
