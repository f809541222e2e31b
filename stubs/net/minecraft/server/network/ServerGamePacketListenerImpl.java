// Stand-in for Minecraft's ServerGamePacketListenerImpl (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.server.network;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: what is sent to the client (titles are printed) and the way out of the game. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer player;
    private final SocketAddress address;
    private int lastEntityEvent = -1;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, SocketAddress address) {
        this.server = server;
        this.player = player;
        this.address = address;
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket p) player.show("title", p.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket p) player.show("subtitle", p.text().getString());
        // the op level a client is told (24 + level) is resent each second: printed when it changes
        else if (packet instanceof ClientboundEntityEventPacket p && p.getEventId() != lastEntityEvent) {
            lastEntityEvent = p.getEventId();
            player.show("entity event", String.valueOf(lastEntityEvent));
        }
    }

    /** Shows the disconnect screen and removes the player at once. */
    public void disconnect(Component reason) {
        if (player.hasDisconnected()) return;
        player.show("disconnect", reason.getString());
        onDisconnect();
    }

    /** Host-only: the connection is gone (kicked or left): "left the game", then the player list drops the player. */
    public void onDisconnect() {
        if (player.hasDisconnected()) return;
        player.disconnect();
        server.getPlayerList().broadcastSystemMessage(
                Component.literal(player.getGameProfile().getName() + " left the game"), false);
        server.getPlayerList().remove(player);
    }

    /**
     * A creative-inventory slot set by the client; a negative slot drops the stack. As vanilla's packet handling
     * (PacketUtils.ensureRunningOnSameThread), a call off the server thread hands the packet to it and returns.
     */
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (!server.isSameThread()) {
            server.execute(() -> handleSetCreativeModeSlot(packet));
            return;
        }
        if (!player.gameMode.isCreative()) return;
        int slot = packet.slotNum();
        if (slot < 0) {
            if (!packet.itemStack().isEmpty()) player.drop(packet.itemStack(), true);
        } else if (slot >= 1 && slot <= 45) {
            player.inventoryMenu.slots.get(slot).set(packet.itemStack());
        }
    }
}
