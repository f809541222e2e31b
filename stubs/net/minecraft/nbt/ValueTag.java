// Stand-in helper for Minecraft's primitive tags (byte, int, long, float, double, string, int array).
package net.minecraft.nbt;

import java.util.Arrays;

/** One primitive tag: its type id and its value (Byte, Short, Integer, Long, Float, Double, String or int[]). */
final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    boolean isNumeric() {
        return value instanceof Number;
    }

    Number number() {
        return (Number) value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id
                && (value instanceof int[] a ? t.value instanceof int[] b && Arrays.equals(a, b) : value.equals(t.value));
    }

    @Override
    public int hashCode() {
        return value instanceof int[] a ? Arrays.hashCode(a) : value.hashCode();
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_STRING -> '"' + ((String) value).replace("\"", "\\\"") + '"';
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            case TAG_INT_ARRAY -> "[I;" + Arrays.toString((int[]) value).replace("[", "").replace("]", "") + "]";
            default -> String.valueOf(value);
        };
    }
}
