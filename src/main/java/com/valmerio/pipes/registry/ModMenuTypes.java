/*
 * Registers four menu types, one each for the diamond, wooden, emerald item and emerald fluid pipe
 * screens. They go on a deferred menu register that builds them when registration runs on the mod
 * bus.
 */
package com.valmerio.pipes.registry;

import com.valmerio.pipes.menu.DiamondPipeMenu;
import com.valmerio.pipes.menu.EmeraldFluidPipeMenu;
import com.valmerio.pipes.menu.EmeraldItemPipeMenu;
import com.valmerio.pipes.menu.WoodenPipeMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenuTypes {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "valmerio_pipes");

    /**
     * IMenuTypeExtension.create wraps a constructor that also takes a RegistryFriendlyByteBuf, so
     * the client-side menu can read extra data the server writes when opening it. Each menu class
     * needs a constructor of that shape, and the other three entries follow the same pattern.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DiamondPipeMenu>> DIAMOND_PIPE =
            MENUS.register("diamond_pipe", () -> IMenuTypeExtension.create(DiamondPipeMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<WoodenPipeMenu>> WOODEN_PIPE =
            MENUS.register("wooden_pipe", () -> IMenuTypeExtension.create(WoodenPipeMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<EmeraldItemPipeMenu>> EMERALD_ITEM_PIPE =
            MENUS.register("emerald_item_pipe", () -> IMenuTypeExtension.create(EmeraldItemPipeMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<EmeraldFluidPipeMenu>> EMERALD_FLUID_PIPE =
            MENUS.register("emerald_fluid_pipe", () -> IMenuTypeExtension.create(EmeraldFluidPipeMenu::new));

    private ModMenuTypes() {
    }

    /**
     * This must be called with the mod event bus, or none of these holders gets bound.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
