/*
 * Draws a placed chibik block on the client. It looks up the texture for the owner's stored skin
 * and rotates the shared plush geometry about the block centre to match the block's horizontal
 * facing. It then emits that geometry through a cutout render type with back-face culling turned
 * off.
 */
package fun.syrarel.argonmod.plush;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

public final class ChibikBlockEntityRenderer implements BlockEntityRenderer<ChibikBlockEntity> {
    public ChibikBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ChibikBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        ResourceLocation skin = ChibikSkins.get(be.owner().skin());
        Direction facing = be.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        pose.pushPose();
        pose.translate(0.5D, 0D, 0.5D);
        // The rotation happens about the block centre, which is why the translate comes before it
        // and the reverse translate after it; SOUTH (toYRot 0) turns 180°, NORTH (180) turns 0°.
        pose.mulPose(Axis.YP.rotationDegrees(180F - facing.toYRot()));
        pose.translate(-0.5D, 0D, -0.5D);
        PlushGeometry.render(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(skin)), light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
