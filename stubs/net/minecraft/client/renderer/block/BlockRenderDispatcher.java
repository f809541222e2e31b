// Stand-in for Minecraft's BlockRenderDispatcher (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws only baked quads, with no render-shape check and no block colours, so tinted blocks stay
 * untinted, unlike the game's dispatcher.
 */
public class BlockRenderDispatcher {
    private final BlockModelShaper shaper = new BlockModelShaper();

    public BlockModelShaper getBlockModelShaper() {
        return shaper;
    }

    // Draws the state's baked quads as they are (white, face normals) into the cutout layer.
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BakedModel model = shaper.getBlockModel(state);
        // A state with no model put draws nothing here, where the game's shaper would hand back
        // its missing model.
        if (model == null) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.cutout());
        RandomSource random = RandomSource.create(42L);
        emit(model.getQuads(state, null, random), pose, vc, light, overlay);
        for (Direction side : Direction.values()) emit(model.getQuads(state, side, random), pose, vc, light, overlay);
    }

    private static void emit(Iterable<BakedQuad> quads, PoseStack pose, VertexConsumer vc, int light, int overlay) {
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            Direction d = quad.getDirection();
            for (int i = 0; i < 4; i++) {
                int b = i * 8;
                vc.addVertex(pose.last().pose(), Float.intBitsToFloat(data[b]), Float.intBitsToFloat(data[b + 1]), Float.intBitsToFloat(data[b + 2]))
                        .setColor(255, 255, 255, 255)
                        .setUv(Float.intBitsToFloat(data[b + 4]), Float.intBitsToFloat(data[b + 5]))
                        .setOverlay(overlay).setLight(light)
                        .setNormal(pose.last(), d.getStepX(), d.getStepY(), d.getStepZ());
            }
        }
    }
}
