// Stand-in for Minecraft's TextureAtlasSprite: a sprite's area in its atlas; u and v are asked
// for in 0..16 across the sprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier name, float u0, float u1, float v0, float v1) {
    public float getU(float u) {
        return u0 + (u1 - u0) * u / 16.0F;
    }

    public float getV(float v) {
        return v0 + (v1 - v0) * v / 16.0F;
    }
}
