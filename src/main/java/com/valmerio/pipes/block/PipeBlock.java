/*
 * One block class serves every pipe kind, and its PipeDefinition decides what it carries. The
 * state holds six side flags plus POWERED. connectedState recomputes the sides from canConnect on
 * placement and whenever a neighbour changes. Each neighbour change also reports a topology change
 * to the block entity and turns a rising redstone edge into an impulse. Removal drops the freight
 * node and refreshes the six neighbouring energy positions. A wrench use goes to PipeWrenchItem;
 * an empty-handed use opens one of three menus, and the outline shape follows the side flags.
 */
package com.valmerio.pipes.block;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.compat.ExternalCapabilityUtils;
import com.valmerio.pipes.freight.FreightNetworkManager;
import com.valmerio.pipes.item.PipeWrenchItem;
import com.valmerio.pipes.menu.DiamondPipeMenu;
import com.valmerio.pipes.menu.EmeraldFluidPipeMenu;
import com.valmerio.pipes.menu.EmeraldItemPipeMenu;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * One block class for every pipe kind; the definition says what it carries, and the six side
 * properties say which faces connect.
 */
public final class PipeBlock extends Block implements EntityBlock {
    /**
     * One flag per Direction, looked up through propertyFor; true means the pipe connects on that
     * face and the shape gains an arm there.
     */
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");
    /**
     * Remembers whether redstone reached the pipe, so only a newly arriving signal is an impulse.
     */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    /**
     * Fixed per block instance; the different pipe kinds are separate PipeBlock instances of this
     * one class.
     */
    private final PipeDefinition definition;

    public PipeBlock(PipeDefinition definition, Properties properties) {
        // noOcclusion because the shape never fills the whole cube, so faces behind it must keep
        // rendering.
        super(properties.strength(0.5F).noOcclusion());
        this.definition = definition;
        // Every flag starts false, giving a bare, unpowered core until onPlace recomputes the
        // sides.
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false)
                .setValue(WEST, false).setValue(UP, false).setValue(DOWN, false).setValue(POWERED, false));
    }

    public PipeDefinition definition() {
        return definition;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All seven properties must be declared here, or setValue on any of them throws.
        builder.add(NORTH, EAST, SOUTH, WEST, UP, DOWN, POWERED);
    }

    private static BooleanProperty propertyFor(Direction direction) {
        // The switch covers all six Direction values, so it needs no default branch.
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    /**
     * The current state with every side property recomputed; POWERED is kept as it is.
     */
    public BlockState connectedState(Level level, BlockPos pos) {
        // If the block at pos is not this pipe, the sides are written onto the default state, so
        // POWERED comes out false.
        BlockState current = level.getBlockState(pos);
        BlockState state = current.getBlock() == this ? current : defaultBlockState();
        for (Direction direction : Direction.values()) {
            // setValue returns another state and never changes the old one, so the result is
            // reassigned each time. Block states are shared instances, which lets callers compare
            // the result with != to detect a change.
            state = state.setValue(propertyFor(direction), canConnect(level, pos, direction));
        }
        return state;
    }

    /**
     * Pipes join when they share a transport and neither refuses the other's material; any other
     * block joins when it offers a handler for something this pipe carries on the touching face.
     */
    public boolean canConnect(Level level, BlockPos pos, Direction direction) {
        // face is the side of the neighbour that touches this pipe; for example, direction EAST
        // gives face WEST.
        BlockPos neighborPos = pos.relative(direction);
        Direction face = direction.getOpposite();
        if (level.getBlockState(neighborPos).getBlock() instanceof PipeBlock other) {
            PipeDefinition theirs = other.definition();
            // Pipes need at least one transport in common; if this one carries only items and the
            // other only fluid, common is false and they stay apart.
            boolean common = definition.supportsItems() && theirs.supportsItems()
                    || definition.supportsFluid() && theirs.supportsFluid()
                    || definition.supportsEnergy() && theirs.supportsEnergy();
            // A shared transport is not enough: either check on this pipe's definition can still
            // veto the link.
            return common && !definition.disconnectsCobbleStone(theirs) && !definition.blocksSelfMaterialConnection(theirs);
        }
        // For any block that is not a pipe, a single handler matching a carried transport is
        // enough; a fluid-only pipe ignores an item handler on the same face.
        return definition.supportsItems() && ExternalCapabilityUtils.hasAnyItemHandler(level, neighborPos, face)
                || definition.supportsFluid() && ExternalCapabilityUtils.hasAnyFluidHandler(level, neighborPos, face)
                || definition.supportsEnergy() && ExternalCapabilityUtils.hasAnyEnergyStorage(level, neighborPos, face);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PipeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker, so the cast to ServerLevel in the lambda only ever runs on a server
        // level.
        if (level.isClientSide()) {
            return null;
        }
        return (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof PipeBlockEntity pipe) {
                PipeBlockEntity.serverTick((ServerLevel) tickLevel, pos, tickState, pipe);
            }
        };
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Only a newly placed pipe plays the sound; its own state updates land here too.
        if (level.isClientSide() || oldState.getBlock() == this) {
            return;
        }
        // Freight pipes play their own placement sound; every other kind shares PIPE_PLACE.
        level.playSound(null, pos, definition.isFreight() ? ModSounds.FREIGHT_PIPE_PLACE.get() : ModSounds.PIPE_PLACE.get(),
                SoundSource.BLOCKS, 0.7F, 1.0F);
        // The placement state has every side false, so this recompute draws the first arms.
        // UPDATE_ALL also notifies neighbours so they can update their own sides.
        BlockState connected = connectedState(level, pos);
        // Comparing by identity is enough because equal block states are the same object; an
        // unchanged state skips the write.
        if (connected != state) {
            level.setBlock(pos, connected, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            @Nullable Orientation orientation, boolean movedByPiston) {
        if (level.isClientSide()) {
            return;
        }
        BlockState connected = connectedState(level, pos);
        // Directions are tried in Direction.values() order, and the loop stops at the first side
        // that has a signal, so only that side can become the impulse source.
        Direction signalSide = null;
        for (Direction direction : Direction.values()) {
            if (level.hasSignal(pos.relative(direction), direction)) {
                signalSide = direction;
                break;
            }
        }
        // POWERED is set whether or not any side changed, so a change in power alone also causes a
        // setBlock.
        connected = connected.setValue(POWERED, signalSide != null);
        if (connected != state) {
            level.setBlock(pos, connected, Block.UPDATE_ALL);
        }
        if (level.getBlockEntity(pos) instanceof PipeBlockEntity pipe) {
            // Energy pipes spread the change over their neighbours through
            // propagateEnergyTopologyChange; every other kind only notifies its own entity.
            if (definition.supportsEnergy() && level instanceof ServerLevel serverLevel) {
                PipeBlockEntity.propagateEnergyTopologyChange(serverLevel, pos);
            } else {
                pipe.onTopologyChanged();
            }
            // The old state's POWERED is tested, so an impulse fires only on an
            // unpowered-to-powered edge. Switching a lever on gives one impulse, and later updates
            // while it stays on give none. Off and on again gives another.
            if (signalSide != null && !state.getValue(POWERED)) {
                pipe.acceptImpulse(signalSide);
            }
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Runs on the server after the block has gone, so the freight network drops this node
        // first.
        FreightNetworkManager.removeNode(level, pos);
        // The energy pipes that touched this one lose their buffers, as after any other topology
        // change.
        for (Direction direction : Direction.values()) {
            // Called for all six neighbour positions, whatever block now stands at each one.
            PipeBlockEntity.propagateEnergyTopologyChange(level, pos.relative(direction));
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        if (stack.getItem() instanceof PipeWrenchItem) {
            // The wrench comes before any menu and receives the face that was clicked.
            return PipeWrenchItem.handlePipeInteraction(level, pos, player, hand, hitResult.getDirection(), hitResult);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof PipeBlockEntity pipe)) {
            // PASS, rather than a success, leaves the use free for other handling when there is no
            // entity or no menu.
            return InteractionResult.PASS;
        }
        MenuProvider provider = menuProvider(pipe);
        if (provider == null) {
            return InteractionResult.PASS;
        }
        // Only the server opens the menu, writing pos into the opening data that
        // AbstractPipeMenu.readPipe reads back on the client.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(provider, pos);
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Only the diamond item, emerald item and emerald fluid pipes have a menu of their own; wooden
     * pipes open theirs through the wrench.
     */
    private @Nullable MenuProvider menuProvider(PipeBlockEntity pipe) {
        // The checks run in order, so a definition matching several of them gets the first menu
        // listed.
        if (definition.isDiamond() && definition.supportsItems()) {
            return new SimpleMenuProvider((id, inventory, player) -> new DiamondPipeMenu(id, inventory, pipe),
                    Component.translatable("gui.valmerio_pipes.diamond_pipe"));
        }
        if (definition.isEmerald() && definition.supportsItems()) {
            return new SimpleMenuProvider((id, inventory, player) -> new EmeraldItemPipeMenu(id, inventory, pipe),
                    Component.translatable("gui.valmerio_pipes.emerald_item_pipe"));
        }
        if (definition.isEmerald() && definition.supportsFluid()) {
            return new SimpleMenuProvider((id, inventory, player) -> new EmeraldFluidPipeMenu(id, inventory, pipe),
                    Component.translatable("gui.valmerio_pipes.emerald_fluid_pipe"));
        }
        return null;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The core is the centred half-block cube running from 0.25 to 0.75 on every axis.
        VoxelShape shape = Shapes.box(0.25, 0.25, 0.25, 0.75, 0.75, 0.75);
        for (Direction direction : Direction.values()) {
            // For EAST, stepX is 1, so the arm spans X 0.75 to 1.0 while Y and Z stay at 0.25 to
            // 0.75; for DOWN, it spans Y 0.0 to 0.25.
            if (state.getValue(propertyFor(direction))) {
                // The arm keeps the core's cross-section and runs out to the block face.
                shape = Shapes.or(shape, Shapes.box(
                        direction.getStepX() < 0 ? 0.0 : direction.getStepX() > 0 ? 0.75 : 0.25,
                        direction.getStepY() < 0 ? 0.0 : direction.getStepY() > 0 ? 0.75 : 0.25,
                        direction.getStepZ() < 0 ? 0.0 : direction.getStepZ() > 0 ? 0.75 : 0.25,
                        direction.getStepX() < 0 ? 0.25 : direction.getStepX() > 0 ? 1.0 : 0.75,
                        direction.getStepY() < 0 ? 0.25 : direction.getStepY() > 0 ? 1.0 : 0.75,
                        direction.getStepZ() < 0 ? 0.25 : direction.getStepZ() > 0 ? 1.0 : 0.75));
            }
        }
        return shape;
    }
}
