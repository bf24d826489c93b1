/*
 * Gathers every item, fluid or energy handler that a block exposes at a position, for one side.
 * Each query asks the platform capability for the given side and then for a null side, adapts
 * resource-based handlers to the older handler interfaces, and drops nulls and duplicates. The
 * static initializer tries once, by reflection, to find an extra set of capabilities in classes
 * loaded by name. When that succeeds, those capabilities are queried after the platform ones, so
 * each list holds side-specific results first, then null-side results, then the optional ones.
 */
package com.valmerio.pipes.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

public final class ExternalCapabilityUtils {
    /**
     * Each of these four stays null if the reflective lookup failed, or if the holder's block()
     * result was not a BlockCapability.
     */
    private static final BlockCapability<?, ?> MEK_ITEM_CAPABILITY;
    private static final BlockCapability<?, ?> MEK_FLUID_CAPABILITY;
    private static final BlockCapability<?, ?> MEK_ENERGY_CAPABILITY;
    private static final BlockCapability<?, ?> MEK_STRICT_ENERGY_CAPABILITY;
    /**
     * Builds an IEnergyStorage view around a strict energy handler; it is only set when its class
     * and constructor were found.
     */
    private static final Constructor<?> MEK_FORGE_ENERGY_INTEGRATION_CTOR;
    /**
     * This is true when the initializer threw no ReflectiveOperationException. Individual
     * capability fields can still be null, so the lookups below check them again.
     */
    private static final boolean MEK_CAPABILITIES_AVAILABLE;

    static {
        BlockCapability<?, ?> mekItemCapability = null;
        BlockCapability<?, ?> mekFluidCapability = null;
        BlockCapability<?, ?> mekEnergyCapability = null;
        BlockCapability<?, ?> mekStrictEnergyCapability = null;
        Constructor<?> mekForgeEnergyIntegrationCtor = null;
        boolean available = false;

        // Steps run in order, and a failure keeps whatever was assigned before it. For example, if
        // the constructor lookup fails, the four capabilities are still stored but the flag stays
        // false, so callers never use them.
        try {
            Class<?> capabilitiesClass = Class.forName("mekanism.common.capabilities.Capabilities");
            // get(null) reads the static fields; a missing class or field throws and ends the try
            // block.
            Object itemCapability = capabilitiesClass.getField("ITEM").get(null);
            Object fluidCapability = capabilitiesClass.getField("FLUID").get(null);
            Object energyCapability = capabilitiesClass.getField("ENERGY").get(null);
            Object strictEnergyCapability = capabilitiesClass.getField("STRICT_ENERGY").get(null);

            mekItemCapability = resolveBlockCapability(itemCapability);
            mekFluidCapability = resolveBlockCapability(fluidCapability);
            mekEnergyCapability = resolveBlockCapability(energyCapability);
            mekStrictEnergyCapability = resolveBlockCapability(strictEnergyCapability);

            mekForgeEnergyIntegrationCtor = Class.forName("mekanism.common.integration.energy.forgeenergy.ForgeEnergyIntegration")
                    .getDeclaredConstructor(Class.forName("mekanism.api.energy.IStrictEnergyHandler"));
            // getDeclaredConstructor can return a non-public constructor, so access is opened for
            // the later newInstance calls.
            mekForgeEnergyIntegrationCtor.setAccessible(true);
            available = true;
        } catch (ReflectiveOperationException ignored) {
        }

        MEK_ITEM_CAPABILITY = mekItemCapability;
        MEK_FLUID_CAPABILITY = mekFluidCapability;
        MEK_ENERGY_CAPABILITY = mekEnergyCapability;
        MEK_STRICT_ENERGY_CAPABILITY = mekStrictEnergyCapability;
        MEK_FORGE_ENERGY_INTEGRATION_CTOR = mekForgeEnergyIntegrationCtor;
        MEK_CAPABILITIES_AVAILABLE = available;
    }

    private ExternalCapabilityUtils() {
    }

    /**
     * Calls the holder's public no-arg block() method and keeps the result only if it is a
     * BlockCapability; any other value yields null.
     */
    private static BlockCapability<?, ?> resolveBlockCapability(Object capabilityHolder) throws ReflectiveOperationException {
        Method blockMethod = capabilityHolder.getClass().getMethod("block");
        Object value = blockMethod.invoke(capabilityHolder);
        return value instanceof BlockCapability<?, ?> capability ? capability : null;
    }

    /**
     * Makes up to four lookups. If the side-specific and null-side queries return an equal
     * handler, addDistinct keeps one copy, so the list has one entry.
     */
    public static List<IItemHandler> getItemHandlers(Level level, BlockPos pos, Direction side) {
        List<IItemHandler> handlers = new ArrayList<>(4);
        addDistinct(handlers, wrapItemHandler(getCapabilitySafely(level, pos, side, Capabilities.Item.BLOCK)));
        addDistinct(handlers, wrapItemHandler(getCapabilitySafely(level, pos, null, Capabilities.Item.BLOCK)));
        if (MEK_CAPABILITIES_AVAILABLE) {
            addDistinct(handlers, getMekanismCapability(level, pos, side, MEK_ITEM_CAPABILITY, IItemHandler.class));
            addDistinct(handlers, getMekanismCapability(level, pos, null, MEK_ITEM_CAPABILITY, IItemHandler.class));
        }
        return handlers;
    }

    public static List<IFluidHandler> getFluidHandlers(Level level, BlockPos pos, Direction side) {
        List<IFluidHandler> handlers = new ArrayList<>(4);
        addDistinct(handlers, wrapFluidHandler(getCapabilitySafely(level, pos, side, Capabilities.Fluid.BLOCK)));
        addDistinct(handlers, wrapFluidHandler(getCapabilitySafely(level, pos, null, Capabilities.Fluid.BLOCK)));
        if (MEK_CAPABILITIES_AVAILABLE) {
            addDistinct(handlers, getMekanismCapability(level, pos, side, MEK_FLUID_CAPABILITY, IFluidHandler.class));
            addDistinct(handlers, getMekanismCapability(level, pos, null, MEK_FLUID_CAPABILITY, IFluidHandler.class));
        }
        return handlers;
    }

    /**
     * Makes up to six lookups: two platform, two optional, and two strict-energy handlers wrapped
     * as IEnergyStorage.
     */
    public static List<IEnergyStorage> getEnergyStorages(Level level, BlockPos pos, Direction side) {
        List<IEnergyStorage> storages = new ArrayList<>(6);
        addDistinct(storages, wrapEnergyStorage(getCapabilitySafely(level, pos, side, Capabilities.Energy.BLOCK)));
        addDistinct(storages, wrapEnergyStorage(getCapabilitySafely(level, pos, null, Capabilities.Energy.BLOCK)));
        if (MEK_CAPABILITIES_AVAILABLE) {
            addDistinct(storages, getMekanismCapability(level, pos, side, MEK_ENERGY_CAPABILITY, IEnergyStorage.class));
            addDistinct(storages, getMekanismCapability(level, pos, null, MEK_ENERGY_CAPABILITY, IEnergyStorage.class));
            addDistinct(storages, getWrappedStrictEnergy(level, pos, side));
            addDistinct(storages, getWrappedStrictEnergy(level, pos, null));
        }
        return storages;
    }

    /**
     * Builds the whole handler list only to test whether it is empty, so each call does every
     * lookup.
     */
    public static boolean hasAnyItemHandler(Level level, BlockPos pos, Direction side) {
        return !getItemHandlers(level, pos, side).isEmpty();
    }

    public static boolean hasAnyFluidHandler(Level level, BlockPos pos, Direction side) {
        return !getFluidHandlers(level, pos, side).isEmpty();
    }

    public static boolean hasAnyEnergyStorage(Level level, BlockPos pos, Direction side) {
        return !getEnergyStorages(level, pos, side).isEmpty();
    }

    /**
     * The unchecked cast lets a wildcard capability go through the shared lookup. isInstance then
     * returns null for values that do not implement the expected interface.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getMekanismCapability(Level level, BlockPos pos, Direction side, BlockCapability<?, ?> capability, Class<T> type) {
        if (capability == null) {
            return null;
        }

        Object value = getCapabilitySafely(level, pos, side, (BlockCapability<Object, Direction>) capability);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * Queries the strict energy capability and wraps the handler with the reflected constructor. A
     * failed construction, or a missing capability or constructor, gives null.
     */
    private static IEnergyStorage getWrappedStrictEnergy(Level level, BlockPos pos, Direction side) {
        if (MEK_STRICT_ENERGY_CAPABILITY == null || MEK_FORGE_ENERGY_INTEGRATION_CTOR == null) {
            return null;
        }

        Object handler = getCapabilitySafely(level, pos, side, (BlockCapability<Object, Direction>) MEK_STRICT_ENERGY_CAPABILITY);
        if (handler == null) {
            return null;
        }

        try {
            return (IEnergyStorage) MEK_FORGE_ENERGY_INTEGRATION_CTOR.newInstance(handler);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Skips nulls and handlers already present by equals. The linear contains is cheap on lists of
     * at most six.
     */
    private static <T> void addDistinct(List<T> values, T value) {
        if (value != null && !values.contains(value)) {
            values.add(value);
        }
    }

    /**
     * The raw capability type lets any capability be queried through one method. A
     * ClassCastException raised during the lookup counts as no handler, while other exceptions
     * propagate.
     */
    private static Object getCapabilitySafely(Level level, BlockPos pos, Direction side, BlockCapability capability) {
        try {
            return level.getCapability(capability, pos, side);
        } catch (ClassCastException ignored) {
            return null;
        }
    }

    /**
     * A handler that already implements IItemHandler is returned as it is. A ResourceHandler is
     * adapted with IItemHandler.of, and anything else, including null, gives null.
     */
    private static IItemHandler wrapItemHandler(Object handler) {
        if (handler instanceof IItemHandler itemHandler) {
            return itemHandler;
        }

        return handler instanceof ResourceHandler<?> resourceHandler ? IItemHandler.of((ResourceHandler) resourceHandler) : null;
    }

    /**
     * Same rule as for items: a native IFluidHandler is passed through, a ResourceHandler is
     * adapted, and anything else gives null.
     */
    private static IFluidHandler wrapFluidHandler(Object handler) {
        if (handler instanceof IFluidHandler fluidHandler) {
            return fluidHandler;
        }

        return handler instanceof ResourceHandler<?> resourceHandler ? IFluidHandler.of((ResourceHandler) resourceHandler) : null;
    }

    /**
     * A native IEnergyStorage is passed through, an EnergyHandler is adapted with
     * IEnergyStorage.of, and anything else gives null.
     */
    private static IEnergyStorage wrapEnergyStorage(Object handler) {
        if (handler instanceof IEnergyStorage energyStorage) {
            return energyStorage;
        }

        return handler instanceof EnergyHandler energyHandler ? IEnergyStorage.of(energyHandler) : null;
    }
}
