// Stand-in for Minecraft's ShapeRenderer: draws the twelve edges of each box of a shape as lines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ShapeRenderer {
    private ShapeRenderer() {
    }

    public static void renderShape(PoseStack poseStack, VertexConsumer consumer, VoxelShape shape, double x, double y, double z, int color, float lineWidth) {
        for (AABB box : shape.toAabbs()) {
            double[] xs = {box.minX() + x, box.maxX() + x};
            double[] ys = {box.minY() + y, box.maxY() + y};
            double[] zs = {box.minZ() + z, box.maxZ() + z};
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    line(poseStack, consumer, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], color, lineWidth);
                    line(poseStack, consumer, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], color, lineWidth);
                    line(poseStack, consumer, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], color, lineWidth);
                }
            }
        }
    }

    private static void line(PoseStack poseStack, VertexConsumer consumer, double x1, double y1, double z1,
            double x2, double y2, double z2, int color, float lineWidth) {
        // No normal is set on these line vertices, unlike Minecraft's renderShape, which gives
        // each line its direction as its normal.
        consumer.addVertex(poseStack.last().pose(), (float) x1, (float) y1, (float) z1).setColor(color).setLineWidth(lineWidth);
        consumer.addVertex(poseStack.last().pose(), (float) x2, (float) y2, (float) z2).setColor(color).setLineWidth(lineWidth);
    }
}
