// Stand-in for JEI's IGuiHandlerRegistration: collects ghost ingredient handlers per screen class.
package mezz.jei.api.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;

import net.minecraft.client.gui.screens.Screen;

/**
 * A class with a readable handler map here; JEI's is an interface.
 */
public final class IGuiHandlerRegistration {
    public final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();

    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(guiClass, handler);
    }
}
