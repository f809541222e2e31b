// Stand-in for Simple Voice Chat's MicrophonePacketEvent (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent extends Event {
    MicrophonePacket getPacket();

    VoicechatConnection getSenderConnection();
}
