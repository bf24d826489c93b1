// Stand-in for NeoForge's ExtractBlockOutlineRenderStateEvent: fired while the targeted block's
// outline is prepared; listeners may add custom outline renderers.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.CustomBlockOutlineRenderer;

public final class ExtractBlockOutlineRenderStateEvent extends Event {
    private final Level level;
    private final BlockHitResult hitResult;
    private final List<CustomBlockOutlineRenderer> customRenderers = new ArrayList<>();

    public ExtractBlockOutlineRenderStateEvent(Level level, BlockHitResult hitResult) {
        this.level = level;
        this.hitResult = hitResult;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getBlockPos() {
        return hitResult.getBlockPos();
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }

    public void addCustomRenderer(CustomBlockOutlineRenderer renderer) {
        customRenderers.add(renderer);
    }

    public List<CustomBlockOutlineRenderer> getCustomRenderers() {
        return customRenderers;
    }
}
