/*
 * Holds fixed tuning numbers per material, set as constructor arguments: item speed, fluid rate,
 * energy capacity, energy rate and a wooden flag.
 */
package com.valmerio.pipes.pipe;

public enum PipeMaterial {
    /**
     * Arguments in order are itemSpeed, fluidRate, energyCapacity, energyRate, wooden; WOODEN is
     * the only constant with the flag set.
     */
    WOODEN(0.1F, 1000, 2000, 200, true),
    COBBLESTONE(0.08F, 1000, 3000, 400, false),
    STONE(0.09F, 1000, 4000, 800, false),
    SANDSTONE(0.08F, 1000, 3000, 400, false),
    IRON(0.09F, 1000, 5000, 1000, false),
    GOLD(0.16F, 1500, 8000, 2400, false),
    DIAMOND(0.12F, 1500, 12000, 4000, false),
    EMERALD(0.1F, 1500, 8000, 1600, false),
    OBSIDIAN(0.08F, 1000, 3000, 400, false),
    VOID(0.1F, 1000, 3000, 400, false),
    /**
     * FREIGHT has the highest value in all four numeric columns.
     */
    FREIGHT(0.24F, 4000, 32000, 12000, false);

    private final float itemSpeed;
    private final int fluidRate;
    private final int energyCapacity;
    private final int energyRate;
    private final boolean wooden;

    PipeMaterial(float itemSpeed, int fluidRate, int energyCapacity, int energyRate, boolean wooden) {
        this.itemSpeed = itemSpeed;
        this.fluidRate = fluidRate;
        this.energyCapacity = energyCapacity;
        this.energyRate = energyRate;
        this.wooden = wooden;
    }

    public float itemSpeed() {
        return itemSpeed;
    }

    public int fluidRate() {
        return fluidRate;
    }

    public int energyCapacity() {
        return energyCapacity;
    }

    public int energyRate() {
        return energyRate;
    }

    public boolean isWooden() {
        return wooden;
    }
}
