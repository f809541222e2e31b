// Stand-in for Minecraft's MultiBufferSource (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
