// Stand-in for Minecraft's Packet (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.protocol;

/** A message to or from a client; T names the side that handles it. */
public interface Packet<T> {
}
