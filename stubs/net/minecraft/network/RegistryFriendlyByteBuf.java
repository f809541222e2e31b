// Stand-in for Minecraft's RegistryFriendlyByteBuf (host stand-in, stubs/): only the type ArgonMod names.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
