// Stand-in for Minecraft's BlockElementFace (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.block.model;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

// uv: u0, v0, u1, v1 in pixels, null when the JSON gives none; rotation in degrees.
public record BlockElementFace(@Nullable Direction cullForDirection, int tintIndex, String texture, @Nullable float[] uv, int rotation) {
}
