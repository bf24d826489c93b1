/*
 * Lets an item stack be dragged from the JEI ingredient list onto the emerald fluid pipe screen
 * and dropped as its fluid filter. The plugin registers one ghost-ingredient handler for that
 * screen; when a drag starts, the handler offers a single drop area only if the pipe accepts the
 * stack, and a drop hands the stack back to the screen to apply.
 */
package com.valmerio.pipes.client.jei;

import com.valmerio.pipes.client.screen.EmeraldFluidPipeScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class ValmeRioPipesJeiPlugin implements IModPlugin {
    private static final Identifier UID = Identifier.fromNamespaceAndPath("valmerio_pipes", "jei_plugin");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGhostIngredientHandler(EmeraldFluidPipeScreen.class, new EmeraldFluidGhostHandler());
    }

    private static final class EmeraldFluidGhostHandler implements IGhostIngredientHandler<EmeraldFluidPipeScreen> {
        @Override
        public <I> List<IGhostIngredientHandler.Target<I>> getTargetsTyped(EmeraldFluidPipeScreen gui, ITypedIngredient<I> ingredient, boolean doStart) {
            // Only item stacks can become targets; any other ingredient type gets an empty list,
            // so JEI shows no drop zone for it.
            if (ingredient.getType() != VanillaTypes.ITEM_STACK) return List.of();
            ItemStack stack = (ItemStack)ingredient.getIngredient();
            // A stack the pipe rejects as a filter also gets no target, so the player cannot drop
            // it.
            if (!gui.getMenu().getPipe().canUseAsEmeraldFluidFilter(stack)) return List.of();
            // The bounds are read once per drag and captured by the target.
            Rect2i area = gui.fluidFilterBounds();
            return List.of(new IGhostIngredientHandler.Target<>() {
                @Override
                public Rect2i getArea() { return area; }

                @Override
                public void accept(I dragged) {
                    // The cast holds because only item-stack ingredients reach this point.
                    gui.applyGhostFluidFilter((ItemStack)dragged);
                }
            });
        }

        /**
         * Targets keep no state, so nothing needs undoing when a drag ends.
         */
        @Override
        public void onComplete() {
        }
    }
}
