// Stand-in for Simple Voice Chat's StaticAudioChannel (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface StaticAudioChannel {
    void send(byte[] opusData);

    boolean isClosed();

    void setBypassGroupIsolation(boolean bypass);

    void addTarget(VoicechatConnection connection);

    void clearTargets();
}
