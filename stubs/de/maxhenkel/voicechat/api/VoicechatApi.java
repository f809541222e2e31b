// Stand-in for Simple Voice Chat's VoicechatApi (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
    /** Wraps a Minecraft ServerLevel. */
    ServerLevel fromServerLevel(Object serverLevel);
}
