/*
 * Names four transport kinds; ITEM, FLUID and ENERGY each support only their own resource, while
 * FREIGHT answers true to all three support checks.
 */
package com.valmerio.pipes.pipe;

public enum PipeTransportType {
    ITEM,
    FLUID,
    ENERGY,
    FREIGHT;

    public boolean supportsItems() {
        return this == ITEM || this == FREIGHT;
    }

    public boolean supportsFluid() {
        return this == FLUID || this == FREIGHT;
    }

    public boolean supportsEnergy() {
        return this == ENERGY || this == FREIGHT;
    }
}
