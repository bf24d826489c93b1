// Stand-in for Minecraft's ServerLevel: the server's level, which keeps a client level's copy in
// step (block changes and block entity update packets), as the network does in the game.
package net.minecraft.server.level;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Block entity update packets are handled at once on the calling thread, straight into the client
 * level, with no connection or queue between.
 */
public final class ServerLevel extends Level {
    private @Nullable ClientLevel client;

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension, false);
    }

    public void setClient(@Nullable ClientLevel client) {
        this.client = client;
    }

    @Override
    protected void blockChanged(BlockPos pos, int flags) {
        if (client != null && (flags & Block.UPDATE_CLIENTS) != 0) {
            BlockState current = getBlockState(pos);
            client.setBlock(pos, current, 0);
            sendBlockUpdated(pos, current, current, flags);
        }
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        if (client == null || blockEntity == null) {
            return;
        }
        Packet<ClientGamePacketListener> packet = blockEntity.getUpdatePacket();
        if (packet != null) {
            ClientLevel target = client;
            packet.handle(() -> target);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (client != null) {
            client.setGameTime(gameTime);
        }
    }
}
