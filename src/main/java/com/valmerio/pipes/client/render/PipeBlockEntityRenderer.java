/*
 * Draws a pipe block entity on the client: a textured shell shaped by the block state's six
 * connection flags, optional direction markers, the fluid or energy it carries, and the item
 * packets moving through it. Each frame, extractRenderState copies what is needed from the block
 * entity into a PipeRenderState, and uses time-based visuals only when the camera is close enough.
 * Submit then queues custom geometry from that snapshot alone. The geometry is built in layers:
 * connected-shape methods choose a core cube plus one arm per side, arm methods work out an arm's
 * bounds and hidden faces, box methods emit up to six quads, and quad methods write four vertices
 * each. Several drawing helpers exist in both a PoseStack form and a PoseStack.Pose form with the
 * same geometry, and the lambdas passed from submit use the Pose form.
 */
package com.valmerio.pipes.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.valmerio.pipes.block.PipeBlock;
import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.pipe.PipeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Renders PipeBlockEntity through a PipeRenderState snapshot; the renderer itself holds only the
 * item model resolver, so all per-pipe data reaches submit through the state object.
 */
public final class PipeBlockEntityRenderer
        implements BlockEntityRenderer<PipeBlockEntity, PipeBlockEntityRenderer.PipeRenderState> {
    /**
     * Texture drawn by both energy passes; its U range is shifted by energyScroll so the pattern
     * slides along the beam over time.
     */
    private static final Identifier ENERGY_LINE =
            Identifier.fromNamespaceAndPath("valmerio_pipes", "textures/block/energy.png");
    /**
     * Texture shared by the diamond and iron direction markers; each marker's colour comes from
     * the vertex colour, not from this texture.
     */
    private static final Identifier DIRECTION_MARKER =
            Identifier.fromNamespaceAndPath("valmerio_pipes", "textures/block/direction.png");
    /**
     * Packed 0xRRGGBB colour for the iron output marker; each byte is divided by 255, giving about
     * 0.847 on every channel.
     */
    private static final int IRON_DIRECTION_COLOR = 0xD8D8D8;
    /**
     * Half-width that Mth.lerp would give at level 0 and, for the next constant, at level 1.
     * Because submitEnergyContents raises the level to at least ENERGY_VISIBLE_MIN_LEVEL, the
     * thinnest beam drawn has half-width 0.02734375, and the widest spans 0.45625 to 0.54375.
     */
    private static final float ENERGY_BEAM_MIN_HALF_WIDTH = 0.0109375F;
    private static final float ENERGY_BEAM_MAX_HALF_WIDTH = 0.04375F;
    /**
     * Added to the beam half-width for the faint outer glow pass, so the glow extends 0.015 beyond
     * the beam on each side of the axis.
     */
    private static final float ENERGY_GLOW_EXTRA = 0.015F;
    /**
     * Floor applied to energyVisual before the width is interpolated, so any energy that is drawn
     * at all appears at least halfway between the minimum and maximum widths.
     */
    private static final float ENERGY_VISIBLE_MIN_LEVEL = 0.5F;
    /**
     * Used for every component of every energy vertex normal. 0.57735 is close to 1 divided by the
     * square root of 3, so (n, n, n) has length about 1, and every face of the beam gets the same
     * diagonal normal whichever way it faces.
     */
    private static final float ENERGY_FLAT_NORMAL = 0.57735F;
    /**
     * Marker colours indexed by Direction.ordinal(), whose order is DOWN, UP, NORTH, SOUTH, WEST,
     * EAST. The entries must stay in that order and the array must keep six entries, or the lookup
     * in renderDiamondDirectionMarkers picks the wrong colour or runs past the end.
     */
    private static final int[] DIAMOND_DIRECTION_COLORS = {
            0xFFF200, // DOWN: yellow
            0xFF00FF, // UP: magenta
            0x00F6FF, // NORTH: cyan
            0xFF5A00, // SOUTH: orange
            0x21FF21, // WEST: green
            0x004CFF // EAST: blue
    };
    /**
     * Fills an ItemStackRenderState for each moving packet during extraction, since submit only
     * sees the snapshot and has no access to the stacks.
     */
    private final ItemModelResolver itemModelResolver;

    public PipeBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        // Taken once from the provider context and reused for every pipe this renderer extracts.
        this.itemModelResolver = context.itemModelResolver();
    }

    @Override
    public PipeRenderState createRenderState() {
        return new PipeRenderState();
    }

    @Override
    public void extractRenderState(
            PipeBlockEntity blockEntity,
            PipeRenderState state,
            float partialTick,
            Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress
    ) {
        // The base class fills the common fields, including lightCoords, which every pass queued
        // in submit uses.
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition, breakProgress);
        state.definition = blockEntity.definition();
        state.pipeState = blockEntity.getBlockState();
        // Stays null when the block entity has no level or one that is not a ClientLevel;
        // submitFluidContents then draws no fluid, because the tint lookup needs a client level.
        state.level = blockEntity.getLevel() instanceof ClientLevel clientLevel ? clientLevel : null;
        state.blockPos = blockEntity.getBlockPos();
        // Game time plus the fraction of the current tick, so every animation advances smoothly
        // between ticks; a block entity without a level starts from 0 and moves only by
        // partialTick.
        state.renderTime = (blockEntity.getLevel() == null ? 0L : blockEntity.getLevel().getGameTime()) + partialTick;
        // Chosen again every frame, so wooden and emerald pipes switch between their normal and
        // pulse textures as soon as the pulse state changes.
        state.shellTexture = textureFor(blockEntity, state.definition);
        state.configuredOutput = blockEntity.getConfiguredOutput();
        // Compares squared distance from the camera to the block centre with 48 squared (2304) to
        // avoid a square root; fluid is drawn within 48 blocks, and the next line allows energy
        // within 64 blocks (4096).
        state.renderFluidInterior = cameraPosition.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos())) <= 48.0 * 48.0;
        state.renderEnergyInterior = cameraPosition.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos())) <= 64.0 * 64.0;
        // Beyond the fluid distance the animated visual is not requested and EMPTY is used
        // instead, which also leaves fluidState null below.
        state.fluidVisual = state.renderFluidInterior
                ? blockEntity.fluidVisual(state.renderTime)
                : PipeBlockEntity.FluidVisual.EMPTY;
        // The model is later looked up from the fluid's default state, so the sprite and tint
        // depend only on the fluid type, not on the amount carried.
        state.fluidState = state.fluidVisual.fluid().isEmpty()
                ? null
                : state.fluidVisual.fluid().getFluid().defaultFluidState();
        // Beyond 64 blocks energyVisual is 0, which makes submitEnergyContents return before
        // drawing anything.
        state.energyVisual = state.renderEnergyInterior ? blockEntity.energyVisual(state.renderTime) : 0.0F;
        // Throughput and stored energy mapped onto 0..1 by energyLevelForWidth and kept in the
        // state alongside the other energy values.
        state.energyWidthLevel = energyLevelForWidth(blockEntity);
        // Near pipes take the time-based flow direction that drives the scroll; far pipes fall
        // back to the last recorded direction from the block entity.
        state.recentEnergyDirection = state.renderEnergyInterior
                ? blockEntity.energyDirectionVisual(state.renderTime)
                : blockEntity.getRecentEnergyDirection();
        state.recentEnergyActivity = blockEntity.getRecentEnergyActivity();
        Arrays.fill(state.activeEnergyDirections, false);
        // Sets one flag per side, indexed by ordinal. While the beam is visible, every connected
        // side lights up; otherwise isActiveEnergyDirection decides from this pipe's and its
        // neighbours' recent energy movement.
        for (Direction direction : Direction.values()) {
            state.activeEnergyDirections[direction.ordinal()] = state.renderEnergyInterior && state.energyVisual > 0.0F
                    ? isConnected(state.pipeState, direction)
                    : isActiveEnergyDirection(blockEntity, state.pipeState, direction);
        }

        // The list belongs to the reused state object, so it is emptied before refilling. Pipes
        // that do not carry items leave it empty, and submit then draws no packets.
        state.movingItems.clear();
        if (state.definition.supportsItems()) {
            for (PipeBlockEntity.MovingItem packet : blockEntity.getItemPackets()) {
                // A new per-packet state is made each frame; its position is in block-local units,
                // from 0 to 1 on each axis.
                MovingItemRenderState movingState = new MovingItemRenderState();
                // visualProgress is evaluated at renderTime so the packet moves between ticks, and
                // packetPosition turns that progress into a straight or curved path through the
                // pipe.
                movingState.position = packetPosition(
                        packet.fromDirection(),
                        packet.toDirection(),
                        packet.visualProgress(state.renderTime)
                );
                // Block items are later drawn lower and without the tilt that flat items get.
                movingState.blockItem = packet.stack().getItem() instanceof BlockItem;
                // Resolves the stack's GROUND display model into movingState.item, with no holder
                // and a seed of 0, so submit can draw it without the stack.
                this.itemModelResolver.updateForTopItem(
                        movingState.item,
                        packet.stack(),
                        ItemDisplayContext.GROUND,
                        blockEntity.getLevel(),
                        null,
                        0
                );
                state.movingItems.add(movingState);
            }
        }
    }

    @Override
    public void submit(
            PipeRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState camera
    ) {
        // A state that was never extracted has no definition or block state, and isConnected
        // cannot read connection flags from a null state, so nothing is drawn.
        if (state.definition == null || state.pipeState == null) {
            return;
        }

        // The core cube spans 0.25 to 0.75 on every axis, half a block wide. Arms run from its
        // faces to the block edge at 0 or 1, and the fluid reuses these bounds shrunk slightly.
        float min = 0.25F;
        float max = 0.75F;
        // No damage or hurt overlay is applied to any pass of the pipe.
        int overlay = OverlayTexture.NO_OVERLAY;
        // Shell pass: cutout rendering of the pipe's own texture at full alpha, with colour from
        // shellColor. Core faces on connected sides are hidden so the arms join the core without
        // inner walls.
        submitNodeCollector.submitCustomGeometry(
                poseStack,
                RenderTypes.entityCutout(state.shellTexture),
                (pose, buffer) -> renderConnectedShell(
                        pose,
                        buffer,
                        state.pipeState,
                        min,
                        max,
                        shellColor(state.definition, 0),
                        shellColor(state.definition, 1),
                        shellColor(state.definition, 2),
                        1.0F,
                        state.lightCoords,
                        overlay
                )
        );
        // Identity comparison picks out the diamond item pipe, which shows all six side colours.
        // Iron pipes that carry no energy show a single marker on the configured output instead,
        // and every other pipe gets no marker.
        if (state.definition == PipeDefinition.DIAMOND_ITEM) {
            submitNodeCollector.submitCustomGeometry(
                    poseStack,
                    RenderTypes.entityCutout(DIRECTION_MARKER),
                    (pose, buffer) -> renderDiamondDirectionMarkers(pose, buffer, state.pipeState, state.lightCoords, overlay)
            );
        } else if (state.definition.isIron() && !state.definition.supportsEnergy()) {
            submitNodeCollector.submitCustomGeometry(
                    poseStack,
                    RenderTypes.entityCutout(DIRECTION_MARKER),
                    (pose, buffer) -> renderIronDirectionMarker(pose, buffer, state.pipeState, state.configuredOutput, state.lightCoords, overlay)
            );
        }
        // Fluid and energy each return early when there is nothing to show, so calling both is
        // harmless for a pipe that carries neither.
        submitFluidContents(state, poseStack, submitNodeCollector, min, max, overlay);
        submitEnergyContents(state, poseStack, submitNodeCollector, overlay);

        // Each packet gets its own push and pop, so its translation, rotation and scale never
        // carry over into the next packet.
        for (MovingItemRenderState movingItem : state.movingItems) {
            poseStack.pushPose();
            // Moves to the packet's point on its path, lowered by 0.11 for block items or 0.035
            // for others. This happens before the rotations, so the item spins about the lowered
            // point.
            poseStack.translate(
                    movingItem.position.x,
                    movingItem.position.y - (movingItem.blockItem ? 0.11 : 0.035),
                    movingItem.position.z
            );
            // Spins about the vertical axis at 16 degrees per unit of renderTime, so at renderTime
            // 10 the item has turned 160 degrees. Flat items are then tilted 12 degrees about Z
            // within that spin.
            poseStack.mulPose(Axis.YP.rotationDegrees(state.renderTime * 16.0F));
            if (!movingItem.blockItem) {
                poseStack.mulPose(Axis.ZP.rotationDegrees(12.0F));
            }
            // Scale 0.76 is applied after the rotations, so it shrinks the item model about its
            // own origin.
            poseStack.scale(0.76F, 0.76F, 0.76F);
            movingItem.item.submit(poseStack, submitNodeCollector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }

    /**
     * Draws the carried fluid as a translucent copy of the connected shape, textured with the
     * fluid's flowing sprite and tinted with its in-world colour. Any missing piece skips the
     * whole pass: camera too far, empty stack, no client level, no position or no fluid state.
     */
    private void submitFluidContents(
            PipeRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            float shellMin,
            float shellMax,
            int overlay
    ) {
        FluidStack fluid = state.fluidVisual.fluid();
        if (!state.renderFluidInterior || fluid.isEmpty() || state.level == null || state.blockPos == null || state.fluidState == null) {
            return;
        }

        // The model set maps the fluid state to its model. Only the flowing sprite is used, for
        // every face.
        FluidModel model = Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(state.fluidState);
        TextureAtlasSprite sprite = model.flowingMaterial().sprite();
        // Without a tint source the colour is opaque white, so the sprite shows unchanged.
        int tint = model.fluidTintSource() == null
                ? 0xFFFFFFFF
                : model.fluidTintSource().colorInWorld(state.fluidState, state.pipeState, state.level, state.blockPos);
        // Unpacks ARGB channels into 0..1. For a tint of 0x80336699 this gives red 51/255 = 0.2,
        // green 102/255 = 0.4, blue 153/255 = 0.6 and alpha 128/255 ≈ 0.502.
        float red = ((tint >> 16) & 0xFF) / 255.0F;
        float green = ((tint >> 8) & 0xFF) / 255.0F;
        float blue = (tint & 0xFF) / 255.0F;
        // The unsigned shift keeps the top byte positive. A tint given as plain 0xRRGGBB has an
        // alpha byte of 0, which the next line treats as fully opaque rather than invisible.
        float rawAlpha = ((tint >>> 24) & 0xFF) / 255.0F;
        float alpha = rawAlpha <= 0.0F ? 1.0F : rawAlpha;
        // Fluids whose type gives off light are drawn at full brightness with an emissive
        // translucent render type; all others use the pipe's own light.
        int fluidLight = fluid.getFluidType().getLightLevel() > 0 ? Brightness.FULL_BRIGHT.pack() : state.lightCoords;
        // Shrinks the shell bounds by 0.015 on each side, so the fluid core spans 0.265 to 0.735
        // and its faces never lie in the same plane as the shell's faces at 0.25 and 0.75.
        float min = shellMin + 0.015F;
        float max = shellMax - 0.015F;
        RenderType renderType = fluid.getFluidType().getLightLevel() > 0
                ? RenderTypes.entityTranslucentEmissive(TextureAtlas.LOCATION_BLOCKS)
                : RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        // The buffer is wrapped in a SpriteCoordinateExpander, which maps the 0..1 UVs written by
        // addFluidBox into the flowing sprite's area of the block atlas. That is also why the
        // render type is bound to the block atlas.
        submitNodeCollector.submitCustomGeometry(
                poseStack,
                renderType,
                (pose, buffer) -> renderConnectedFluidShape(
                        pose,
                        new SpriteCoordinateExpander(buffer, sprite),
                        state.pipeState,
                        min,
                        max,
                        red,
                        green,
                        blue,
                        alpha,
                        fluidLight,
                        overlay,
                        sprite
                )
        );
    }

    /**
     * Draws energy as two nested copies of the connected energy shape, centred on the pipe axis: a
     * wider, faint glow and a narrower, brighter beam. Both are full bright and share one scroll
     * offset. Nothing is drawn for pipes without energy support, beyond 64 blocks, or when
     * energyVisual is zero or below.
     */
    private void submitEnergyContents(
            PipeRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int overlay
    ) {
        if (!state.definition.supportsEnergy() || !state.renderEnergyInterior || state.energyVisual <= 0.0F) {
            return;
        }

        // Energy ignores the pipe's light level and always uses full brightness.
        int fullBright = Brightness.FULL_BRIGHT.pack();
        // Worked example: with energyVisual 0.2 the level is raised to 0.5. That gives halfWidth
        // 0.0109375 + 0.5 × 0.0328125 = 0.02734375, a beam from 0.47265625 to 0.52734375, and a
        // glow half-width of 0.04234375. At level 1, halfWidth reaches 0.04375.
        float visibleLevel = Math.max(ENERGY_VISIBLE_MIN_LEVEL, state.energyVisual);
        float halfWidth = Mth.lerp(visibleLevel, ENERGY_BEAM_MIN_HALF_WIDTH, ENERGY_BEAM_MAX_HALF_WIDTH);
        float glowHalfWidth = halfWidth + ENERGY_GLOW_EXTRA;
        float beamMin = 0.5F - halfWidth;
        float beamMax = 0.5F + halfWidth;
        float glowMin = 0.5F - glowHalfWidth;
        float glowMax = 0.5F + glowHalfWidth;
        // Both passes take this same offset, so the glow's pattern and the beam's pattern move
        // together.
        float scroll = energyScroll(state.renderTime, state.recentEnergyDirection);
        // Glow pass: translucent emissive render type, white at alpha 0.18, drawn at the wider
        // glow bounds.
        submitNodeCollector.submitCustomGeometry(
                poseStack,
                RenderTypes.entityTranslucentEmissive(ENERGY_LINE),
                (pose, buffer) -> renderConnectedEnergyShape(
                        pose,
                        buffer,
                        state.activeEnergyDirections,
                        state.pipeState,
                        glowMin,
                        glowMax,
                        1.0F,
                        1.0F,
                        1.0F,
                        0.18F,
                        fullBright,
                        overlay,
                        scroll
                )
        );
        // Beam pass: the eyes render type, white at alpha 0.72, drawn at the narrower beam bounds
        // inside the glow.
        submitNodeCollector.submitCustomGeometry(
                poseStack,
                RenderTypes.eyes(ENERGY_LINE),
                (pose, buffer) -> renderConnectedEnergyShape(
                        pose,
                        buffer,
                        state.activeEnergyDirections,
                        state.pipeState,
                        beamMin,
                        beamMax,
                        1.0F,
                        1.0F,
                        1.0F,
                        0.72F,
                        fullBright,
                        overlay,
                        scroll
                )
        );
    }

    /**
     * Builds valmerio_pipes:textures/block/<id>.png from the definition id. Wooden and emerald
     * pipes switch to <id>_pulse.png while a pulse is active, so for an id of x both x.png and
     * x_pulse.png are used.
     */
    private static Identifier textureFor(PipeBlockEntity blockEntity, PipeDefinition definition) {
        String textureId = definition.id();
        if ((definition.isWooden() || definition.isEmerald()) && blockEntity.isPulseActive()) {
            textureId = textureId + "_pulse";
        }
        return Identifier.fromNamespaceAndPath("valmerio_pipes", "textures/block/" + textureId + ".png");
    }

    /**
     * Draws six small cubes, each 0.1875 wide, one per direction, coloured from
     * DIAMOND_DIRECTION_COLORS. Each cube sits at the pipe centre on the two other axes and is
     * moved along its own axis to indicatorCenter. UVs 0..1 put the whole marker texture on each
     * face. The geometry matches the Pose overload below, written through the PoseStack.
     */
    private static void renderDiamondDirectionMarkers(PoseStack poseStack, VertexConsumer consumer, BlockState state, int light, int overlay) {
        float halfSize = 0.09375F;
        float center = 0.5F;
        for (Direction direction : Direction.values()) {
            float indicatorCenter = indicatorCenter(direction, isConnected(state, direction));
            float minX = center - halfSize;
            float maxX = center + halfSize;
            float minY = center - halfSize;
            float maxY = center + halfSize;
            float minZ = center - halfSize;
            float maxZ = center + halfSize;
            switch (direction.getAxis()) {
                case X -> {
                    minX = indicatorCenter - halfSize;
                    maxX = indicatorCenter + halfSize;
                }
                case Y -> {
                    minY = indicatorCenter - halfSize;
                    maxY = indicatorCenter + halfSize;
                }
                case Z -> {
                    minZ = indicatorCenter - halfSize;
                    maxZ = indicatorCenter + halfSize;
                }
            }
            int color = DIAMOND_DIRECTION_COLORS[direction.ordinal()];
            float red = ((color >> 16) & 0xFF) / 255.0F;
            float green = ((color >> 8) & 0xFF) / 255.0F;
            float blue = (color & 0xFF) / 255.0F;
            renderBox(poseStack, consumer, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, 1.0F, light, overlay, 0.0F, 1.0F, 0.0F, 1.0F);
        }
    }

    /**
     * Pose form used by submit, with the same layout. Example: an unconnected UP marker spans y
     * 0.53125 to 0.71875, inside the 0.25..0.75 core; once UP is connected it moves to
     * 0.78125..0.96875, inside the upper arm.
     */
    private static void renderDiamondDirectionMarkers(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, int light, int overlay) {
        float halfSize = 0.09375F;
        float center = 0.5F;
        for (Direction direction : Direction.values()) {
            float indicatorCenter = indicatorCenter(direction, isConnected(state, direction));
            float minX = center - halfSize;
            float maxX = center + halfSize;
            float minY = center - halfSize;
            float maxY = center + halfSize;
            float minZ = center - halfSize;
            float maxZ = center + halfSize;
            switch (direction.getAxis()) {
                case X -> {
                    minX = indicatorCenter - halfSize;
                    maxX = indicatorCenter + halfSize;
                }
                case Y -> {
                    minY = indicatorCenter - halfSize;
                    maxY = indicatorCenter + halfSize;
                }
                case Z -> {
                    minZ = indicatorCenter - halfSize;
                    maxZ = indicatorCenter + halfSize;
                }
            }
            int color = DIAMOND_DIRECTION_COLORS[direction.ordinal()];
            float red = ((color >> 16) & 0xFF) / 255.0F;
            float green = ((color >> 8) & 0xFF) / 255.0F;
            float blue = (color & 0xFF) / 255.0F;
            addBox(consumer, pose, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, 1.0F, light, overlay, 0.0F, 1.0F, 0.0F, 1.0F);
        }
    }

    /**
     * Draws one light grey cube, 0.4375 wide, on the given output side, but only when that side is
     * connected; an unconnected output shows no marker. The geometry matches the Pose overload
     * below.
     */
    private static void renderIronDirectionMarker(PoseStack poseStack, VertexConsumer consumer, BlockState state, Direction direction, int light, int overlay) {
        if (!isConnected(state, direction)) {
            return;
        }

        float halfSize = 0.21875F;
        float center = 0.5F;
        float indicatorCenter = ironIndicatorCenter(direction);
        float minX = center - halfSize;
        float maxX = center + halfSize;
        float minY = center - halfSize;
        float maxY = center + halfSize;
        float minZ = center - halfSize;
        float maxZ = center + halfSize;
        switch (direction.getAxis()) {
            case X -> {
                minX = indicatorCenter - halfSize;
                maxX = indicatorCenter + halfSize;
            }
            case Y -> {
                minY = indicatorCenter - halfSize;
                maxY = indicatorCenter + halfSize;
            }
            case Z -> {
                minZ = indicatorCenter - halfSize;
                maxZ = indicatorCenter + halfSize;
            }
        }

        float red = ((IRON_DIRECTION_COLOR >> 16) & 0xFF) / 255.0F;
        float green = ((IRON_DIRECTION_COLOR >> 8) & 0xFF) / 255.0F;
        float blue = (IRON_DIRECTION_COLOR & 0xFF) / 255.0F;
        renderBox(poseStack, consumer, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, 1.0F, light, overlay, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    /**
     * Pose form used by submit. ironIndicatorCenter places the cube's centre at 0.25 or 0.75 along
     * the output axis. For an EAST output the cube spans x 0.53125 to 0.96875 and 0.28125 to
     * 0.71875 on Y and Z, so it overlaps the core and reaches into the arm.
     */
    private static void renderIronDirectionMarker(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, Direction direction, int light, int overlay) {
        if (!isConnected(state, direction)) {
            return;
        }

        float halfSize = 0.21875F;
        float center = 0.5F;
        float indicatorCenter = ironIndicatorCenter(direction);
        float minX = center - halfSize;
        float maxX = center + halfSize;
        float minY = center - halfSize;
        float maxY = center + halfSize;
        float minZ = center - halfSize;
        float maxZ = center + halfSize;
        switch (direction.getAxis()) {
            case X -> {
                minX = indicatorCenter - halfSize;
                maxX = indicatorCenter + halfSize;
            }
            case Y -> {
                minY = indicatorCenter - halfSize;
                maxY = indicatorCenter + halfSize;
            }
            case Z -> {
                minZ = indicatorCenter - halfSize;
                maxZ = indicatorCenter + halfSize;
            }
        }

        float red = ((IRON_DIRECTION_COLOR >> 16) & 0xFF) / 255.0F;
        float green = ((IRON_DIRECTION_COLOR >> 8) & 0xFF) / 255.0F;
        float blue = (IRON_DIRECTION_COLOR & 0xFF) / 255.0F;
        addBox(consumer, pose, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, 1.0F, light, overlay, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    /**
     * Turns render time into a U offset at 0.06 per unit of time. The offset is negative for WEST,
     * NORTH and DOWN, so the pattern slides one way for those and the other way for the rest. At
     * renderTime 50 the result is 3.0, or -3.0 for the negative directions; a null direction takes
     * the positive speed.
     */
    private static float energyScroll(float renderTime, Direction direction) {
        float speed = 0.06F;
        if (direction == Direction.WEST || direction == Direction.NORTH || direction == Direction.DOWN) {
            speed = -speed;
        }
        return renderTime * speed;
    }

    /**
     * Rotation about the axis that matches the direction, at 0.4 degrees per unit of renderTime: Y
     * for UP and DOWN, X for EAST and WEST, Z for NORTH and SOUTH. A null direction is treated as
     * NORTH, so the switch never sees null.
     */
    private static Quaternionf energyRotation(Direction direction, float renderTime) {
        float degrees = renderTime * 0.4F;
        return switch (direction == null ? Direction.NORTH : direction) {
            case UP, DOWN -> Axis.YP.rotationDegrees(degrees);
            case EAST, WEST -> Axis.XP.rotationDegrees(degrees);
            case NORTH, SOUTH -> Axis.ZP.rotationDegrees(degrees);
        };
    }

    /**
     * True only for a straight pipe: exactly two connected sides, which are flowDirection and its
     * opposite. A null flow, a single arm, a bend, or three or more connections all give false.
     */
    private static boolean shouldRotateEnergyShape(BlockState state, Direction flowDirection) {
        int connectionCount = 0;
        for (Direction direction : Direction.values()) {
            if (isConnected(state, direction)) {
                connectionCount++;
            }
        }
        if (connectionCount != 2 || flowDirection == null) {
            return false;
        }
        return isConnected(state, flowDirection) && isConnected(state, flowDirection.getOpposite());
    }

    /**
     * Decides whether one side's energy arm is drawn when the time-based visual is not in use. The
     * side must be connected. It then counts as active if this pipe recently moved energy that
     * way, if the neighbouring pipe recently moved energy back toward this one, or if there was
     * recent activity and the neighbour is not a pipe. The neighbour lookup is skipped without a
     * level.
     */
    private static boolean isActiveEnergyDirection(PipeBlockEntity blockEntity, BlockState state, Direction direction) {
        if (!isConnected(state, direction)) {
            return false;
        }
        if (blockEntity.isRecentEnergyDirectionActive(direction)) {
            return true;
        }
        if (blockEntity.getLevel() != null
                && blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos().relative(direction)) instanceof PipeBlockEntity neighborPipe
                && neighborPipe.isRecentEnergyDirectionActive(direction.getOpposite())) {
            return true;
        }
        return blockEntity.getRecentEnergyActivity() > 0 && isExternalEnergyEndpoint(blockEntity, direction);
    }

    /**
     * A side counts as an external endpoint when the block entity there is anything other than a
     * pipe, including no block entity at all, because a null neighbour also fails the instanceof
     * test. Without a level it reports false.
     */
    private static boolean isExternalEnergyEndpoint(PipeBlockEntity blockEntity, Direction direction) {
        if (blockEntity.getLevel() == null) {
            return false;
        }
        BlockEntity neighbor = blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos().relative(direction));
        return !(neighbor instanceof PipeBlockEntity);
    }

    /**
     * Maps recent throughput and stored energy onto 0..1 by dividing by 1000 and clamping, then
     * keeps the larger. Throughput 250 with 800 stored gives max(0.25, 0.8) = 0.8; anything at or
     * above 1000 saturates at 1.
     */
    private static float energyLevelForWidth(PipeBlockEntity blockEntity) {
        float throughputLevel = Mth.clamp(blockEntity.getRecentEnergyThroughput() / 1000.0F, 0.0F, 1.0F);
        float storedLevel = Mth.clamp(blockEntity.getEnergyStorage().getEnergyStored() / 1000.0F, 0.0F, 1.0F);
        return Math.max(throughputLevel, storedLevel);
    }

    /**
     * Centre of a diamond marker along its direction's axis. Connected sides use 0.125 or 0.875,
     * midway along the 0.25-long arm. Unconnected sides use 0.375 or 0.625, midway between the
     * block centre and the core face. The low values belong to DOWN, WEST and NORTH, which point
     * toward coordinate 0.
     */
    private static float indicatorCenter(Direction direction, boolean connected) {
        return switch (direction) {
            case UP -> connected ? 0.875F : 0.625F;
            case DOWN -> connected ? 0.125F : 0.375F;
            case EAST -> connected ? 0.875F : 0.625F;
            case WEST -> connected ? 0.125F : 0.375F;
            case NORTH -> connected ? 0.125F : 0.375F;
            case SOUTH -> connected ? 0.875F : 0.625F;
        };
    }

    /**
     * Centre of the iron marker along the output axis: 0.75 for sides pointing toward coordinate 1
     * and 0.25 for sides pointing toward 0, which is the core face on that side.
     */
    private static float ironIndicatorCenter(Direction direction) {
        return switch (direction) {
            case UP, EAST, SOUTH -> 0.75F;
            case DOWN, WEST, NORTH -> 0.25F;
        };
    }

    private static float shellColor(PipeDefinition definition, int channel) {
        if (definition.isFreight()) {
            return 1.0F;
        }
        return 1.0F;
    }

    /**
     * Path point for an item packet at a given progress. Each end sits 0.49 from the centre, 0.01
     * short of the block face, and a null direction puts that end at the centre. Turns between
     * different axes follow a quadratic Bézier curve through the centre; straight runs, reversals
     * and paths with a null end are straight lines. Example: WEST to NORTH at 0.5 gives (0.3775,
     * 0.5, 0.3775), where a straight line would give (0.255, 0.5, 0.255).
     */
    private static Vec3 packetPosition(Direction fromDirection, Direction toDirection, float progress) {
        Vec3 center = new Vec3(0.5, 0.5, 0.5);
        Vec3 start = endpointFor(fromDirection, 0.49);
        Vec3 end = endpointFor(toDirection, 0.49);
        if (fromDirection == null) {
            start = center;
        }
        if (toDirection == null) {
            end = center;
        }
        if (fromDirection != null && toDirection != null && fromDirection.getAxis() != toDirection.getAxis()) {
            return quadraticBezier(start, center, end, progress);
        }
        return lerp(start, end, progress);
    }

    /**
     * Moves from the block centre by edgeOffset along the direction's unit step; NORTH with 0.49
     * gives (0.5, 0.5, 0.01), and a null direction gives the centre itself.
     */
    private static Vec3 endpointFor(Direction direction, double edgeOffset) {
        if (direction == null) {
            return new Vec3(0.5, 0.5, 0.5);
        }
        return new Vec3(
                0.5 + direction.getStepX() * edgeOffset,
                0.5 + direction.getStepY() * edgeOffset,
                0.5 + direction.getStepZ() * edgeOffset
        );
    }

    /**
     * Interpolates along both legs, then between the two resulting points. The curve starts at
     * start and ends at end; at progress 0.5 it lies at a quarter of start plus half of control
     * plus a quarter of end.
     */
    private static Vec3 quadraticBezier(Vec3 start, Vec3 control, Vec3 end, float progress) {
        Vec3 a = lerp(start, control, progress);
        Vec3 b = lerp(control, end, progress);
        return lerp(a, b, progress);
    }

    /**
     * Component-wise interpolation in float through Mth.lerp, whose first argument is the
     * progress; progress 0 returns start and progress 1 returns end, as a new Vec3.
     */
    private static Vec3 lerp(Vec3 start, Vec3 end, float progress) {
        return new Vec3(
                Mth.lerp(progress, (float) start.x, (float) end.x),
                Mth.lerp(progress, (float) start.y, (float) end.y),
                Mth.lerp(progress, (float) start.z, (float) end.z)
        );
    }

    /**
     * Cube from min to max on all three axes, with all six faces. U runs from scroll to scroll + 1
     * across each face, so changing scroll slides the texture. The push and pop leave the caller's
     * stack as they found it.
     */
    private static void renderBox(PoseStack poseStack, VertexConsumer consumer, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, float scroll) {
        poseStack.pushPose();
        PoseStack.Pose pose = poseStack.last();
        addBox(consumer, pose, min, min, min, max, max, max, red, green, blue, alpha, light, overlay, scroll, scroll + 1.0F, 0.0F, 1.0F);
        poseStack.popPose();
    }

    /**
     * Box with explicit bounds and UV range, all six faces, written with the current top pose of
     * the stack.
     */
    private static void renderBox(PoseStack poseStack, VertexConsumer consumer, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float red, float green, float blue, float alpha, int light, int overlay, float u0, float u1, float v0, float v1) {
        poseStack.pushPose();
        PoseStack.Pose pose = poseStack.last();
        addBox(consumer, pose, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, light, overlay, u0, u1, v0, v1);
        poseStack.popPose();
    }

    /**
     * Cube form of the energy box with every face drawn and the texture shifted by scroll in U;
     * only the position matrix is passed, because energy normals are not transformed.
     */
    private static void renderFlatEnergyBox(PoseStack poseStack, VertexConsumer consumer, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, float scroll) {
        poseStack.pushPose();
        Matrix4f matrix = poseStack.last().pose();
        addFlatEnergyBox(consumer, matrix, min, min, min, max, max, max, red, green, blue, alpha, light, overlay, scroll, scroll + 1.0F, 0.0F, 1.0F);
        poseStack.popPose();
    }

    /**
     * Mapped box with no face hidden.
     */
    private static void renderMappedBox(PoseStack poseStack, VertexConsumer consumer, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float red, float green, float blue, float alpha, int light, int overlay) {
        renderMappedBox(poseStack, consumer, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, light, overlay, false, false, false, false, false, false);
    }

    /**
     * PoseStack form of addMappedBox; each hide flag names the face on that side of the box.
     */
    private static void renderMappedBox(PoseStack poseStack, VertexConsumer consumer, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float red, float green, float blue, float alpha, int light, int overlay, boolean hideNorth, boolean hideSouth, boolean hideWest, boolean hideEast, boolean hideUp, boolean hideDown) {
        poseStack.pushPose();
        PoseStack.Pose pose = poseStack.last();
        addMappedBox(consumer, pose, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, light, overlay, hideNorth, hideSouth, hideWest, hideEast, hideUp, hideDown);
        poseStack.popPose();
    }

    /**
     * PoseStack form of the shell, built the same way as the Pose overload below.
     */
    private static void renderConnectedShell(PoseStack poseStack, VertexConsumer consumer, BlockState state, float min, float max, float red, float green, float blue, float alpha, int light, int overlay) {
        boolean north = isConnected(state, Direction.NORTH);
        boolean south = isConnected(state, Direction.SOUTH);
        boolean west = isConnected(state, Direction.WEST);
        boolean east = isConnected(state, Direction.EAST);
        boolean up = isConnected(state, Direction.UP);
        boolean down = isConnected(state, Direction.DOWN);
        renderMappedBox(poseStack, consumer, min, min, min, max, max, max, red, green, blue, alpha, light, overlay, north, south, west, east, up, down);
        for (Direction direction : Direction.values()) {
            if (isConnected(state, direction)) {
                renderMappedArm(poseStack, consumer, direction, min, max, red, green, blue, alpha, light, overlay);
            }
        }
    }

    /**
     * Builds the shell from the core and one arm per connected side. The core's face on each
     * connected side is hidden, and each arm hides both of its faces on its own axis. The result
     * is one open tube with no walls between core and arm and no cap at the block edge. With only
     * NORTH and SOUTH connected, this gives a straight 0.5-wide tube through the block, open at
     * both ends.
     */
    private static void renderConnectedShell(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, float min, float max, float red, float green, float blue, float alpha, int light, int overlay) {
        boolean north = isConnected(state, Direction.NORTH);
        boolean south = isConnected(state, Direction.SOUTH);
        boolean west = isConnected(state, Direction.WEST);
        boolean east = isConnected(state, Direction.EAST);
        boolean up = isConnected(state, Direction.UP);
        boolean down = isConnected(state, Direction.DOWN);
        addMappedBox(consumer, pose, min, min, min, max, max, max, red, green, blue, alpha, light, overlay, north, south, west, east, up, down);
        for (Direction direction : Direction.values()) {
            if (isConnected(state, direction)) {
                renderMappedArm(pose, consumer, direction, min, max, red, green, blue, alpha, light, overlay);
            }
        }
    }

    /**
     * Core cube plus a scrolling arm on each connected side. Unlike the shell, every core face is
     * drawn, and each arm keeps its inner face and skips only its outer cap.
     */
    private static void renderConnectedShape(PoseStack poseStack, VertexConsumer consumer, BlockState state, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, float scroll) {
        renderBox(poseStack, consumer, min, max, red, green, blue, alpha, light, overlay, scroll);
        for (Direction direction : Direction.values()) {
            if (isConnected(state, direction)) {
                renderArm(poseStack, consumer, direction, min, max, red, green, blue, alpha, light, overlay, scroll);
            }
        }
    }

    /**
     * PoseStack form of the energy shape. Arms follow activeEnergyDirections rather than the
     * block's connection flags, and each arm here hides its outer cap.
     */
    private static void renderConnectedEnergyShape(PoseStack poseStack, VertexConsumer consumer, boolean[] activeEnergyDirections, BlockState state, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, float scroll) {
        renderFlatEnergyBox(poseStack, consumer, min, max, red, green, blue, alpha, light, overlay, scroll);
        for (Direction direction : Direction.values()) {
            if (activeEnergyDirections[direction.ordinal()]) {
                renderFlatEnergyArm(poseStack, consumer, direction, min, max, red, green, blue, alpha, light, overlay, scroll);
            }
        }
    }

    /**
     * Core cube with all six faces, then an arm for each side flagged in activeEnergyDirections,
     * indexed by ordinal. The Pose form of the arm draws its outer cap too, so a beam that reaches
     * the block edge ends in a closed face there.
     */
    private static void renderConnectedEnergyShape(PoseStack.Pose pose, VertexConsumer consumer, boolean[] activeEnergyDirections, BlockState state, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, float scroll) {
        addFlatEnergyBox(consumer, pose.pose(), min, min, min, max, max, max, red, green, blue, alpha, light, overlay, scroll, scroll + 1.0F, 0.0F, 1.0F);
        for (Direction direction : Direction.values()) {
            if (activeEnergyDirections[direction.ordinal()]) {
                renderFlatEnergyArm(pose, consumer, direction, min, max, red, green, blue, alpha, light, overlay, scroll);
            }
        }
    }

    /**
     * PoseStack form of the fluid shape, with the same layout as the Pose overload below.
     */
    private static void renderConnectedFluidShape(PoseStack poseStack, VertexConsumer consumer, BlockState state, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, TextureAtlasSprite sprite) {
        boolean north = isConnected(state, Direction.NORTH);
        boolean south = isConnected(state, Direction.SOUTH);
        boolean west = isConnected(state, Direction.WEST);
        boolean east = isConnected(state, Direction.EAST);
        boolean up = isConnected(state, Direction.UP);
        boolean down = isConnected(state, Direction.DOWN);
        renderFluidBox(poseStack, consumer, min, max, red, green, blue, alpha, light, overlay, sprite, north, south, west, east, up, down);
        for (Direction direction : Direction.values()) {
            if (isConnected(state, direction)) {
                renderFluidArm(poseStack, consumer, direction, min, max, red, green, blue, alpha, light, overlay, sprite);
            }
        }
    }

    /**
     * Same layout as the shell, but with the inset fluid bounds and fixed sprite UVs. The core
     * hides its faces on connected sides and each arm hides both faces on its axis, so the fluid
     * fills one continuous open tube. The arm's side faces sit at 0.265 and 0.735 and run out to
     * the block edge.
     */
    private static void renderConnectedFluidShape(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, TextureAtlasSprite sprite) {
        boolean north = isConnected(state, Direction.NORTH);
        boolean south = isConnected(state, Direction.SOUTH);
        boolean west = isConnected(state, Direction.WEST);
        boolean east = isConnected(state, Direction.EAST);
        boolean up = isConnected(state, Direction.UP);
        boolean down = isConnected(state, Direction.DOWN);
        addFluidBox(consumer, pose, min, min, min, max, max, max, red, green, blue, alpha, light, overlay, sprite, north, south, west, east, up, down);
        for (Direction direction : Direction.values()) {
            if (isConnected(state, direction)) {
                renderFluidArm(pose, consumer, direction, min, max, red, green, blue, alpha, light, overlay, sprite);
            }
        }
    }

    /**
     * Reads the six boolean connection properties from the pipe block state. The state must carry
     * PipeBlock's properties, because getValue throws for a property the state does not have.
     */
    private static boolean isConnected(BlockState state, Direction direction) {
        return switch (direction) {
            case UP -> state.getValue(PipeBlock.UP);
            case DOWN -> state.getValue(PipeBlock.DOWN);
            case EAST -> state.getValue(PipeBlock.EAST);
            case WEST -> state.getValue(PipeBlock.WEST);
            case NORTH -> state.getValue(PipeBlock.NORTH);
            case SOUTH -> state.getValue(PipeBlock.SOUTH);
        };
    }

    /**
     * PoseStack form of the mapped shell arm, with the same bounds and hidden faces as the Pose
     * form below.
     */
    private static void renderMappedArm(PoseStack poseStack, VertexConsumer consumer, Direction direction, float min, float max, float red, float green, float blue, float alpha, int light, int overlay) {
        float minX = min;
        float minY = min;
        float minZ = min;
        float maxX = max;
        float maxY = max;
        float maxZ = max;
        // Keeps the core's cross-section and stretches only the direction's axis, from the core
        // face to the block edge. For UP with min 0.25 and max 0.75, the arm spans x 0.25..0.75, y
        // 0.75..1.0 and z 0.25..0.75.
        switch (direction) {
            case UP -> {
                minY = max;
                maxY = 1.0F;
            }
            case DOWN -> {
                minY = 0.0F;
                maxY = min;
            }
            case EAST -> {
                minX = max;
                maxX = 1.0F;
            }
            case WEST -> {
                minX = 0.0F;
                maxX = min;
            }
            case NORTH -> {
                minZ = 0.0F;
                maxZ = min;
            }
            case SOUTH -> {
                minZ = max;
                maxZ = 1.0F;
            }
        }

        // With hideOuterCap fixed at true, each arm hides both faces on its own axis: the inner
        // one facing the core, and the outer cap. For a NORTH arm, hideNorth comes from the cap
        // rule and hideSouth from the inner rule.
        boolean hideOuterCap = true;
        renderMappedBox(
                poseStack,
                consumer,
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                direction == Direction.SOUTH || (direction == Direction.NORTH && hideOuterCap),
                direction == Direction.NORTH || (direction == Direction.SOUTH && hideOuterCap),
                direction == Direction.EAST || (direction == Direction.WEST && hideOuterCap),
                direction == Direction.WEST || (direction == Direction.EAST && hideOuterCap),
                direction == Direction.DOWN || (direction == Direction.UP && hideOuterCap),
                direction == Direction.UP || (direction == Direction.DOWN && hideOuterCap)
        );
    }

    /**
     * Pose form used for the shell; its bounds and hidden faces match the PoseStack form above.
     */
    private static void renderMappedArm(PoseStack.Pose pose, VertexConsumer consumer, Direction direction, float min, float max, float red, float green, float blue, float alpha, int light, int overlay) {
        float minX = min;
        float minY = min;
        float minZ = min;
        float maxX = max;
        float maxY = max;
        float maxZ = max;
        // Same bounds rule as the PoseStack form: the core cross-section on two axes, and core
        // face to block edge on the direction's axis.
        switch (direction) {
            case UP -> {
                minY = max;
                maxY = 1.0F;
            }
            case DOWN -> {
                minY = 0.0F;
                maxY = min;
            }
            case EAST -> {
                minX = max;
                maxX = 1.0F;
            }
            case WEST -> {
                minX = 0.0F;
                maxX = min;
            }
            case NORTH -> {
                minZ = 0.0F;
                maxZ = min;
            }
            case SOUTH -> {
                minZ = max;
                maxZ = 1.0F;
            }
        }

        boolean hideOuterCap = true;
        addMappedBox(
                consumer,
                pose,
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                direction == Direction.SOUTH || (direction == Direction.NORTH && hideOuterCap),
                direction == Direction.NORTH || (direction == Direction.SOUTH && hideOuterCap),
                direction == Direction.EAST || (direction == Direction.WEST && hideOuterCap),
                direction == Direction.WEST || (direction == Direction.EAST && hideOuterCap),
                direction == Direction.DOWN || (direction == Direction.UP && hideOuterCap),
                direction == Direction.UP || (direction == Direction.DOWN && hideOuterCap)
        );
    }

    /**
     * Arm box with scrolling UVs. Here only the outer cap on the arm's own side is skipped, and
     * the face toward the core is kept, unlike the mapped and fluid arms.
     */
    private static void renderArm(PoseStack poseStack, VertexConsumer consumer, Direction direction, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, float scroll) {
        float minX = min;
        float minY = min;
        float minZ = min;
        float maxX = max;
        float maxY = max;
        float maxZ = max;
        switch (direction) {
            case UP -> {
                minY = max;
                maxY = 1.0F;
            }
            case DOWN -> {
                minY = 0.0F;
                maxY = min;
            }
            case EAST -> {
                minX = max;
                maxX = 1.0F;
            }
            case WEST -> {
                minX = 0.0F;
                maxX = min;
            }
            case NORTH -> {
                minZ = 0.0F;
                maxZ = min;
            }
            case SOUTH -> {
                minZ = max;
                maxZ = 1.0F;
            }
        }

        boolean hideOuterCap = true;
        poseStack.pushPose();
        PoseStack.Pose pose = poseStack.last();
        addBox(consumer, pose, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, light, overlay, scroll, scroll + 1.0F, 0.0F, 1.0F, direction, hideOuterCap);
        poseStack.popPose();
    }

    /**
     * Energy arm between the given cross-section bounds and the block edge; this form skips its
     * outer cap.
     */
    private static void renderFlatEnergyArm(PoseStack poseStack, VertexConsumer consumer, Direction direction, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, float scroll) {
        float minX = min;
        float minY = min;
        float minZ = min;
        float maxX = max;
        float maxY = max;
        float maxZ = max;
        switch (direction) {
            case UP -> {
                minY = max;
                maxY = 1.0F;
            }
            case DOWN -> {
                minY = 0.0F;
                maxY = min;
            }
            case EAST -> {
                minX = max;
                maxX = 1.0F;
            }
            case WEST -> {
                minX = 0.0F;
                maxX = min;
            }
            case NORTH -> {
                minZ = 0.0F;
                maxZ = min;
            }
            case SOUTH -> {
                minZ = max;
                maxZ = 1.0F;
            }
        }

        boolean hideOuterCap = true;
        poseStack.pushPose();
        Matrix4f matrix = poseStack.last().pose();
        addFlatEnergyBox(consumer, matrix, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, light, overlay, scroll, scroll + 1.0F, 0.0F, 1.0F, direction, hideOuterCap);
        poseStack.popPose();
    }

    /**
     * Pose form used by submit. It passes false for hideOuterCap, so all six faces are drawn,
     * including the cap at the block edge and the face against the core box.
     */
    private static void renderFlatEnergyArm(PoseStack.Pose pose, VertexConsumer consumer, Direction direction, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, float scroll) {
        float minX = min;
        float minY = min;
        float minZ = min;
        float maxX = max;
        float maxY = max;
        float maxZ = max;
        switch (direction) {
            case UP -> {
                minY = max;
                maxY = 1.0F;
            }
            case DOWN -> {
                minY = 0.0F;
                maxY = min;
            }
            case EAST -> {
                minX = max;
                maxX = 1.0F;
            }
            case WEST -> {
                minX = 0.0F;
                maxX = min;
            }
            case NORTH -> {
                minZ = 0.0F;
                maxZ = min;
            }
            case SOUTH -> {
                minZ = max;
                maxZ = 1.0F;
            }
        }

        addFlatEnergyBox(consumer, pose.pose(), minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, light, overlay, scroll, scroll + 1.0F, 0.0F, 1.0F, direction, false);
    }

    /**
     * PoseStack form of the fluid arm, with the same bounds and hidden faces as the Pose form
     * below.
     */
    private static void renderFluidArm(PoseStack poseStack, VertexConsumer consumer, Direction direction, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, TextureAtlasSprite sprite) {
        float minX = min;
        float minY = min;
        float minZ = min;
        float maxX = max;
        float maxY = max;
        float maxZ = max;
        switch (direction) {
            case UP -> {
                minY = max;
                maxY = 1.0F;
            }
            case DOWN -> {
                minY = 0.0F;
                maxY = min;
            }
            case EAST -> {
                minX = max;
                maxX = 1.0F;
            }
            case WEST -> {
                minX = 0.0F;
                maxX = min;
            }
            case NORTH -> {
                minZ = 0.0F;
                maxZ = min;
            }
            case SOUTH -> {
                minZ = max;
                maxZ = 1.0F;
            }
        }

        boolean hideOuterCap = true;
        renderFluidBox(
                poseStack,
                consumer,
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                sprite,
                direction == Direction.SOUTH || (direction == Direction.NORTH && hideOuterCap),
                direction == Direction.NORTH || (direction == Direction.SOUTH && hideOuterCap),
                direction == Direction.EAST || (direction == Direction.WEST && hideOuterCap),
                direction == Direction.WEST || (direction == Direction.EAST && hideOuterCap),
                direction == Direction.DOWN || (direction == Direction.UP && hideOuterCap),
                direction == Direction.UP || (direction == Direction.DOWN && hideOuterCap)
        );
    }

    /**
     * Fluid arm with the same bounds and hidden faces as the shell arm, written straight into the
     * sprite-mapped consumer passed in from submitFluidContents.
     */
    private static void renderFluidArm(PoseStack.Pose pose, VertexConsumer consumer, Direction direction, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, TextureAtlasSprite sprite) {
        float minX = min;
        float minY = min;
        float minZ = min;
        float maxX = max;
        float maxY = max;
        float maxZ = max;
        switch (direction) {
            case UP -> {
                minY = max;
                maxY = 1.0F;
            }
            case DOWN -> {
                minY = 0.0F;
                maxY = min;
            }
            case EAST -> {
                minX = max;
                maxX = 1.0F;
            }
            case WEST -> {
                minX = 0.0F;
                maxX = min;
            }
            case NORTH -> {
                minZ = 0.0F;
                maxZ = min;
            }
            case SOUTH -> {
                minZ = max;
                maxZ = 1.0F;
            }
        }

        boolean hideOuterCap = true;
        addFluidBox(
                consumer,
                pose,
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                sprite,
                direction == Direction.SOUTH || (direction == Direction.NORTH && hideOuterCap),
                direction == Direction.NORTH || (direction == Direction.SOUTH && hideOuterCap),
                direction == Direction.EAST || (direction == Direction.WEST && hideOuterCap),
                direction == Direction.WEST || (direction == Direction.EAST && hideOuterCap),
                direction == Direction.DOWN || (direction == Direction.UP && hideOuterCap),
                direction == Direction.UP || (direction == Direction.DOWN && hideOuterCap)
        );
    }

    /**
     * Emits up to six faces whose UVs come from block-space position rather than fixed corners. XY
     * faces use U = x and V = 1 − y, ZY faces use U = z and V = 1 − y, and top and bottom use U =
     * x and V = 1 − z. A face at a given place therefore shows the same part of the texture
     * whether it belongs to the core or an arm. Example: the core's north face, x and y
     * 0.25..0.75, samples U and V 0.25..0.75.
     */
    private static void addMappedBox(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            boolean hideNorth,
            boolean hideSouth,
            boolean hideWest,
            boolean hideEast,
            boolean hideUp,
            boolean hideDown
    ) {
        Matrix4f matrix = pose.pose();
        // A face is skipped when its hide flag is set. Normals are axis-aligned and are handed to
        // quadPerVertex with the pose, so they turn with the geometry.
        if (!hideNorth) {
            quadProjectedXY(consumer, pose, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, red, green, blue, alpha, light, overlay, 0.0F, 0.0F, -1.0F);
        }
        if (!hideSouth) {
            quadProjectedXY(consumer, pose, matrix, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ, red, green, blue, alpha, light, overlay, 0.0F, 0.0F, 1.0F);
        }
        if (!hideWest) {
            quadProjectedZY(consumer, pose, matrix, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ, red, green, blue, alpha, light, overlay, -1.0F, 0.0F, 0.0F);
        }
        if (!hideEast) {
            quadProjectedZY(consumer, pose, matrix, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, red, green, blue, alpha, light, overlay, 1.0F, 0.0F, 0.0F);
        }
        if (!hideUp) {
            quadProjectedXZ(consumer, pose, matrix, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, red, green, blue, alpha, light, overlay, 0.0F, 1.0F, 0.0F);
        }
        if (!hideDown) {
            quadProjectedXZ(consumer, pose, matrix, minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, red, green, blue, alpha, light, overlay, 0.0F, -1.0F, 0.0F);
        }
    }

    /**
     * Texture coordinates from x and 1 − y for faces whose normal lies along Z; V is flipped, so a
     * higher y gives a smaller V.
     */
    private static void quadProjectedXY(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Matrix4f matrix,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            float normalX,
            float normalY,
            float normalZ
    ) {
        quadPerVertex(
                consumer,
                pose,
                matrix,
                ax, ay, az,
                bx, by, bz,
                cx, cy, cz,
                dx, dy, dz,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                ax,
                1.0F - ay,
                bx,
                1.0F - by,
                cx,
                1.0F - cy,
                dx,
                1.0F - dy,
                normalX,
                normalY,
                normalZ
        );
    }

    /**
     * Same projection for faces whose normal lies along X, using z instead of x for U.
     */
    private static void quadProjectedZY(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Matrix4f matrix,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            float normalX,
            float normalY,
            float normalZ
    ) {
        quadPerVertex(
                consumer,
                pose,
                matrix,
                ax, ay, az,
                bx, by, bz,
                cx, cy, cz,
                dx, dy, dz,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                az,
                1.0F - ay,
                bz,
                1.0F - by,
                cz,
                1.0F - cy,
                dz,
                1.0F - dy,
                normalX,
                normalY,
                normalZ
        );
    }

    private static void quadProjectedXZ(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Matrix4f matrix,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            float normalX,
            float normalY,
            float normalZ
    ) {
        // U follows X. V follows Z mirrored across the whole block, as the other faces take V from
        // 1 - y, so faces in the XZ plane keep lining up with the neighbouring faces.
        quadPerVertex(
                consumer,
                pose,
                matrix,
                ax, ay, az,
                bx, by, bz,
                cx, cy, cz,
                dx, dy, dz,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                ax,
                1.0F - az,
                bx,
                1.0F - bz,
                cx,
                1.0F - cz,
                dx,
                1.0F - dz,
                normalX,
                normalY,
                normalZ
        );
    }

    /**
     * Position-projected UVs like quadProjectedXY, but shifted in U by uvOffset and passed through
     * fluidQuadPerVertex, which wraps and snaps them onto the sprite.
     */
    private static void fluidQuadProjectedXY(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Matrix4f matrix,
            TextureAtlasSprite sprite,
            float uvOffset,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            float normalX,
            float normalY,
            float normalZ
    ) {
        fluidQuadPerVertex(
                consumer,
                pose,
                matrix,
                sprite,
                ax, ay, az,
                bx, by, bz,
                cx, cy, cz,
                dx, dy, dz,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                ax + uvOffset,
                1.0F - ay,
                bx + uvOffset,
                1.0F - by,
                cx + uvOffset,
                1.0F - cy,
                dx + uvOffset,
                1.0F - dy,
                normalX,
                normalY,
                normalZ
        );
    }

    /**
     * Version of the above for faces whose normal lies along X, taking U from z plus uvOffset.
     */
    private static void fluidQuadProjectedZY(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Matrix4f matrix,
            TextureAtlasSprite sprite,
            float uvOffset,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            float normalX,
            float normalY,
            float normalZ
    ) {
        fluidQuadPerVertex(
                consumer,
                pose,
                matrix,
                sprite,
                ax, ay, az,
                bx, by, bz,
                cx, cy, cz,
                dx, dy, dz,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                az + uvOffset,
                1.0F - ay,
                bz + uvOffset,
                1.0F - by,
                cz + uvOffset,
                1.0F - cy,
                dz + uvOffset,
                1.0F - dy,
                normalX,
                normalY,
                normalZ
        );
    }

    /**
     * Top and bottom form: U = x + uvOffset, while V mirrors z within the box itself rather than
     * across the block. With minZ 0.25 and maxZ 0.75, a vertex at z 0.25 gets V 0.75 and one at z
     * 0.75 gets V 0.25.
     */
    private static void fluidQuadProjectedXZ(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Matrix4f matrix,
            TextureAtlasSprite sprite,
            float uvOffset,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            float minZ,
            float maxZ,
            float normalX,
            float normalY,
            float normalZ
    ) {
        float mirroredZ = minZ + maxZ;
        fluidQuadPerVertex(
                consumer,
                pose,
                matrix,
                sprite,
                ax, ay, az,
                bx, by, bz,
                cx, cy, cz,
                dx, dy, dz,
                red,
                green,
                blue,
                alpha,
                light,
                overlay,
                ax + uvOffset,
                mirroredZ - az,
                bx + uvOffset,
                mirroredZ - bz,
                cx + uvOffset,
                mirroredZ - cz,
                dx + uvOffset,
                mirroredZ - dz,
                normalX,
                normalY,
                normalZ
        );
    }

    /**
     * Writes one quad as four vertices, a, b, c and d in that order, each with its own UV but a
     * shared colour, light, overlay and normal. The normal is given together with the pose, so it
     * follows the pose's rotation.
     */
    private static void quadPerVertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Matrix4f matrix,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            float au,
            float av,
            float bu,
            float bv,
            float cu,
            float cv,
            float du,
            float dv,
            float normalX,
            float normalY,
            float normalZ
    ) {
        consumer.addVertex(matrix, ax, ay, az)
                .setColor(red, green, blue, alpha)
                .setUv(au, av)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(matrix, bx, by, bz)
                .setColor(red, green, blue, alpha)
                .setUv(bu, bv)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(matrix, cx, cy, cz)
                .setColor(red, green, blue, alpha)
                .setUv(cu, cv)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(matrix, dx, dy, dz)
                .setColor(red, green, blue, alpha)
                .setUv(du, dv)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Like quadPerVertex, but every UV is first wrapped into 0..1, snapped to the nearest eighth
     * and multiplied by 16, then handed to the sprite's getU and getV. Example: u = 1.3 wraps to
     * 0.3; 0.3 × 8 = 2.4 rounds to 2, giving 0.25 and sprite.getU(4.0).
     */
    private static void fluidQuadPerVertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Matrix4f matrix,
            TextureAtlasSprite sprite,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            float au,
            float av,
            float bu,
            float bv,
            float cu,
            float cv,
            float du,
            float dv,
            float normalX,
            float normalY,
            float normalZ
    ) {
        consumer.addVertex(matrix, ax, ay, az)
                .setColor(red, green, blue, alpha)
                .setUv(sprite.getU(quantizeUnit(wrapUnit(au)) * 16.0F), sprite.getV(quantizeUnit(wrapUnit(av)) * 16.0F))
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(matrix, bx, by, bz)
                .setColor(red, green, blue, alpha)
                .setUv(sprite.getU(quantizeUnit(wrapUnit(bu)) * 16.0F), sprite.getV(quantizeUnit(wrapUnit(bv)) * 16.0F))
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(matrix, cx, cy, cz)
                .setColor(red, green, blue, alpha)
                .setUv(sprite.getU(quantizeUnit(wrapUnit(cu)) * 16.0F), sprite.getV(quantizeUnit(wrapUnit(cv)) * 16.0F))
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(matrix, dx, dy, dz)
                .setColor(red, green, blue, alpha)
                .setUv(sprite.getU(quantizeUnit(wrapUnit(du)) * 16.0F), sprite.getV(quantizeUnit(wrapUnit(dv)) * 16.0F))
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Fractional part measured from the floor, so -0.25 becomes 0.75 and 2.5 becomes 0.5.
     */
    private static float wrapUnit(float value) {
        float wrapped = value - Mth.floor(value);
        return wrapped < 0.0F ? wrapped + 1.0F : wrapped;
    }

    /**
     * Rounds to the nearest multiple of 1/8: 0.3 becomes 0.25 and 0.95 becomes 1.0, so the result
     * can reach 1 even after wrapUnit.
     */
    private static float quantizeUnit(float value) {
        float steps = 8.0F;
        return Math.round(value * steps) / steps;
    }

    private static void addBox(VertexConsumer consumer, PoseStack.Pose pose, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float red, float green, float blue, float alpha, int light, int overlay, float u0, float u1, float v0, float v1) {
        // A null arm direction matches no face, so all six faces are drawn.
        addBox(consumer, pose, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, light, overlay, u0, u1, v0, v1, null, false);
    }

    private static void addFlatEnergyBox(VertexConsumer consumer, Matrix4f matrix, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float red, float green, float blue, float alpha, int light, int overlay, float u0, float u1, float v0, float v1) {
        // A null arm direction matches no face, so the energy box keeps all six faces.
        addFlatEnergyBox(consumer, matrix, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, light, overlay, u0, u1, v0, v1, null, false);
    }

    private static void renderFluidBox(PoseStack poseStack, VertexConsumer consumer, float min, float max, float red, float green, float blue, float alpha, int light, int overlay, TextureAtlasSprite sprite, boolean hideNorth, boolean hideSouth, boolean hideWest, boolean hideEast, boolean hideUp, boolean hideDown) {
        // Cube form: copies min and max onto all three axes.
        renderFluidBox(poseStack, consumer, min, min, min, max, max, max, red, green, blue, alpha, light, overlay, sprite, hideNorth, hideSouth, hideWest, hideEast, hideUp, hideDown);
    }

    /**
     * PoseStack wrapper around addFluidBox, using the current top pose.
     */
    private static void renderFluidBox(PoseStack poseStack, VertexConsumer consumer, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float red, float green, float blue, float alpha, int light, int overlay, TextureAtlasSprite sprite, boolean hideNorth, boolean hideSouth, boolean hideWest, boolean hideEast, boolean hideUp, boolean hideDown) {
        poseStack.pushPose();
        PoseStack.Pose pose = poseStack.last();
        addFluidBox(consumer, pose, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, light, overlay, sprite, hideNorth, hideSouth, hideWest, hideEast, hideUp, hideDown);
        poseStack.popPose();
    }

    /**
     * Emits up to six fluid faces, each with the same fixed UVs from 0.125 to 0.875 whatever the
     * face's size. Every face shows the middle three quarters of the sprite stretched over it, and
     * the SpriteCoordinateExpander from submitFluidContents maps that into the atlas. A face whose
     * hide flag is set is skipped.
     */
    private static void addFluidBox(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            TextureAtlasSprite sprite,
            boolean hideNorth,
            boolean hideSouth,
            boolean hideWest,
            boolean hideEast,
            boolean hideUp,
            boolean hideDown
    ) {
        Matrix4f matrix = pose.pose();
        float inset = 0.125F;
        float u0 = inset;
        float u1 = 1.0F - inset;
        float v0 = inset;
        float v1 = 1.0F - inset;
        if (!hideNorth) {
            quadPerVertex(consumer, pose, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 0.0F, 0.0F, -1.0F);
        }
        if (!hideSouth) {
            quadPerVertex(consumer, pose, matrix, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 0.0F, 0.0F, 1.0F);
        }
        if (!hideWest) {
            quadPerVertex(consumer, pose, matrix, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, -1.0F, 0.0F, 0.0F);
        }
        if (!hideEast) {
            quadPerVertex(consumer, pose, matrix, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 1.0F, 0.0F, 0.0F);
        }
        if (!hideUp) {
            quadPerVertex(consumer, pose, matrix, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 0.0F, 1.0F, 0.0F);
        }
        if (!hideDown) {
            quadPerVertex(consumer, pose, matrix, minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 0.0F, -1.0F, 0.0F);
        }
    }

    /**
     * Draws six faces with UV corners (u0, v1), (u1, v1), (u1, v0) and (u0, v0) in vertex order.
     * When hideOuterCap is true, only the face pointing in armDirection is skipped.
     */
    private static void addBox(VertexConsumer consumer, PoseStack.Pose pose, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float red, float green, float blue, float alpha, int light, int overlay, float u0, float u1, float v0, float v1, Direction armDirection, boolean hideOuterCap) {
        Matrix4f matrix = pose.pose();
        if (armDirection != Direction.NORTH || !hideOuterCap) {
            quadPerVertex(consumer, pose, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 0.0F, 0.0F, -1.0F);
        }
        if (armDirection != Direction.SOUTH || !hideOuterCap) {
            quadPerVertex(consumer, pose, matrix, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 0.0F, 0.0F, 1.0F);
        }
        if (armDirection != Direction.WEST || !hideOuterCap) {
            quadPerVertex(consumer, pose, matrix, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, -1.0F, 0.0F, 0.0F);
        }
        if (armDirection != Direction.EAST || !hideOuterCap) {
            quadPerVertex(consumer, pose, matrix, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 1.0F, 0.0F, 0.0F);
        }
        if (armDirection != Direction.UP || !hideOuterCap) {
            quadPerVertex(consumer, pose, matrix, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 0.0F, 1.0F, 0.0F);
        }
        if (armDirection != Direction.DOWN || !hideOuterCap) {
            quadPerVertex(consumer, pose, matrix, minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, red, green, blue, alpha, light, overlay, u0, v1, u1, v1, u1, v0, u0, v0, 0.0F, -1.0F, 0.0F);
        }
    }

    /**
     * Energy version of addBox, written through quad, which takes only a matrix. Every face gets
     * the same diagonal ENERGY_FLAT_NORMAL, not transformed by the pose, so the normal does not
     * tell which way a face points.
     */
    private static void addFlatEnergyBox(VertexConsumer consumer, Matrix4f matrix, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float red, float green, float blue, float alpha, int light, int overlay, float u0, float u1, float v0, float v1, Direction armDirection, boolean hideOuterCap) {
        if (armDirection != Direction.NORTH || !hideOuterCap) {
            quad(consumer, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, red, green, blue, alpha, light, overlay, u0, u1, v0, v1, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL);
        }
        if (armDirection != Direction.SOUTH || !hideOuterCap) {
            quad(consumer, matrix, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ, red, green, blue, alpha, light, overlay, u0, u1, v0, v1, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL);
        }
        if (armDirection != Direction.WEST || !hideOuterCap) {
            quad(consumer, matrix, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ, red, green, blue, alpha, light, overlay, u0, u1, v0, v1, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL);
        }
        if (armDirection != Direction.EAST || !hideOuterCap) {
            quad(consumer, matrix, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, red, green, blue, alpha, light, overlay, u0, u1, v0, v1, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL);
        }
        if (armDirection != Direction.UP || !hideOuterCap) {
            quad(consumer, matrix, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, red, green, blue, alpha, light, overlay, u0, u1, v0, v1, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL);
        }
        if (armDirection != Direction.DOWN || !hideOuterCap) {
            quad(consumer, matrix, minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, red, green, blue, alpha, light, overlay, u0, u1, v0, v1, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL, ENERGY_FLAT_NORMAL);
        }
    }

    /**
     * Writes four vertices with UV corners (u0, v1), (u1, v1), (u1, v0) and (u0, v0). The normal
     * is passed without a pose, so it is not rotated with the geometry.
     */
    private static void quad(
            VertexConsumer consumer,
            Matrix4f matrix,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            int overlay,
            float u0,
            float u1,
            float v0,
            float v1,
            float normalX,
            float normalY,
            float normalZ
    ) {
        consumer.addVertex(matrix, ax, ay, az)
                .setColor(red, green, blue, alpha)
                .setUv(u0, v1)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(normalX, normalY, normalZ);
        consumer.addVertex(matrix, bx, by, bz)
                .setColor(red, green, blue, alpha)
                .setUv(u1, v1)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(normalX, normalY, normalZ);
        consumer.addVertex(matrix, cx, cy, cz)
                .setColor(red, green, blue, alpha)
                .setUv(u1, v0)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(normalX, normalY, normalZ);
        consumer.addVertex(matrix, dx, dy, dz)
                .setColor(red, green, blue, alpha)
                .setUv(u0, v0)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(normalX, normalY, normalZ);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }

    /**
     * Per-frame snapshot filled by extractRenderState and read by submit. The array and list are
     * final and reused, so each extraction overwrites or clears them rather than replacing them.
     */
    public static final class PipeRenderState extends BlockEntityRenderState {
        PipeDefinition definition;
        /**
         * Null unless the pipe sits in a ClientLevel; the fluid tint lookup needs it.
         */
        ClientLevel level;
        BlockPos blockPos;
        BlockState pipeState;
        /**
         * Null when no fluid is shown, either because the stack is empty or because the camera is
         * beyond the fluid distance.
         */
        FluidState fluidState;
        Identifier shellTexture;
        /**
         * Side that gets the iron marker; it is NORTH until the first extraction.
         */
        Direction configuredOutput = Direction.NORTH;
        Direction recentEnergyDirection = Direction.NORTH;
        float renderTime;
        float energyVisual;
        /**
         * Larger of the clamped throughput and stored-energy levels, from 0 to 1.
         */
        float energyWidthLevel;
        boolean renderFluidInterior;
        boolean renderEnergyInterior;
        int recentEnergyActivity;
        /**
         * One flag per side, indexed by Direction.ordinal and sized from Direction.values(), so it
         * always holds six entries.
         */
        final boolean[] activeEnergyDirections = new boolean[Direction.values().length];
        /**
         * Starts EMPTY, so a state that is never extracted has an empty fluid stack.
         */
        PipeBlockEntity.FluidVisual fluidVisual = PipeBlockEntity.FluidVisual.EMPTY;
        final List<MovingItemRenderState> movingItems = new ArrayList<>();
    }

    /**
     * One moving packet: its resolved item model, its block-local position, and whether it is a
     * block item, which changes its height offset and tilt in submit.
     */
    static final class MovingItemRenderState {
        final ItemStackRenderState item = new ItemStackRenderState();
        Vec3 position = Vec3.ZERO;
        boolean blockItem;
    }
}
