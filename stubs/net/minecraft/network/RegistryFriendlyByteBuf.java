// Stand-in for Minecraft's RegistryFriendlyByteBuf (host stand-in, stubs/): a plain growable byte buffer.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
