/*
 * Takes voice commands from the site, runs them on the server main thread, and keeps one Session
 * per site id in one of three modes. A CALL session first rings a player and becomes active only
 * when that player runs accept, while GROUP and BROADCAST sessions get a channel and go active at
 * once. The admin's audio from the site enters a session's channel through onAudioFromSite. Player
 * microphone packets arrive from VoicePlugin at onMic and are sent back to the site. tick ends
 * calls that go unanswered or whose player left, ends group sessions whose group is gone, and
 * refreshes channel targets. Every outcome reaches the site through state(), and end() removes a
 * session only once.
 */
package fun.syrarel.argonmod.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fun.syrarel.argonmod.core.Moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Голосовые связи администрации: звонок игроку, подключение к группе и вещание
 * на весь сервер. Сессии хранятся по id с сайта.
 */
public final class VoiceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    /** Сколько миллисекунд игрок может не отвечать на звонок. */
    private static final long RING_MS = 30_000L;

    /**
     * Parsed from the site's "mode" after upper-casing, so "call" becomes CALL.
     */
    enum Mode { CALL, GROUP, BROADCAST }

    /** Активные сессии по id с сайта. */
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    /** Мост к Simple Voice Chat готов к работе. */
    private static volatile boolean bridgeReady;

    private VoiceManager() {}

    public static boolean bridgeReady() { return bridgeReady; }
    static void setBridgeReady(boolean ready) { bridgeReady = ready; }

    // ---------- команды с сайта ----------

    /** Команда с сайта; обрабатывается на главном потоке сервера. */
    public static void onSignal(JsonObject m) {
        MinecraftServer server = Moderation.server();
        // Нет сервера или пришла битая команда — нечего делать.
        if (server == null || !m.has("type")) return;
        // На сервер — через главный тред.
        server.execute(() -> {
            try {
                handle(server, m);
            } catch (Exception e) {
                LOGGER.warn("[ArgonMod] Voice: {}", e.toString());
            }
        });
    }

    private static void handle(MinecraftServer server, JsonObject m) {
        String type = m.get("type").getAsString();
        // A missing id becomes 0, and that value is still used for state replies.
        int id = m.has("id") ? m.get("id").getAsInt() : 0;
        switch (type) {
            case "start" -> start(server, id, m);
            // For an unknown id, get returns null and end() returns at once, so no state is sent.
            case "stop" -> end(sessions.get(id), "ended", "Завершено.");
            // Список групп — ответ на запрос сайта.
            case "groups" -> {
                JsonObject out = VoiceLink.json("groups");
                // Echoes the request number so the site can pair the reply with its query. It
                // defaults to 0.
                out.addProperty("req", m.has("req") ? m.get("req").getAsInt() : 0);
                out.addProperty("voice", bridgeReady);
                out.add("items", bridgeReady ? VoiceBridge.groups(server) : new JsonArray());
                VoiceLink.sendText(out);
            }
            default -> {}
        }
    }

    /**
     * Every failure path sends "error" and returns before sessions.put, so a failed start stores
     * nothing.
     */
    private static void start(MinecraftServer server, int id, JsonObject m) {
        // Без API плагина уведомим сайт, иначе сессия повиснет без ответа.
        if (!bridgeReady) {
            state(id, "error", "На сервере не работает Simple Voice Chat.");
            return;
        }
        String staff = m.has("staff") ? m.get("staff").getAsString() : "Администрация";
        Mode mode;
        try {
            // A missing "mode" makes m.get return null. The resulting exception is caught here in
            // the same way as an unknown name.
            mode = Mode.valueOf(m.get("mode").getAsString().toUpperCase());
        } catch (Exception e) {
            state(id, "error", "Неизвестный режим.");
            return;
        }
        Session s = new Session(id, mode, staff);

        switch (mode) {
            case CALL -> {
                String name = m.has("player") ? m.get("player").getAsString() : "";
                ServerPlayer p = server.getPlayerList().getPlayerByName(name);
                if (p == null) { state(id, "error", "Игрок " + name + " не в сети."); return; }
                if (!VoiceBridge.connected(p)) { state(id, "error", "У игрока не подключён голосовой чат (Simple Voice Chat)."); return; }
                // Refused while any CALL session, ringing or active, already names this player, so
                // through start a player has at most one call.
                if (callOf(p.getUUID()) != null) { state(id, "error", "Игрок уже разговаривает или ему уже звонят."); return; }
                s.player = p.getUUID();
                s.playerName = p.getGameProfile().getName();
                // Stored as ringing: active stays false and channel stays null until accept
                // creates it.
                sessions.put(id, s);
                p.sendSystemMessage(invite(staff));
                state(id, "ringing", "Звоним " + s.playerName + "…");
            }
            case GROUP -> {
                UUID gid;
                try { gid = UUID.fromString(m.get("group").getAsString()); }
                catch (Exception e) { state(id, "error", "Некорректная группа."); return; }
                String name = VoiceBridge.groupName(gid);
                if (name == null) { state(id, "error", "Группа уже не существует."); return; }
                s.group = gid;
                s.groupName = name;
                s.channel = VoiceBridge.createChannel(null);
                sessions.put(id, s);
                s.active = true;
                // This is the first member list; tick sets it again on every pass.
                VoiceBridge.setTargets(s.channel, VoiceBridge.groupMembers(server, gid));
                tellGroup(server, s, "§d[Голосовой чат] §f" + staff + " §7(администрация) §fподключился к группе.");
                state(id, "active", "Вы в группе «" + name + "». Вас слышат участники.");
            }
            case BROADCAST -> {
                // Вещание: канал сразу до всех, без приветствий и приглашений.
                s.channel = VoiceBridge.createChannel(null);
                sessions.put(id, s);
                s.active = true;
                VoiceBridge.setTargets(s.channel, VoiceBridge.allConnected(server));
                state(id, "active", "Вещание на весь сервер включено.");
            }
        }
    }

    // ---------- команды игрока: /call accept | deny | end ----------

    /** Игрок принимает звонок. Возвращает сообщение для него. */
    public static String accept(ServerPlayer p) {
        Session s = callOf(p.getUUID());
        if (s == null || s.active) return "Вам сейчас никто не звонит.";
        s.channel = VoiceBridge.createChannel(p);
        s.active = true;
        state(s.id, "active", s.playerName + " принял звонок.");
        return "§aЗвонок принят. Говорите в микрофон — вас слышит только "
                + s.staff + ". Завершить: §e/call end";
    }

    /** Игрок отклоняет звонок. */
    public static String deny(ServerPlayer p) {
        Session s = callOf(p.getUUID());
        // Only a ringing call can be denied; an active call must be ended with hangup.
        if (s == null || s.active) return "Вам сейчас никто не звонит.";
        end(s, "denied", s.playerName + " отклонил звонок.");
        return "§7Звонок отклонён.";
    }

    /** Игрок завершает текущий звонок (в том числе ещё не принятый). */
    public static String hangup(ServerPlayer p) {
        Session s = callOf(p.getUUID());
        if (s == null) return "Вы сейчас не в звонке.";
        end(s, "ended", s.playerName + " завершил звонок.");
        return "§7Звонок завершён.";
    }

    // ---------- звук ----------

    /** Звук админа, пришедший с сайта, — уходит в канал сессии. */
    public static void onAudioFromSite(int id, byte[] opus) {
        Session s = sessions.get(id);
        // Audio for an unknown, ringing or channel-less session is dropped, so the admin cannot be
        // heard before the player accepts.
        if (s != null && s.active && s.channel != null) {
            VoiceBridge.send(s.channel, opus);
        }
    }

    /** Микрофон игрока. true — поглотить пакет (его услышит только админ). */
    static boolean onMic(UUID sender, UUID group, byte[] opus) {
        boolean cancel = false;
        for (Session s : sessions.values()) {
            if (!s.active) continue;
            if (s.mode == Mode.CALL && sender.equals(s.player)) {
                cancel = true; // слышит только админ, обычному чату не достаётся
                if (opus.length > 0) VoiceLink.sendAudio(s.id, 0, opus);
            } else if (s.mode == Mode.GROUP && group != null
                    && group.equals(s.group) && opus.length > 0) {
                // В группе слышат все, не отнимая у игрока обычный чат.
                VoiceLink.sendAudio(s.id, sender.hashCode(), opus);
            }
        }
        return cancel;
    }

    // ---------- тик: таймауты звонков и свежий состав групп ----------

    public static void tick(MinecraftServer server) {
        // Skips the player lookups and target updates when there are no sessions.
        if (sessions.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The copy lets end() remove entries while the loop runs.
        for (Session s : new ArrayList<>(sessions.values())) {
            switch (s.mode) {
                case CALL -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(s.player);
                    // A player who is offline ends the call whether it is ringing or active.
                    if (p == null) { // вышел из игры
                        end(s, "ended", s.playerName + " вышел из игры.");
                    } else if (!s.active && now - s.createdAt > RING_MS) { // не ответил
                        p.sendSystemMessage(Component.literal("§7Пропущенный звонок от " + s.staff + "."));
                        end(s, "timeout", s.playerName + " не ответил.");
                    }
                }
                // Группа распущена — завершаем сессию, иначе обновляем состав.
                case GROUP -> {
                    if (VoiceBridge.groupName(s.group) == null) {
                        end(s, "ended", "Группа распущена.");
                    } else {
                        // Members are read again on every tick, so players who join or leave the
                        // group are added to or dropped from the channel targets.
                        VoiceBridge.setTargets(s.channel, VoiceBridge.groupMembers(server, s.group));
                    }
                }
                // Вещание: в микс попадают зашедшие позже.
                case BROADCAST -> VoiceBridge.setTargets(s.channel, VoiceBridge.allConnected(server));
            }
        }
    }

    /** Связь с сайтом потеряна — завершаем все сессии. */
    public static void onLinkLost() {
        // Without a server the sessions stay in the map.
        MinecraftServer server = Moderation.server();
        if (server != null) {
            // VoiceBridge трогаем только на главном треде.
            server.execute(() -> {
                for (Session s : new ArrayList<>(sessions.values())) {
                    end(s, "ended", "Связь с сайтом потеряна.");
                }
            });
        }
    }

    private static void end(Session s, String state, String message) {
        // remove returns null for a session that has already ended, so a double end, for example
        // from tick and stop, sends one state and one message.
        if (s == null || sessions.remove(s.id) == null) return;
        MinecraftServer server = Moderation.server();
        if (server != null) {
            // A ringing call's player gets no message from here. The timeout path in tick sends
            // its own missed-call line first.
            if (s.mode == Mode.CALL && s.active) {
                ServerPlayer p = server.getPlayerList().getPlayer(s.player);
                if (p != null) p.sendSystemMessage(Component.literal("§7Звонок с " + s.staff + " завершён."));
            } else if (s.mode == Mode.GROUP) {
                tellGroup(server, s, "§d[Голосовой чат] §f" + s.staff + " §fотключился от группы.");
            }
        }
        state(s.id, state, message);
    }

    /**
     * Linear scan that returns the first CALL session naming the player, whether it is ringing or
     * active.
     */
    private static Session callOf(UUID player) {
        for (Session s : sessions.values()) {
            if (s.mode == Mode.CALL && player.equals(s.player)) return s;
        }
        return null;
    }

    /**
     * Uses the group members VoiceBridge reports at the time of the call, so the join and leave
     * notices reach the current members only.
     */
    private static void tellGroup(MinecraftServer server, Session s, String text) {
        for (ServerPlayer p : VoiceBridge.groupMembers(server, s.group)) {
            p.sendSystemMessage(Component.literal(text));
        }
    }

    /**
     * Sends one message with the site id, a state word such as ringing, active, error, denied,
     * timeout or ended, and text for the admin.
     */
    private static void state(int id, String state, String message) {
        JsonObject o = VoiceLink.json("state");
        o.addProperty("id", id);
        o.addProperty("state", state);
        o.addProperty("message", message);
        VoiceLink.sendText(o);
    }

    /**
     * The two buttons run /call accept and /call deny, which lead to accept and deny.
     */
    private static MutableComponent invite(String staff) {
        return Component.literal("§6§l[Звонок] §f" + staff + " §7(администрация) §fзвонит вам. ")
                .append(button("§a§l[Принять]", "/call accept"))
                .append(Component.literal(" "))
                .append(button("§c§l[Отклонить]", "/call deny"));
    }

    private static MutableComponent button(String label, String command) {
        return Component.literal(label).withStyle(st -> st.withClickEvent(
                new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    static List<ServerPlayer> online(MinecraftServer server) {
        return server.getPlayerList().getPlayers();
    }

    /** Сессия связи администратора с игроком, группой или всем сервером. */
    static final class Session {
        final int id;
        final Mode mode;
        final String staff;
        /**
         * Set when the session is built, which is before it is stored, so ringing time counts from
         * start().
         */
        final long createdAt = System.currentTimeMillis();

        /**
         * Only the fields for the session's own mode are filled; the others stay null.
         */
        UUID player;          // CALL
        String playerName;
        UUID group;           // GROUP
        String groupName;

        /** true — канал создан, звук идёт. */
        volatile boolean active;
        /**
         * Held only as Object and passed on to VoiceBridge. It stays null for a call until accept.
         */
        volatile Object channel;

        Session(int id, Mode mode, String staff) {
            this.id = id;
            this.mode = mode;
            this.staff = staff;
        }
    }
}
