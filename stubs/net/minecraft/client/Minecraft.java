// Stand-in for Minecraft's Minecraft: the client's player, level, game mode, open screen, font
// and fluid models.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public @Nullable Player player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable Screen screen;
    public final Font font = new Font();
    private final ModelManager modelManager = new ModelManager();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean isPaused() {
        // Always false in this stub, unlike Minecraft, which reports whether the game is paused.
        return false;
    }

    public void setScreen(@Nullable Screen newScreen) {
        this.screen = newScreen;
        if (newScreen != null) {
            // The screen is laid out at a fixed 427 by 240 here, where Minecraft uses the window's
            // scaled GUI size.
            newScreen.init(this, 427, 240);
        }
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public static final class ModelManager {
        private final FluidStateModelSet fluidModels = new FluidStateModelSet();

        public FluidStateModelSet getFluidStateModelSet() {
            return fluidModels;
        }
    }

    public static final class FluidStateModelSet {
        private final Map<Fluid, FluidModel> models = new HashMap<>();

        public void put(Fluid fluid, FluidModel model) {
            models.put(fluid, model);
        }

        public FluidModel get(FluidState state) {
            return models.get(state.getType());
        }
    }
}
