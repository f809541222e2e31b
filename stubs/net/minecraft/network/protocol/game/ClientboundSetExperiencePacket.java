// Stand-in for Minecraft's ClientboundSetExperiencePacket (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The experience bar the client shows. */
public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
    private final float experienceProgress;
    private final int totalExperience;
    private final int experienceLevel;

    public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
        this.experienceProgress = experienceProgress;
        this.totalExperience = totalExperience;
        this.experienceLevel = experienceLevel;
    }
}
