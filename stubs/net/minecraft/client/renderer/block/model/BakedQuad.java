// Stand-in for Minecraft's BakedQuad (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

// Vertices as the block vertex format lays them out: 4 vertices of 8 ints each:
// x, y, z (float bits), color (ABGR), u, v (float bits, atlas), light, normal (packed bytes).
public class BakedQuad {
    private final int[] vertices;
    private final Direction direction;
    private final TextureAtlasSprite sprite;

    public BakedQuad(int[] vertices, Direction direction, TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.direction = direction;
        this.sprite = sprite;
    }

    public int[] getVertices() {
        return vertices;
    }

    public Direction getDirection() {
        return direction;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }
}
