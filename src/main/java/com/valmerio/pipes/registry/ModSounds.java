/*
 * Registers the mod's sound events on a deferred register, each built from a dotted path by the
 * private register helper. The public register overload that takes an IEventBus attaches the
 * register to the mod bus. The String overload only queues entries.
 */
package com.valmerio.pipes.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Each sound has a registry id with underscores and an event location with dots, so "pipe.place"
 * registers as "pipe_place" but plays as "valmerio_pipes:pipe.place".
 */
public final class ModSounds {
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "valmerio_pipes");

    public static final DeferredHolder<SoundEvent, SoundEvent> PIPE_PLACE = register("pipe.place");
    public static final DeferredHolder<SoundEvent, SoundEvent> FREIGHT_PIPE_PLACE = register("freight_pipe.place");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENERGY_PIPE_HUM = register("energy_pipe.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> PIPE_WRENCH_USE = register("pipe_wrench.use");
    public static final DeferredHolder<SoundEvent, SoundEvent> PIPE_PLANNER_ANCHOR = register("pipe_planner.anchor");
    public static final DeferredHolder<SoundEvent, SoundEvent> PIPE_PLANNER_BUILD = register("pipe_planner.build");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOID_PIPE_CONSUME = register("void_pipe.consume");

    private ModSounds() {
    }

    /**
     * Because dots become underscores, paths such as "pipe.place" and "pipe_place" would both ask
     * for the id "pipe_place". The location is built once outside the supplier, so the lambda only
     * captures it.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String path) {
        String id = path.replace('.', '_');
        Identifier location = Identifier.fromNamespaceAndPath("valmerio_pipes", path);
        // A variable-range event has its hearing distance scale with the volume it is played at,
        // instead of using a fixed range.
        return SOUND_EVENTS.register(id, () -> SoundEvent.createVariableRangeEvent(location));
    }

    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
