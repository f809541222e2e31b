/*
 * Connects the mod to Simple Voice Chat: initialize hands the server-side API to VoiceBridge, and
 * registerEvents subscribes to microphone packets. Each packet is reduced to the sender's UUID,
 * group id and Opus bytes for VoiceManager.onMic, whose result decides whether the packet is
 * cancelled.
 */
package fun.syrarel.argonmod.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

/**
 * Плагин Simple Voice Chat: передаёт серверный API в {@link VoiceBridge}
 * и пересылает пакеты микрофона в {@link VoiceManager}.
 */
@ForgeVoicechatPlugin
public final class VoicePlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "argonmod_voice";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Only a server API is passed on, so VoiceBridge.init is not called for any other kind of
        // API.
        if (api instanceof VoicechatServerApi server) {
            VoiceBridge.init(server);
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, VoicePlugin::onMic);
    }

    /** Только проброс наружу — решения о маршрутизации принимает VoiceManager. */
    private static void onMic(MicrophonePacketEvent event) {
        VoicechatConnection c = event.getSenderConnection();
        // Пакеты без игрока пропускаем.
        if (c == null || c.getPlayer() == null) return;
        Group g = c.getGroup();
        byte[] data = event.getPacket().getOpusEncodedData();
        // A null group becomes null and null data becomes an empty array. onMic forwards no audio
        // for an empty array, but it can still cancel a call's packet.
        if (VoiceManager.onMic(c.getPlayer().getUuid(), g == null ? null : g.getId(),
                data == null ? new byte[0] : data) && event.isCancellable()) {
            // Cancelled only when the event allows it; otherwise the packet goes through even if
            // onMic asked to absorb it.
            event.cancel();
        }
    }

}
