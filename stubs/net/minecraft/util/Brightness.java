// Stand-in for Minecraft's Brightness: block and sky light packed for a vertex.
package net.minecraft.util;

public record Brightness(int block, int sky) {
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);

    public int pack() {
        return block << 4 | sky << 20;
    }
}
