// Stand-in for Minecraft's LevelRenderState: the level's frame state, with its camera.
package net.minecraft.client.renderer.state.level;

public final class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
