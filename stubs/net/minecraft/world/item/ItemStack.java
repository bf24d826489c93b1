// Stand-in for Minecraft's ItemStack: an item, a count and data components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.ItemCapability;

import org.jspecify.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * Item id, count and custom data; an empty stack is an empty tag.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::save, tag -> Optional.of(load(tag)));
    /**
     * Carries only the count and the item id; Minecraft's stream codec also sends the stack's data
     * components, so components set here are lost on a round trip.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                buffer.writeInt(stack.getCount());
                if (!stack.isEmpty()) {
                    buffer.writeUtf(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
                }
            },
            buffer -> {
                int count = buffer.readInt();
                return count <= 0 ? EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(buffer.readUtf())), count);
            });

    private final @Nullable Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private static CompoundTag save(ItemStack stack) {
        // Writes only the custom data component, where Minecraft's codec saves every component the
        // stack changed.
        CompoundTag tag = new CompoundTag();
        if (!stack.isEmpty()) {
            tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
            tag.putInt("count", stack.count);
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data != null) {
                tag.put("custom_data", data.copyTag());
            }
        }
        return tag;
    }

    private static ItemStack load(CompoundTag tag) {
        Item item = tag.getString("id").map(id -> BuiltInRegistries.ITEM.getValue(Identifier.parse(id))).orElse(null);
        if (item == null) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
        tag.getCompound("custom_data").ifPresent(data -> stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data)));
        return stack;
    }

    public boolean isEmpty() {
        return item == null || count <= 0 || item == Items.AIR;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public ItemStack split(int amount) {
        ItemStack taken = copyWithCount(Math.min(amount, getCount()));
        shrink(taken.getCount());
        return taken;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    public void remove(DataComponentType<?> type) {
        components.remove(type);
    }

    public Component getHoverName() {
        // Always the item's name; Minecraft shows a custom name component first when the stack has
        // one.
        return getItem().getName();
    }

    public <T, C> @Nullable T getCapability(ItemCapability<T, C> capability, C context) {
        return isEmpty() ? null : capability.getCapability(this, context);
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        // Only the name and the item's own hover text; Minecraft also adds lines for components
        // such as enchantments.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, TooltipDisplay.DEFAULT, lines::add, flag);
        return lines;
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return isSameItem(first, second) && (first.isEmpty() && second.isEmpty() || Objects.equals(first.components, second.components));
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
