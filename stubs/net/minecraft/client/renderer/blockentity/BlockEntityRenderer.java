// Stand-in for Minecraft's BlockEntityRenderer (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);
}
