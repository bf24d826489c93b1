/*
 * Carries a block position and an item stack from client to server to set an emerald fluid pipe's
 * filter item. The codec writes the position, then the stack, and rebuilds the record in the same
 * order. The handler queues its work with enqueueWork. It applies the stack only when the sender
 * is a server player whose open menu is an emerald fluid pipe menu at the same block position.
 */
package com.valmerio.pipes.network;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.menu.EmeraldFluidPipeMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetEmeraldFluidFilterPayload(BlockPos pos, ItemStack stack) implements CustomPacketPayload {
    public static final Type<SetEmeraldFluidFilterPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("valmerio_pipes", "set_emerald_fluid_filter"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetEmeraldFluidFilterPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            SetEmeraldFluidFilterPayload::pos,
            ItemStack.STREAM_CODEC,
            SetEmeraldFluidFilterPayload::stack,
            SetEmeraldFluidFilterPayload::new);

    @Override
    public Type<SetEmeraldFluidFilterPayload> type() {
        return TYPE;
    }

    public static void handle(SetEmeraldFluidFilterPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof EmeraldFluidPipeMenu menu) {
                PipeBlockEntity pipe = menu.getPipe();
                // If the position differs from the open menu's pipe, the packet is dropped, so a
                // stale or mismatched request changes nothing.
                if (!pipe.getBlockPos().equals(payload.pos())) {
                    return;
                }
                pipe.applyEmeraldFluidFilterItem(payload.stack());
            }
        });
    }
}
