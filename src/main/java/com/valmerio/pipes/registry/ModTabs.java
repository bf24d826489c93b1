/*
 * Registers the mod's single creative tab and fills it lazily: its icon and contents are read
 * through suppliers, so items are looked up only when the tab needs them. Pipe block items come
 * first in PipeDefinition order, then the wrench, planner, sealant and flux coil.
 * CreateCompatHooks then receives the same output to append further entries.
 */
package com.valmerio.pipes.registry;

import com.valmerio.pipes.compat.CreateCompatHooks;
import com.valmerio.pipes.pipe.PipeDefinition;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "valmerio_pipes");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.valmerio_pipes"))
                    .icon(() -> new ItemStack(ModItems.PIPE_BLOCK_ITEMS.get(PipeDefinition.FREIGHT).get()))
                    .displayItems((parameters, output) -> {
                        // Iterating values() keeps the listing in enum declaration order; each
                        // lookup finds an entry because ModItems adds one for every constant.
                        for (PipeDefinition definition : PipeDefinition.values()) {
                            output.accept(ModItems.PIPE_BLOCK_ITEMS.get(definition).get());
                        }
                        output.accept(ModItems.PIPE_WRENCH.get());
                        output.accept(ModItems.PIPE_PLANNER.get());
                        output.accept(ModItems.PIPE_SEALANT.get());
                        output.accept(ModItems.FLUX_COIL.get());
                        CreateCompatHooks.acceptCreativeTabItems(output);
                    })
                    .build()
    );

    private ModTabs() {
    }

    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
