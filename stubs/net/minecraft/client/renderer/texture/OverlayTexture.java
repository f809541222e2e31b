// Stand-in for Minecraft's OverlayTexture (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    // No hurt tint (u 0) and no white flash (v 10), packed as u | v << 16.
    public static final int NO_OVERLAY = 10 << 16;
}
