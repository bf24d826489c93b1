/*
 * Draws a white box outline around each block position that a held pipe planner would fill, while
 * the player targets a block after setting an anchor. onExtractBlockOutline runs on the game bus
 * whenever the block outline state is extracted. It finds the planner in either hand and asks
 * PipePlannerItem for a plan from the anchor to the targeted block and face. It then hands a
 * frozen copy of the placements to a renderer record. That record draws the boxes later, in the
 * non-translucent outline pass, shifted from world space into camera-relative space.
 */
package com.valmerio.pipes.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.valmerio.pipes.item.PipePlannerItem;
import com.valmerio.pipes.item.PipePlannerLogic;
import com.valmerio.pipes.registry.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShapeRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.client.CustomBlockOutlineRenderer;
import net.neoforged.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;

/**
 * Client-only outline of the placements planned by a held {@link PipePlannerItem}, drawn through a
 * {@link CustomBlockOutlineRenderer} added during {@code ExtractBlockOutlineRenderStateEvent}.
 */
public final class PipePlannerPreviewRenderer {
    /**
     * Fully opaque white in ARGB form, passed to ShapeRenderer as the line color.
     */
    private static final int PREVIEW_COLOR = ARGB.colorFromFloat(1.0F, 1.0F, 1.0F, 1.0F);
    private static final float PREVIEW_LINE_WIDTH = 3.0F;

    private PipePlannerPreviewRenderer() {
    }

    public static void onExtractBlockOutline(ExtractBlockOutlineRenderStateEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // plannerInHand dereferences minecraft.player, so this check has to come first.
        if (minecraft.player == null) {
            return;
        }
        ItemStack heldPlanner = plannerInHand(minecraft);
        if (heldPlanner.isEmpty() || !PipePlannerItem.hasAnchor(heldPlanner, event.getLevel())) {
            return; // no planner in hand or no anchor set: nothing to preview
        }

        // The plan runs from the planner's stored anchor to the targeted block, using the face
        // taken from the hit result.
        PipePlannerLogic.PlanResult plan = PipePlannerItem.previewPlan(event.getLevel(), heldPlanner, event.getBlockPos(), event.getHitResult().getDirection());
        if (!plan.valid() || plan.placements().isEmpty()) {
            return; // invalid or empty plans draw nothing
        }

        // List.copyOf snapshots the placements, so the renderer draws the plan as it stood at
        // extraction even if the source list changes afterwards.
        event.addCustomRenderer(new PlannerOutlineRenderer(List.copyOf(plan.placements())));
    }

    private static ItemStack plannerInHand(Minecraft minecraft) {
        // When both hands hold a planner, the main hand wins.
        ItemStack mainHand = minecraft.player.getMainHandItem();
        if (mainHand.is(ModItems.PIPE_PLANNER.get())) {
            return mainHand;
        }
        ItemStack offHand = minecraft.player.getOffhandItem();
        // Returning EMPTY instead of null lets the caller test for a planner with a single isEmpty
        // check.
        return offHand.is(ModItems.PIPE_PLANNER.get()) ? offHand : ItemStack.EMPTY;
    }

    private record PlannerOutlineRenderer(List<BlockPos> placements) implements CustomBlockOutlineRenderer {
        @Override
        public boolean render(BlockOutlineRenderState renderState, MultiBufferSource.BufferSource buffer, PoseStack poseStack, boolean translucentPass, LevelRenderState levelRenderState) {
            // Drawing only in the non-translucent pass keeps each box from being drawn twice in
            // one frame.
            if (translucentPass || placements.isEmpty()) {
                return false;
            }

            VertexConsumer consumer = buffer.getBuffer(RenderTypes.lines());
            Vec3 cameraPosition = levelRenderState.cameraRenderState.pos;
            // Push and pop confine the camera translation to these boxes, so it does not leak into
            // later drawing on the same pose stack.
            poseStack.pushPose();
            poseStack.translate(-cameraPosition.x, -cameraPosition.y, -cameraPosition.z); // world-space positioning relative to the camera
            for (BlockPos placement : placements) {
                // Each box is inset 0.02 on every side, making it 0.96 blocks wide; placement (10,
                // 64, -3) spans x 10.02..10.98, y 64.02..64.98, z -2.98..-2.02, so boxes for
                // adjacent placements do not share edges.
                AABB blockAabb = new AABB(placement.getX() + 0.02, placement.getY() + 0.02, placement.getZ() + 0.02,
                        placement.getX() + 0.98, placement.getY() + 0.98, placement.getZ() + 0.98);
                // Offsets are zero because the pose stack already carries the camera translation.
                ShapeRenderer.renderShape(poseStack, consumer, Shapes.create(blockAabb), 0.0, 0.0, 0.0, PREVIEW_COLOR, PREVIEW_LINE_WIDTH);
            }
            poseStack.popPose();

            return false;
        }
    }
}
