// Stand-in for NeoForge's FluidType: a fluid's name and the light it gives.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public final class FluidType {
    private final String descriptionId;
    private final int lightLevel;

    public FluidType(String descriptionId, int lightLevel) {
        this.descriptionId = descriptionId;
        this.lightLevel = lightLevel;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }
}
