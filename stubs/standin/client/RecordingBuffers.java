// Stand-in for the game's render buffers (host stand-in, stubs/): keeps every vertex a renderer emits, per render type.
package standin.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class RecordingBuffers implements MultiBufferSource {
    private final Map<RenderType, Recorder> buffers = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // A type's recorder is never ended, drawn or reset. Unlike the game's immediate buffer
        // source, which ends its shared batch when a different type is asked for, this source
        // keeps every vertex for as long as the object lives.
        return buffers.computeIfAbsent(renderType, t -> new Recorder());
    }

    public Map<RenderType, Recorder> buffers() {
        return buffers;
    }

    // All vertices of every render type, in the order they were emitted per type.
    public List<Vertex> vertices() {
        List<Vertex> all = new ArrayList<>();
        buffers.values().forEach(r -> all.addAll(r.vertices));
        return all;
    }

    public static final class Vertex {
        public float x, y, z;
        public int red, green, blue, alpha;
        public float u, v;
        public int overlay, light;
        public float nx, ny, nz;

        @Override
        public String toString() {
            return String.format("pos(%.4f %.4f %.4f) uv(%.4f %.4f) n(%.3f %.3f %.3f) rgba(%d %d %d %d) light %d overlay %d",
                    x, y, z, u, v, nx, ny, nz, red, green, blue, alpha, light, overlay);
        }
    }

    // addVertex starts a vertex; the set* calls fill in the last one.
    public static final class Recorder implements VertexConsumer {
        public final List<Vertex> vertices = new ArrayList<>();

        private Vertex last() {
            return vertices.getLast();
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Vertex v = new Vertex();
            v.x = x;
            v.y = y;
            v.z = z;
            vertices.add(v);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            Vertex v = last();
            v.red = red;
            v.green = green;
            v.blue = blue;
            v.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            last().u = u;
            last().v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            last().overlay = overlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            last().light = light;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            Vertex v = last();
            v.nx = x;
            v.ny = y;
            v.nz = z;
            return this;
        }
    }
}
