// Stand-in for Minecraft's ClientboundEntityEventPacket (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** An entity status byte for the client (e.g. 24..28 = the player's op level). */
public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final Entity entity;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entity = entity;
        this.eventId = eventId;
    }

    public byte getEventId() {
        return eventId;
    }
}
