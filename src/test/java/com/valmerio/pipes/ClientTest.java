/*
 * Client tests against the shared HOST, each placing its blocks at its own positions within the
 * one level. Screens are opened by using a block with an item put in inventory slot 0. They are
 * drawn into a recording graphics object and searched as text. After each button press one tick
 * runs before the pipe state is checked. Further tests cover the client copy of a loaded freight
 * pipe, the renderer's output, the planner's outline and the energy hum.
 */
package com.valmerio.pipes;

import static com.valmerio.pipes.Scenes.HOST;
import static com.valmerio.pipes.Scenes.debug;
import static com.valmerio.pipes.Scenes.pipe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.blockentity.DebugCapabilityBlockEntity.Mode;
import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.client.screen.DiamondPipeScreen;
import com.valmerio.pipes.client.screen.EmeraldFluidPipeScreen;
import com.valmerio.pipes.client.screen.EmeraldItemPipeScreen;
import com.valmerio.pipes.client.screen.WoodenPipeScreen;
import com.valmerio.pipes.network.SetEmeraldFluidFilterPayload;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModItems;
import com.valmerio.pipes.registry.ModSounds;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RecordingVertexConsumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

class ClientTest {
    /**
     * Overwrites slot 0, uses the block's top face and returns the client's current screen; the
     * cast fails if no container screen opened.
     */
    private static AbstractContainerScreen<?> openScreen(BlockPos pos, ItemStack inHand) {
        HOST.player.getInventory().setItem(0, inHand);
        HOST.use(pos, Direction.UP);
        return (AbstractContainerScreen<?>) HOST.minecraft.screen;
    }

    /**
     * Renders with the mouse at 0,0 and partial tick 0, joining the recorded draw calls one per
     * line so assertions can search for "text ..." entries.
     */
    private static String drawn(AbstractContainerScreen<?> screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        return String.join("\n", graphics.drawn);
    }

    private static void press(AbstractContainerScreen<?> screen, int button) {
        // The tick after the press lets the button's effect land before the pipe is checked.
        screen.buttons().get(button).onPress();
        HOST.tick(1);
    }

    @Test
    void screensOpenOnTheClientAndShowWhatTheirButtonsChange() {
        BlockPos wooden = new BlockPos(0, 1, 0);
        PipeBlockEntity woodenPipe = pipe(wooden, PipeDefinition.WOODEN_ITEM);
        // The wooden pipe is opened with the wrench, because PipeBlock gives wooden pipes no
        // empty-hand menu.
        AbstractContainerScreen<?> screen = openScreen(wooden, new ItemStack(ModItems.PIPE_WRENCH.get()));
        assertTrue(screen instanceof WoodenPipeScreen);
        // Output index 0 shows 24 ticks per item; button 1 moves to index 1, which shows 18.
        assertTrue(drawn(screen).contains("text 1 item / 24 ticks"));
        press(screen, 1);
        assertEquals(1, woodenPipe.getWoodenOutputIndex());
        assertTrue(drawn(screen).contains("text 1 item / 18 ticks"));

        BlockPos diamond = new BlockPos(0, 1, 2);
        pipe(diamond, PipeDefinition.DIAMOND_ITEM);
        screen = openScreen(diamond, ItemStack.EMPTY);
        assertTrue(screen instanceof DiamondPipeScreen);
        // The diamond screen starts on the Down face, and button 1 switches the shown face to Up.
        assertTrue(drawn(screen).contains("text Down face"));
        press(screen, 1);
        assertTrue(drawn(screen).contains("text Up face"));

        BlockPos emerald = new BlockPos(0, 1, 4);
        PipeBlockEntity emeraldPipe = pipe(emerald, PipeDefinition.EMERALD_ITEM);
        screen = openScreen(emerald, ItemStack.EMPTY);
        assertTrue(screen instanceof EmeraldItemPipeScreen);
        assertTrue(drawn(screen).contains("text Match: item only"));
        // Button 0 turns strict matching on, and the label changes to match.
        press(screen, 0);
        assertTrue(emeraldPipe.isEmeraldStrict());
        assertTrue(drawn(screen).contains("text Match: item and data"));

        BlockPos emeraldFluid = new BlockPos(0, 1, 6);
        PipeBlockEntity fluidPipe = pipe(emeraldFluid, PipeDefinition.EMERALD_FLUID);
        screen = openScreen(emeraldFluid, ItemStack.EMPTY);
        assertTrue(screen instanceof EmeraldFluidPipeScreen);
        assertTrue(drawn(screen).contains("text Match: same fluid"));
        // On the fluid pipe, button 0 turns single-fluid matching off and the label reads "same
        // fluid type".
        press(screen, 0);
        assertFalse(fluidPipe.isEmeraldSingleFluid());
        assertTrue(drawn(screen).contains("text Match: same fluid type"));
    }

    @Test
    void jeiGhostDropSetsTheEmeraldFluidFilterThroughThePayload() {
        BlockPos pos = new BlockPos(0, 1, 10);
        PipeBlockEntity pipe = pipe(pos, PipeDefinition.EMERALD_FLUID);
        // A second emerald fluid pipe two blocks east, used below as a payload target whose screen
        // is not open.
        PipeBlockEntity other = pipe(pos.east(2), PipeDefinition.EMERALD_FLUID);
        openScreen(pos, ItemStack.EMPTY);
        // A stick is refused with 0; a water bucket is accepted with 1 and sets the open pipe's
        // filter to water.
        assertEquals(0, HOST.jeiGhostDrop(new ItemStack(Items.STICK)));
        assertEquals(1, HOST.jeiGhostDrop(new ItemStack(Items.WATER_BUCKET)));
        assertEquals(Fluids.WATER, pipe.getEmeraldFluidFilter().getFluid());

        // A payload naming a pipe other than the open one changes nothing.
        ClientPacketDistributor.sendToServer(new SetEmeraldFluidFilterPayload(other.getBlockPos(), new ItemStack(Items.LAVA_BUCKET)));
        // The lava payload names the other pipe, so that filter stays empty and the open pipe
        // keeps water.
        assertTrue(other.getEmeraldFluidFilter().isEmpty());
        assertEquals(Fluids.WATER, pipe.getEmeraldFluidFilter().getFluid());
    }

    /**
     * A freight pipe joined to another, holding an item in transit, water and energy.
     */
    private static BlockPos loadedFreightPipe(BlockPos pos) {
        // The second freight pipe east of this one gives it a neighbour to join.
        pipe(pos, PipeDefinition.FREIGHT);
        pipe(pos.east(), PipeDefinition.FREIGHT);
        // All three loads go in through the top face: one diamond into slot 0, 400 of water and
        // 600 energy.
        IItemHandler.of(HOST.level.getCapability(Capabilities.Item.BLOCK, pos, Direction.UP)).insertItem(0, new ItemStack(Items.DIAMOND), false);
        IFluidHandler.of(HOST.level.getCapability(Capabilities.Fluid.BLOCK, pos, Direction.UP)).fill(new FluidStack(Fluids.WATER, 400), IFluidHandler.FluidAction.EXECUTE);
        IEnergyStorage.of(HOST.level.getCapability(Capabilities.Energy.BLOCK, pos, Direction.UP)).receiveEnergy(600, false);
        return pos;
    }

    @Test
    void theClientCopyFollowsTheServer() {
        BlockPos pos = loadedFreightPipe(new BlockPos(0, 1, 20));
        PipeBlockEntity copy = (PipeBlockEntity) HOST.clientLevel.getBlockEntity(pos);
        // The client copy must show the same single diamond packet, 400 of fluid and 600 energy as
        // the server pipe.
        assertEquals(1, copy.getItemPackets().size());
        assertTrue(copy.getItemPackets().getFirst().stack().is(Items.DIAMOND));
        assertEquals(400, copy.getFluidTank().getFluidAmount());
        assertEquals(600, copy.getEnergyStorage().getEnergyStored());
    }

    @Test
    void rendererDrawsShellArmsItemsFluidAndEnergy() {
        BlockPos pos = loadedFreightPipe(new BlockPos(0, 1, 30));
        SubmitNodeCollector frame = HOST.renderFrame(pos, Vec3.atCenterOf(pos));
        // The first geometry batch is the shell, drawn with the freight pipe texture.
        var shell = frame.geometry.getFirst();
        assertEquals(RenderTypes.entityCutout(net.minecraft.resources.Identifier.fromNamespaceAndPath("valmerio_pipes", "textures/block/freight_pipe.png")), shell.renderType());
        // The core's six faces and at least the arm toward the joined pipe.
        assertTrue(shell.vertices().size() > 24);
        assertEquals(1, frame.items.size());
        assertTrue(frame.items.getFirst().stack().is(Items.DIAMOND));
        // Fluid is picked out by its block atlas texture, and exactly one batch is expected.
        var fluid = frame.geometry.stream().filter(g -> TextureAtlas.LOCATION_BLOCKS.equals(g.renderType().texture())).toList();
        assertEquals(1, fluid.size());
        for (RecordingVertexConsumer.Vertex vertex : fluid.getFirst().vertices()) {
            // Every fluid UV lies inside one 0.0625 square, u 0.25 to 0.3125 and v 0.5 to 0.5625.
            assertTrue(vertex.u >= 0.25F && vertex.u <= 0.3125F && vertex.v >= 0.5F && vertex.v <= 0.5625F);
        }
        // Energy shows as a non-empty batch with the "eyes" render type.
        assertTrue(frame.geometry.stream().anyMatch(g -> g.renderType().name().equals("eyes") && !g.vertices().isEmpty()));

        BlockPos lone = new BlockPos(0, 1, 40);
        pipe(lone, PipeDefinition.STONE_ITEM);
        SubmitNodeCollector loneFrame = HOST.renderFrame(lone, Vec3.atCenterOf(lone));
        assertEquals(1, loneFrame.geometry.size());
        // A lone stone pipe draws only its core, 6 faces times 4 vertices giving 24, with no arms
        // and no items.
        assertEquals(24, loneFrame.geometry.getFirst().vertices().size());
        assertTrue(loneFrame.items.isEmpty());
    }

    @Test
    void plannerPreviewOutlinesThePlannedBlocks() {
        BlockPos anchor = new BlockPos(0, 1, 50);
        pipe(anchor, PipeDefinition.STONE_ITEM);
        HOST.place(anchor.east(4), Blocks.STONE);
        HOST.player.getInventory().setItem(0, new ItemStack(ModItems.PIPE_PLANNER.get()));
        HOST.tick(1);
        // Holding the planner before any use gives no outline.
        assertTrue(HOST.renderOutline(anchor.east(4), Direction.WEST).buffers.isEmpty());

        // Using the planner on the anchor, followed by one tick, makes the outline appear.
        HOST.use(anchor, Direction.UP);
        HOST.tick(1);
        MultiBufferSource.BufferSource outline = HOST.renderOutline(anchor.east(4), Direction.WEST);
        List<RecordingVertexConsumer.Vertex> lines = outline.buffers.get(RenderTypes.lines()).vertices;
        // Twelve edges of two vertices for each of the three planned blocks.
        assertEquals(3 * 24, lines.size());
    }

    @Test
    void energyPipesHumOnlyWhileActive() {
        BlockPos idle = new BlockPos(3, 1, 3);
        pipe(idle, PipeDefinition.STONE_ENERGY);
        // Earlier sounds are cleared first, so 200 idle ticks must add none.
        HOST.clientLevel.playedSounds.clear();
        HOST.tick(200);
        assertTrue(HOST.clientLevel.playedSounds.isEmpty());

        // With a source to the west and a sink to the east energy flows through the pipe, and 200
        // ticks span five of the 40-tick hum scans.
        debug(idle.west(), Mode.ENERGY_SOURCE);
        debug(idle.east(), Mode.ENERGY_SINK);
        HOST.tick(200);
        assertTrue(HOST.clientLevel.playedSounds.stream().anyMatch(sound -> sound.sound() == ModSounds.ENERGY_PIPE_HUM.get()));
    }
}
