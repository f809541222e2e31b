// Stand-in for Simple Voice Chat's MicrophonePacket (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();
}
