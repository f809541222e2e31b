// Stand-in for Simple Voice Chat's VoicechatConnection (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    Group getGroup();

    boolean isConnected();

    boolean isDisabled();

    ServerPlayer getPlayer();
}
