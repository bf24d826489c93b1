// Stand-in for Minecraft's Orientation: the direction a neighbour update travels; the host sends
// none.
package net.minecraft.world.level.redstone;

public final class Orientation {
    private Orientation() {
    }
}
