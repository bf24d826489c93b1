// Stand-in for NeoForge's ClientPacketDistributor: sends a payload to the server, encoded and
// decoded through its stream codec, and runs the registered handler for the sending player.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClientPacketDistributor {
    private static Player serverPlayer;

    private ClientPacketDistributor() {
    }

    public static void connect(Player player) {
        serverPlayer = player;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        deliver(PayloadRegistrar.SERVERBOUND.get(payload.type()), payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, (T) payload);
        T received = ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).decode(buffer);
        registration.handler().handle(received, new IPayloadContext() {
            @Override
            public Player player() {
                // Null until connect is called.
                return serverPlayer;
            }

            @Override
            public void enqueueWork(Runnable work) {
                // Runs the work at once on the caller's thread, unlike NeoForge, which queues it
                // for the main thread.
                work.run();
            }
        });
    }
}
