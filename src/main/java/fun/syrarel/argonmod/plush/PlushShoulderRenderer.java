package fun.syrarel.argonmod.plush;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Renders plush toys worn in the "plush_shoulder" slots.
 *
 * <p>Toys are positioned relative to the player body: even slot indices
 * on the left shoulder, odd ones on the right. Each further pair of slots
 * is shifted along the body's depth.
 */
public final class PlushShoulderRenderer implements ICurioRenderer {

    /**
     * Every plush block item and the chibik item share this renderer, one new instance per
     * registration.
     */
    public static void register() {
        PlushContent.PLUSHES.forEach(block ->
                CuriosRendererRegistry.register(block.get().asItem(), PlushShoulderRenderer::new));
        CuriosRendererRegistry.register(PlushContent.CHIBIK_ITEM.get(), PlushShoulderRenderer::new);
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack, SlotContext slotContext, PoseStack matrixStack,
            RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffers,
            int light, float limbSwing, float limbSwingAmount, float partialTicks,
            float age, float netHeadYaw, float headPitch) {
        // Hidden slots and any slot other than "plush_shoulder" draw nothing, and so does a
        // non-humanoid model, since the placement needs its body part.
        if (!slotContext.visible()) return;
        if (!slotContext.identifier().equals("plush_shoulder")) return;
        if (!(renderLayerParent.getModel() instanceof HumanoidModel<?> model)) return;

        // Chibiks carry their own skin on the stack.
        ChibikOwner chibik = stack.get(PlushContent.CHIBIK_OWNER.get());

        // The pop sits in finally so the pose stack stays balanced even if block or geometry
        // rendering throws.
        matrixStack.pushPose();
        try {
            // Follow the body (torso translate + yaw rotate is enough for shoulders).
            model.body.translateAndRotate(matrixStack);

            int slot = slotContext.index();
            // Slots pair up left/right by tier: slot 0 is left tier 0, slot 3 is right tier 1,
            // pushed 0.34 along depth.
            boolean leftSide = slot % 2 == 0;
            int tier = slot / 2; // which pair of shoulder slots

            double shoulderY = 0.015;
            double forward = tier * 0.34;
            // The body's own left is +x, where HumanoidModel keeps the left arm.
            double side = leftSide ? 0.35 : -0.35;

            // All offsets are in the body part's space after translateAndRotate, so toys follow
            // the torso's yaw.
            matrixStack.translate(side, -shoulderY, forward);

            // Face upright and small.
            matrixStack.mulPose(Axis.ZP.rotationDegrees(180));
            matrixStack.scale(0.55F, 0.55F, 0.55F);
            // Applied after the 0.55 scale, so the shift is half a block in model units and
            // centres the 0..1 block footprint on the anchor in x and z.
            matrixStack.translate(-0.5, 0.0, -0.5);

            // A stack with chibik data always draws the chibik geometry with its skin, even if the
            // item is also a block item; other non-block items draw nothing.
            if (chibik != null) {
                ResourceLocation textureId = ChibikSkins.get(chibik.skin());
                VertexConsumer builder = buffers.getBuffer(
                        RenderType.entityCutoutNoCull(textureId));
                PlushGeometry.render(matrixStack.last(), builder, light, OverlayTexture.NO_OVERLAY);
            } else if (stack.getItem() instanceof BlockItem blockItem) {
                Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                        blockItem.getBlock().defaultBlockState(), matrixStack, buffers, light,
                        OverlayTexture.NO_OVERLAY);
            }
        } finally {
            matrixStack.popPose();
        }
    }
}
