// Stand-in for Minecraft's RegistryFriendlyByteBuf (host stand-in, stubs/): a plain growable byte buffer.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private int readIndex;

    public RegistryFriendlyByteBuf writeUtf(String s) {
        try {
            out.writeUTF(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public String readUtf() {
        byte[] all = bytes.toByteArray();
        try (DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(all, readIndex, all.length - readIndex))) {
            String s = in.readUTF();
            readIndex = all.length - in.available();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
