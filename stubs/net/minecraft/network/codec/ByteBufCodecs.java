// Stand-in for Minecraft's ByteBufCodecs (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
    };
}
