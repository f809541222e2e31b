/*
 * Reads the quads of the first plush block's baked model once, converts them to UVs local to each
 * sprite and caches them, so any skin texture can be painted on the same shape. render builds the
 * cache lazily on first use. If the model cannot be obtained yet, it draws nothing and tries again
 * on a later call. Concurrent first calls may each build a list, and whichever write lands last is
 * kept.
 */
package fun.syrarel.argonmod.plush;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PlushGeometry {
    /**
     * Stays null until a build succeeds.
     */
    private static volatile List<Face> faces;

    private PlushGeometry() {}

    public static void render(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay) {
        List<Face> list = faces;
        if (list == null) {
            list = build();
            // Nothing is cached on failure, so the next call retries the build.
            if (list == null) return;
            faces = list;
        }
        Matrix4f matrix = pose.pose();
        for (Face f : list) {
            for (int i = 0; i < 4; i++) {
                // Each Face holds exactly four corners, emitted in order as one quad, and the
                // colour is fixed white so the skin texture shows unmodified.
                vc.addVertex(matrix, f.x[i], f.y[i], f.z[i])
                        .setColor(255, 255, 255, 255).setUv(f.u[i], f.v[i])
                        .setOverlay(overlay).setLight(light).setNormal(pose, f.nx, f.ny, f.nz);
            }
        }
    }

    private static List<Face> build() {
        BakedModel model;
        try {
            BlockState state = PlushContent.PLUSHES.getFirst().get().defaultBlockState();
            model = Minecraft.getInstance().getBlockRenderer().getBlockModelShaper().getBlockModel(state);
        } catch (Exception e) {
            return null;
        }
        if (model == null) return null;
        // A fixed seed makes models with random variants yield the same quads on every build.
        RandomSource random = RandomSource.create(42L);
        List<BakedQuad> quads = new ArrayList<>();
        BlockState state = PlushContent.PLUSHES.getFirst().get().defaultBlockState();
        // The unculled quads and the six per-direction lists are merged, so every face is drawn no
        // matter what blocks are next to it.
        quads.addAll(model.getQuads(state, null, random));
        for (Direction dir : Direction.values()) {
            quads.addAll(model.getQuads(state, dir, random));
        }
        if (quads.isEmpty()) return null;
        List<Face> out = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            TextureAtlasSprite sprite = quad.getSprite();
            float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
            float du = u1 - u0, dv = v1 - v0;
            float[] x = new float[4];
            float[] y = new float[4];
            float[] z = new float[4];
            float[] u = new float[4];
            float[] v = new float[4];
            for (int i = 0; i < 4; i++) {
                // Each baked vertex takes 8 ints, with position at offsets 0–2 and atlas UV at
                // 4–5.
                int b = i * 8;
                x[i] = Float.intBitsToFloat(data[b]);
                y[i] = Float.intBitsToFloat(data[b + 1]);
                z[i] = Float.intBitsToFloat(data[b + 2]);
                float au = Float.intBitsToFloat(data[b + 4]);
                float av = Float.intBitsToFloat(data[b + 5]);
                // Map atlas UVs back to 0..1 within the sprite so any skin texture can be applied
                u[i] = du == 0F ? 0F : (au - u0) / du;
                // For example, a sprite spanning v 0.5–0.75 with atlas v 0.625 gives (0.625 − 0.5)
                // / 0.25 = 0.5, and a zero-size sprite maps to 0 instead of dividing by zero.
                v[i] = dv == 0F ? 0F : (av - v0) / dv;
            }
            Vector3f e1 = new Vector3f(x[0] - x[1], y[0] - y[1], z[0] - z[1]);
            Vector3f e2 = new Vector3f(x[2] - x[1], y[2] - y[1], z[2] - z[1]);
            // The normal is the cross product of two edges that meet at corner 1; a degenerate
            // quad whose normal is near zero length falls back to straight up.
            Vector3f n = e2.cross(e1);
            if (n.lengthSquared() > 1.0E-7F) n.normalize();
            else n.set(0F, 1F, 0F);
            out.add(new Face(x, y, z, u, v, n.x, n.y, n.z));
        }
        return out;
    }

    /**
     * Each array has four entries, one per corner in vertex order, and the normal is shared by the
     * whole quad.
     */
    private record Face(float[] x, float[] y, float[] z, float[] u, float[] v, float nx, float ny, float nz) {}
}
