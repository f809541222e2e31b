// Stand-in for Minecraft's BlockElement (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

/**
 * Holds one parsed model element, and its Deserializer checks the JSON as the game's does, except
 * where noted below.
 */
public class BlockElement {
    // from/to in pixels (0..16 is one block).
    public final Vector3f from;
    public final Vector3f to;
    public final Map<Direction, BlockElementFace> faces;
    @Nullable
    public final BlockElementRotation rotation;
    public final boolean shade;

    public BlockElement(Vector3f from, Vector3f to, Map<Direction, BlockElementFace> faces, @Nullable BlockElementRotation rotation, boolean shade) {
        this.from = from;
        this.to = to;
        this.faces = faces;
        this.rotation = rotation;
        this.shade = shade;
    }

    // Reads one entry of a model's "elements" with the game's rules (what a model JSON's Gson uses).
    public static class Deserializer implements JsonDeserializer<BlockElement> {
        @Override
        public BlockElement deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject o = json.getAsJsonObject();
            Vector3f from = vector(o, "from");
            Vector3f to = vector(o, "to");
            BlockElementRotation rotation = o.has("rotation") ? rotation(o.getAsJsonObject("rotation")) : null;
            if (!o.has("faces")) throw new JsonParseException("Missing faces");
            Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("faces").entrySet()) {
                faces.put(direction(e.getKey()), face(e.getValue().getAsJsonObject()));
            }
            if (faces.isEmpty()) throw new JsonParseException("Expected between 1 and 6 unique faces, got 0");
            boolean shade = !o.has("shade") || o.get("shade").getAsBoolean();
            return new BlockElement(from, to, faces, rotation, shade);
        }

        private static Vector3f vector(JsonObject o, String key) {
            if (!o.has(key)) throw new JsonParseException("Missing " + key);
            JsonArray a = o.getAsJsonArray(key);
            if (a.size() != 3) throw new JsonParseException("Expected 3 " + key + " values, found: " + a.size());
            Vector3f v = new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
            if (v.x < -16F || v.y < -16F || v.z < -16F || v.x > 32F || v.y > 32F || v.z > 32F)
                throw new JsonParseException("'" + key + "' specifier exceeds the allowed boundaries: " + v);
            return v;
        }

        private static BlockElementRotation rotation(JsonObject r) {
            JsonArray a = r.getAsJsonArray("origin");
            if (a == null || a.size() != 3) throw new JsonParseException("Expected 3 origin values");
            Vector3f origin = new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()).mul(1F / 16F);
            Direction.Axis axis;
            try {
                axis = Direction.Axis.valueOf(r.get("axis").getAsString().toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                throw new JsonParseException("Invalid rotation axis: " + r.get("axis"));
            }
            // A rotation with no "angle" ends in a NullPointerException here, where the game
            // reports the missing angle as a JSON syntax error.
            float angle = r.get("angle").getAsFloat();
            // The game allows only these angles in element rotations.
            if (angle != 0F && Math.abs(angle) != 22.5F && Math.abs(angle) != 45F)
                throw new JsonParseException("Invalid rotation " + angle + " found, only -45/-22.5/0/22.5/45 allowed");
            boolean rescale = r.has("rescale") && r.get("rescale").getAsBoolean();
            return new BlockElementRotation(origin, axis, angle, rescale);
        }

        private static BlockElementFace face(JsonObject f) {
            if (!f.has("texture")) throw new JsonParseException("Missing texture");
            // An unknown cullface name throws here, while the game reads it as no cull face.
            Direction cull = f.has("cullface") ? direction(f.get("cullface").getAsString()) : null;
            int tint = f.has("tintindex") ? f.get("tintindex").getAsInt() : -1;
            float[] uv = null;
            if (f.has("uv")) {
                JsonArray a = f.getAsJsonArray("uv");
                if (a.size() != 4) throw new JsonParseException("Expected 4 uv values, found: " + a.size());
                uv = new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat()};
            }
            int rotation = f.has("rotation") ? f.get("rotation").getAsInt() : 0;
            if (rotation < 0 || rotation % 90 != 0 || rotation > 270)
                throw new JsonParseException("Invalid rotation " + rotation + " found, only 0/90/180/270 allowed");
            return new BlockElementFace(cull, tint, f.get("texture").getAsString(), uv, rotation);
        }

        /**
         * Face names match in any letter case here, while the game accepts only the lower-case
         * names.
         */
        private static Direction direction(String name) {
            try {
                return Direction.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("Unknown face: " + name);
            }
        }
    }
}
