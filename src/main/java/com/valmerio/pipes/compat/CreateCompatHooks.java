/*
 * Forwards three mod-setup steps to the Create compatibility registry, but only when the Create
 * mod is loaded. The registry is named by string and reached by reflection, so its class, and
 * through it the Create classes it uses, is only loaded by Class.forName after the check passes. A
 * missing class or method, or a failing hook, is logged and swallowed, so setup continues without
 * the Create content.
 */
package com.valmerio.pipes.compat;

import com.valmerio.pipes.ValmeRioPipesMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class CreateCompatHooks {
    private static final String CREATE_MOD_ID = "create";
    private static final String REGISTRY_CLASS = "com.valmerio.pipes.compat.create.CreateCompatRegistry";

    private CreateCompatHooks() {
    }

    public static void register(IEventBus modEventBus) {
        if (isCreateLoaded()) {
            invoke("register", new Class<?>[]{IEventBus.class}, modEventBus);
        }
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        if (isCreateLoaded()) {
            invoke("registerCapabilities", new Class<?>[]{RegisterCapabilitiesEvent.class}, event);
        }
    }

    public static void acceptCreativeTabItems(CreativeModeTab.Output output) {
        if (isCreateLoaded()) {
            invoke("acceptCreativeTabItems", new Class<?>[]{CreativeModeTab.Output.class}, output);
        }
    }

    private static boolean isCreateLoaded() {
        return ModList.get().isLoaded(CREATE_MOD_ID);
    }

    /**
     * getMethod finds only public methods with exactly these parameter types, and invoke with a
     * null receiver requires the method to be static.
     */
    private static void invoke(String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> registryClass = Class.forName(REGISTRY_CLASS);
            Method method = registryClass.getMethod(methodName, parameterTypes);
            method.invoke(null, args);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException exception) {
            // Lookup failures are logged, not rethrown, so a missing hook disables that feature
            // rather than crashing mod loading.
            ValmeRioPipesMod.LOGGER.error("Create compatibility hook {} is unavailable", methodName, exception);
        } catch (InvocationTargetException exception) {
            // The exception thrown inside the hook is wrapped by reflection, so its cause is
            // logged to show the real error.
            ValmeRioPipesMod.LOGGER.error("Create compatibility hook {} failed", methodName, exception.getCause());
        }
    }
}
