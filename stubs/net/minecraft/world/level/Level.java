// Stand-in for Minecraft's Level: block states, block entities and entities held in maps, with
// the game's placement, removal, neighbour-update and ticking order. It also records the sounds
// played in it, and takes redstone signals that a runner sets.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jspecify.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, Integer> signals = new HashMap<>();
    /**
     * Fixed seed, so every run gives the same random sequence; a Minecraft level's random is not
     * seeded this way.
     */
    private final RandomSource random = RandomSource.create(42L);
    protected long gameTime;

    public final List<PlayedSound> playedSounds = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        // Empty here, while a Minecraft level gives the game's registries.
        return RegistryAccess.EMPTY;
    }

    public boolean hasChunkAt(BlockPos pos) {
        // Always true; Minecraft answers false for chunks that are not loaded.
        return true;
    }

    /**
     * Every chunk of the stand-in is always loaded, so there is nothing to load.
     */
    public void getChunk(int chunkX, int chunkZ) {
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public List<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /**
     * Replaces the block, swaps its block entity, then runs the removal and placement hooks and
     * the neighbour updates, on the server side only.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        boolean sameBlock = old.getBlock() == state.getBlock();
        BlockEntity oldEntity = blockEntities.get(pos);
        if (oldEntity != null && sameBlock) {
            oldEntity.setBlockState(state);
        } else {
            if (oldEntity != null) {
                blockEntities.remove(pos);
                oldEntity.setRemoved();
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    created.setLevel(this);
                    blockEntities.put(pos, created);
                }
            }
        }
        if (!clientSide) {
            if (!sameBlock && this instanceof ServerLevel serverLevel) {
                old.affectNeighborsAfterRemoval(serverLevel, pos, false);
            }
            state.onPlace(this, pos, old, false);
        }
        // No neighbour shape updates or client sync are made, unlike Minecraft, which updates the
        // shapes of adjacent blocks and marks the block for sending unless the flags forbid it.
        blockChanged(pos, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && !clientSide) {
            updateNeighborsAt(pos, state.getBlock());
        }
        return true;
    }

    protected void blockChanged(BlockPos pos, int flags) {
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always sets air with the update-all flags and ignores isMoving; Minecraft leaves the
        // position's fluid in place and passes isMoving on as a flag.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told directly in Direction order, while Minecraft queues the updates
        // through its neighbour updater in a fixed order starting west and east.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, null, false);
        }
    }

    /**
     * Does nothing here; in Minecraft it marks the block for client sync or re-rendering.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public <T, C> @Nullable T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    /**
     * Sets the redstone power that a block at this position gives out, and tells its neighbours.
     */
    public void setSignal(BlockPos pos, int power) {
        signals.put(pos, power);
        updateNeighborsAt(pos, getBlockState(pos).getBlock());
    }

    public int getSignal(BlockPos pos, Direction direction) {
        // Reads only signals a runner set and ignores the direction and the block there; Minecraft
        // asks the block state for its signal toward that direction.
        return signals.getOrDefault(pos, 0);
    }

    public boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && area.contains(entity.getX(), entity.getY(), entity.getZ())) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only records the sound; player, source, volume and pitch are ignored and nothing is sent
        // to players.
        playedSounds.add(new PlayedSound(pos, sound));
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playedSounds.add(new PlayedSound(pos, sound));
    }

    /**
     * One game tick: the clock moves on, then every block entity's ticker runs once.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        // Only the clock and block entity tickers run; Minecraft's tick also runs scheduled block
        // ticks and entities.
        gameTime++;
        for (BlockEntity blockEntity : blockEntities()) {
            BlockState state = blockEntity.getBlockState();
            if (!blockEntity.isRemoved() && state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker ticker = entityBlock.getTicker(this, state, (BlockEntityType) blockEntity.getType());
                if (ticker != null) {
                    ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
                }
            }
        }
    }

    public record PlayedSound(BlockPos pos, SoundEvent sound) {
    }
}
