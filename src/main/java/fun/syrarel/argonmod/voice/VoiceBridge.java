/*
 * Wraps the Simple Voice Chat server API for the rest of the voice package. init stores the API
 * handle and marks the bridge ready in VoiceManager. Every method except send reads that handle,
 * so init must run first. Channels are passed around as plain Object, and group membership is
 * resolved through each online player's voice connection, then exported as JSON.
 */
package fun.syrarel.argonmod.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Tiny server-only adapter around Simple Voice Chat group/channel APIs. */
final class VoiceBridge {
    /**
     * Set once by init; volatile so that threads other than the caller of init see the handle.
     */
    private static volatile VoicechatServerApi api;

    private VoiceBridge() {}

    static void init(VoicechatServerApi serverApi) {
        api = serverApi;
        VoiceManager.setBridgeReady(true);
    }

    static boolean connected(ServerPlayer p) {
        VoicechatConnection c = api.getConnectionOf(p.getUUID());
        // A player counts only with a live connection that has not disabled voice; setTargets and
        // allConnected skip the disabled check.
        return c != null && c.isConnected() && !c.isDisabled();
    }

    static Object createChannel(ServerPlayer target) {
        // Without a target, the channel gets only a random id, with no level or connection
        // attached.
        if (target == null) return api.createStaticAudioChannel(UUID.randomUUID());
        VoicechatConnection c = api.getConnectionOf(target.getUUID());
        StaticAudioChannel ch =
                api.createStaticAudioChannel(
                        UUID.randomUUID(), api.fromServerLevel(target.serverLevel()), c);
        if (ch != null) ch.setBypassGroupIsolation(true);
        // Whatever the API returned is passed back as is, even null; setTargets and send ignore
        // anything that is not a StaticAudioChannel.
        return ch;
    }

    static void setTargets(Object channel, Collection<ServerPlayer> players) {
        if (!(channel instanceof StaticAudioChannel ch)) return;
        // Targets are replaced, not merged. The channel ends up targeting exactly the given
        // players who have a live connection, and the rest are skipped silently.
        ch.clearTargets();
        ch.setBypassGroupIsolation(true);
        for (ServerPlayer p : players) {
            VoicechatConnection c = api.getConnectionOf(p.getUUID());
            if (c != null && c.isConnected()) ch.addTarget(c);
        }
    }

    static void send(Object channel, byte[] opus) {
        // A null or closed channel drops the frame without error.
        if (channel instanceof StaticAudioChannel ch && !ch.isClosed()) ch.send(opus);
    }

    static String groupName(UUID id) {
        // A null id and an unknown group both yield null.
        Group g = id == null ? null : api.getGroup(id);
        return g == null ? null : g.getName();
    }

    static List<ServerPlayer> groupMembers(MinecraftServer server, UUID group) {
        List<ServerPlayer> out = new ArrayList<>();
        // Linear scan of online players, because membership is read from each player's connection
        // and compared by group id.
        for (ServerPlayer p : VoiceManager.online(server)) {
            VoicechatConnection c = api.getConnectionOf(p.getUUID());
            Group g = c == null ? null : c.getGroup();
            if (g != null && g.getId().equals(group)) out.add(p);
        }
        return out;
    }

    static List<ServerPlayer> allConnected(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : VoiceManager.online(server)) {
            VoicechatConnection c = api.getConnectionOf(p.getUUID());
            if (c != null && c.isConnected()) out.add(p);
        }
        return out;
    }

    static JsonArray groups(MinecraftServer server) {
        JsonArray arr = new JsonArray();
        for (Group g : api.getGroups()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.getId().toString());
            o.addProperty("name", g.getName());
            o.addProperty("password", g.hasPassword());
            JsonArray members = new JsonArray();
            // groupMembers rescans all online players for every group, so cost grows with groups
            // times players; members are listed by profile name.
            for (ServerPlayer p : groupMembers(server, g.getId())) members.add(p.getGameProfile().getName());
            o.add("members", members);
            arr.add(o);
        }
        return arr;
    }
}
