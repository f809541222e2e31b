// Stand-in for Minecraft's ByteBufCodecs (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readUtf();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, String value) {
            buffer.writeUtf(value);
        }
    };
}
