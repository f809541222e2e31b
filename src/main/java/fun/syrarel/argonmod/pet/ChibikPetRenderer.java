package fun.syrarel.argonmod.pet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fun.syrarel.argonmod.plush.ChibikSkins;
import fun.syrarel.argonmod.plush.PlushGeometry;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Рисует питомца-чибика: общий меш плюшки со скином питомца.
 */
public final class ChibikPetRenderer extends EntityRenderer<ChibikPet> {
    /**
     * The mesh fills one block; 0.6 makes it as tall as the pet's hitbox.
     */
    private static final float SCALE = 0.6F;

    public ChibikPetRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(ChibikPet pet) {
        return ChibikSkins.get(pet.getSkin());
    }

    @Override
    public void render(ChibikPet pet, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Same turn as the block renderer: 180 minus the yaw faces the mesh where the pet looks,
        // which is where its owner looks.
        pose.mulPose(Axis.YP.rotationDegrees(180F - entityYaw));
        pose.scale(SCALE, SCALE, SCALE);
        // The mesh spans 0..1 in x and z; moving back half a block centres it on the pet.
        pose.translate(-0.5D, 0D, -0.5D);
        PlushGeometry.render(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(pet))), light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        super.render(pet, entityYaw, partialTick, pose, buffers, light);
    }
}
