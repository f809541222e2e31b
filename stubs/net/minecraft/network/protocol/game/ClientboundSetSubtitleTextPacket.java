// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(net.minecraft.network.chat.Component text) implements Packet<ClientGamePacketListener> {
}
