// Stand-in for NeoForge's ItemCapability: handlers that items offer, answered by the providers
// registered for each item.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class ItemCapability<T, C> {
    private final String name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

    private ItemCapability(String name) {
        this.name = name;
    }

    /**
     * Always builds a new instance, unlike NeoForge, where create returns the existing capability
     * for a name already created.
     */
    public static <T, C> ItemCapability<T, C> create(String name) {
        return new ItemCapability<>(name);
    }

    public String name() {
        return name;
    }

    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.put(item, provider);
    }

    public @Nullable T getCapability(ItemStack stack, C context) {
        ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }
}
