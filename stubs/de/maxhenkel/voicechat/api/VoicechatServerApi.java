// Stand-in for Simple Voice Chat's VoicechatServerApi (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.Collection;
import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID playerUuid);

    StaticAudioChannel createStaticAudioChannel(UUID channelId);

    StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection);

    Group getGroup(UUID groupId);

    Collection<Group> getGroups();
}
