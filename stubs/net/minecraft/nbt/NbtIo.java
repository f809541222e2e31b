// Stand-in for Minecraft's NbtIo (host stand-in, stubs/): GZIP files holding the stand-in's own typed binary encoding of a compound.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This byte layout is the stub's own, not Minecraft's NBT: the root has no name, a compound states
 * its entry count up front instead of closing with an end tag, and each key precedes its type
 * byte, so real NBT files and these cannot read each other.
 */
public class NbtIo {
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(path)))) {
            write(out, tag);
        }
    }

    /**
     * The accounter is ignored, so no byte limit is ever checked.
     */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(path)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
            return (CompoundTag) read(in, Tag.TAG_COMPOUND);
        }
    }

    private static void write(DataOutputStream out, Tag tag) throws IOException {
        out.writeByte(tag.getId());
        payload(out, tag);
    }

    private static void payload(DataOutputStream out, Tag tag) throws IOException {
        if (tag instanceof CompoundTag c) {
            out.writeInt(c.size());
            for (String key : c.getAllKeys()) {
                out.writeUTF(key);
                write(out, c.get(key));
            }
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.getElementType());
            out.writeInt(l.size());
            for (Tag t : l) payload(out, t);
        } else {
            ValueTag v = (ValueTag) tag;
            switch (v.id) {
                case Tag.TAG_BYTE -> out.writeByte((Byte) v.value);
                case Tag.TAG_SHORT -> out.writeShort((Short) v.value);
                case Tag.TAG_INT -> out.writeInt((Integer) v.value);
                case Tag.TAG_LONG -> out.writeLong((Long) v.value);
                case Tag.TAG_FLOAT -> out.writeFloat((Float) v.value);
                case Tag.TAG_DOUBLE -> out.writeDouble((Double) v.value);
                case Tag.TAG_STRING -> out.writeUTF((String) v.value);
                case Tag.TAG_INT_ARRAY -> {
                    int[] a = (int[]) v.value;
                    out.writeInt(a.length);
                    for (int i : a) out.writeInt(i);
                }
                default -> throw new IOException("Unknown tag type " + v.id);
            }
        }
    }

    private static Tag read(DataInputStream in, byte type) throws IOException {
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    String key = in.readUTF();
                    c.put(key, read(in, in.readByte()));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                ListTag l = new ListTag();
                byte element = in.readByte();
                int n = in.readInt();
                for (int i = 0; i < n; i++) l.add(read(in, element));
                return l;
            }
            case Tag.TAG_BYTE -> { return new ValueTag(type, in.readByte()); }
            case Tag.TAG_SHORT -> { return new ValueTag(type, in.readShort()); }
            case Tag.TAG_INT -> { return new ValueTag(type, in.readInt()); }
            case Tag.TAG_LONG -> { return new ValueTag(type, in.readLong()); }
            case Tag.TAG_FLOAT -> { return new ValueTag(type, in.readFloat()); }
            case Tag.TAG_DOUBLE -> { return new ValueTag(type, in.readDouble()); }
            case Tag.TAG_STRING -> { return new ValueTag(type, in.readUTF()); }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new ValueTag(type, a);
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }
}
