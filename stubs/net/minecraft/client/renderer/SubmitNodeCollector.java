// Stand-in for Minecraft's SubmitNodeCollector: records each custom geometry submission (its
// render type and vertices) and each item submission of a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public final class SubmitNodeCollector {
    public final List<GeometrySubmission> geometry = new ArrayList<>();
    public final List<ItemSubmission> items = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        RecordingVertexConsumer consumer = new RecordingVertexConsumer();
        // The renderer runs at once into its own recorder here, whereas Minecraft queues the
        // submission to render later.
        renderer.render(poseStack.last(), consumer);
        geometry.add(new GeometrySubmission(renderType, consumer.vertices));
    }

    public void submitItem(PoseStack poseStack, ItemStack stack, int light, int overlay) {
        items.add(new ItemSubmission(stack, poseStack.last().pose().transformPosition(new Vector3f())));
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    public record GeometrySubmission(RenderType renderType, List<RecordingVertexConsumer.Vertex> vertices) {
    }

    public record ItemSubmission(ItemStack stack, Vector3f position) {
    }
}
