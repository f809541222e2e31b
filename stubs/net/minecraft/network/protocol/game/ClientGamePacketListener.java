// Stand-in for Minecraft's ClientGamePacketListener (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.protocol.game;

/** The client side of play packets (names the target of Clientbound packets). */
public interface ClientGamePacketListener {
}
