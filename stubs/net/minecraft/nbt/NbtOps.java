// Stand-in for Minecraft's NbtOps (host stand-in, stubs/): turns the stand-in Codec's plain Java form into tags and back.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minecraft's NbtOps is a DynamicOps singleton used through codecs; these two static converters
 * have no counterpart there.
 */
public final class NbtOps {
    private NbtOps() {
    }

    public static Tag toTag(Object form) {
        if (form instanceof String s) return new ValueTag(Tag.TAG_STRING, s);
        if (form instanceof Boolean b) return new ValueTag(Tag.TAG_BYTE, (byte) (b ? 1 : 0));
        if (form instanceof Byte b) return new ValueTag(Tag.TAG_BYTE, b);
        if (form instanceof Short s) return new ValueTag(Tag.TAG_SHORT, s);
        if (form instanceof Integer i) return new ValueTag(Tag.TAG_INT, i);
        if (form instanceof Long l) return new ValueTag(Tag.TAG_LONG, l);
        if (form instanceof Float f) return new ValueTag(Tag.TAG_FLOAT, f);
        if (form instanceof Double d) return new ValueTag(Tag.TAG_DOUBLE, d);
        if (form instanceof Map<?, ?> m) {
            CompoundTag c = new CompoundTag();
            m.forEach((k, v) -> c.put(String.valueOf(k), toTag(v)));
            return c;
        }
        if (form instanceof List<?> list) {
            ListTag l = new ListTag();
            for (Object o : list) l.add(toTag(o));
            return l;
        }
        throw new IllegalArgumentException("Cannot turn into a tag: " + form);
    }

    public static Object fromTag(Tag tag) {
        if (tag instanceof CompoundTag c) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) m.put(k, fromTag(c.get(k)));
            return m;
        }
        if (tag instanceof ListTag l) {
            List<Object> out = new ArrayList<>();
            for (Tag t : l) out.add(fromTag(t));
            return out;
        }
        return ((ValueTag) tag).value;
    }
}
