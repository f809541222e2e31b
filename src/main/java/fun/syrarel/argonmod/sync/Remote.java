/*
 * Routes one JSON command from the site to a handler by its "action" field and reports the result
 * through Sync.ack with the command's id, a success flag and a Russian message. run wraps exec, so
 * an exception thrown while executing becomes a failed ack. exec first handles the actions that
 * need no player (lp, setting, bcast, announce, say, tell). For the rest it resolves "target" to a
 * Target and parses an optional "duration", then dispatches to punishment, watch, chibik and pet
 * handlers. Most handlers ack before returning; punish and lp ack later from callbacks. Nested
 * arguments arrive as a JSON string in "payload", which each handler parses itself.
 */
package fun.syrarel.argonmod.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fun.syrarel.argonmod.core.Actor;
import fun.syrarel.argonmod.core.Moderation;
import fun.syrarel.argonmod.core.Punishment;
import fun.syrarel.argonmod.core.Target;
import fun.syrarel.argonmod.core.Watch;
import fun.syrarel.argonmod.util.Durations;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Apply one command arriving from the site. Always acknowledges back. */
final class Remote {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");

    /**
     * Static-only holder; never instantiated.
     */
    private Remote() {}

    /**
     * The id is read first so any exception from exec can be acknowledged against it; the ack text
     * appends e.getMessage(), which reads "null" when the exception carries no message.
     */
    static void run(JsonObject cmd) {
        long id = cmd.get("id").getAsLong();
        try {
            exec(id, cmd);
        } catch (Exception e) {
            LOGGER.error("[ArgonMod] Команда с сайта {} упала", id, e);
            Sync.ack(id, false, "Ошибка на сервере: " + e.getMessage());
        }
    }

    private static void exec(long id, JsonObject cmd) {
        String action = str(cmd, "action");
        // A missing or non-object actor becomes an empty object, so str returns null for name and
        // discordId instead of throwing.
        JsonObject actor = cmd.has("actor") && cmd.get("actor").isJsonObject()
                ? cmd.getAsJsonObject("actor") : new JsonObject();
        Actor a = Actor.site(str(actor, "name"), str(actor, "discordId"));

        // LuckPerms from the site.
        if ("lp".equals(action)) {
            // Receives the raw actor object because only its name is needed, for LuckPerms
            // attribution and logging.
            lp(id, cmd, actor);
            return;
        }

        if ("setting".equals(action)) {
            setting(id, cmd);
            return;
        }

        if ("bcast".equals(action)) {
            broadcast(id, cmd);
            return;
        }

        if ("announce".equals(action)) {
            // Announce reuses the "reason" field as its text; section signs become '&' so site
            // text shows literally instead of acting as formatting codes, and a null actor name
            // falls back to the "Новости" header.
            String body = str(cmd, "reason");
            if (body == null || body.isBlank()) {
                Sync.ack(id, false, "Пустое сообщение.");
                return;
            }
            net.minecraft.server.MinecraftServer server = Moderation.server();
            server.getPlayerList().broadcastSystemMessage(Component.literal(
                    "§6§l[" + (a.name() == null ? "Новости" : a.name()) + "] §e"
                            + body.replace('§', '&')), false);
            Sync.ack(id, true, "Объявлено (" + server.getPlayerCount() + " в сети).");
            return;
        }

        // say and tell are not punishments — no target to resolve.
        if ("say".equals(action) || "tell".equals(action)) {
            chat(id, action, a, str(cmd, "target"), str(cmd, "reason"));
            return;
        }

        // Every remaining action needs a player, so an unresolvable name is rejected here before
        // any duration is parsed.
        Optional<Target> ot = Target.resolve(Moderation.server(), str(cmd, "target"));
        if (ot.isEmpty()) {
            Sync.ack(id, false, "Некорректный ник игрока.");
            return;
        }
        Target t = ot.get();
        String reason = str(cmd, "reason");
        // Stays 0 when "duration" is absent or blank; any negative result from Durations.parse
        // means unparseable. For example "abc" is rejected with sample formats, even for actions
        // such as unban that ignore the duration.
        long duration = 0;
        String dur = str(cmd, "duration");
        if (dur != null && !dur.isBlank()) {
            duration = Durations.parse(dur);
            if (duration < 0) {
                Sync.ack(id, false, "Не понял срок «" + dur + "». Примеры: 30m, 12h, 7d, 1mo, perm.");
                return;
            }
        }

        // A null action maps to "" so the switch cannot throw, and falls to default, which reports
        // "null". ban/tempban and mute/tempmute differ only by the duration already parsed; kick
        // and warn always pass 0.
        switch (action == null ? "" : action) {
            case "ban", "tempban" -> punish(id, a, Punishment.Type.BAN, t, duration, reason, null);
            case "mute", "tempmute" -> punish(id, a, Punishment.Type.MUTE, t, duration, reason, null);
            // Jail also forwards the "jail" field as the jail name, which may be null.
            case "jail" -> punish(id, a, Punishment.Type.JAIL, t, duration, reason, str(cmd, "jail"));
            case "kick" -> punish(id, a, Punishment.Type.KICK, t, 0, reason, null);
            case "warn" -> punish(id, a, Punishment.Type.WARN, t, 0, reason, null);
            case "unban" -> revoke(id, a, Punishment.Type.BAN, t, reason);
            case "unmute" -> revoke(id, a, Punishment.Type.MUTE, t, reason);
            case "unjail" -> revoke(id, a, Punishment.Type.JAIL, t, reason);
            case "watch_add" -> {
                Watch.Result r = Watch.add(a, t, reason);
                Sync.ack(id, r.ok(), r.message());
            }
            case "watch_remove" -> {
                Watch.Result r = Watch.remove(a, t);
                Sync.ack(id, r.ok(), r.message());
            }
            case "chibik_grant" -> chibikGrant(id, cmd, t);
            // Three action names are aliases for adding one pet.
            case "pet_grant", "pet_set", "pet_add" -> petAdd(id, cmd, t);
            case "pet_remove" -> petRemove(id, cmd, t);
            case "pet_revoke" -> petRevoke(id, t);
            default -> Sync.ack(id, false, "Неизвестное действие: " + action);
        }
    }

    /**
     * Blank text is rejected. An actor named exactly "Сервер" gets the server prefix with no name;
     * any other actor is shown as the site prefix plus the actor's name.
     */
    private static void chat(long id, String action, Actor a,
                             String target, String reason) {
        if (reason == null || reason.isBlank()) {
            Sync.ack(id, false, "Пустое сообщение.");
            return;
        }
        String msg = reason.replace('§', '&');
        net.minecraft.server.MinecraftServer server = Moderation.server();
        boolean fromServer = "Сервер".equals(a.name());

        if ("say".equals(action)) {
            Component line = Component.literal(fromServer
                    ? "§d[Сервер] §f" + msg
                    : "§d[Сайт] " + a.name() + "§7: §f" + msg);
            server.getPlayerList().broadcastSystemMessage(line, false);
            Sync.ack(id, true, "Отправлено всем (" + server.getPlayerCount() + " в сети).");
            return;
        }

        // tell — a private line to one player.
        ServerPlayer p = server.getPlayerList().getPlayerByName(target);
        if (p == null) {
            Sync.ack(id, false, "Игрок " + target + " не в сети.");
            return;
        }
        Component line = Component.literal(
                (fromServer ? "§d[Сервер → тебе] §f" : "§d[Сайт → тебе] " + a.name() + "§7: §f") + msg
                        + "\n§7Ответить: §e/sr <сообщение>");
        p.sendSystemMessage(line);
        Sync.ack(id, true, "Доставлено игроку " + p.getGameProfile().getName() + ".");
    }

    private static void punish(long id, Actor a, Punishment.Type type, Target t,
                               long duration, String reason, String jailName) {
        // The ack is sent from the callback, so it may arrive after exec has already returned.
        Moderation.punish(a, type, t, duration, reason, jailName,
                r -> Sync.ack(id, r.ok(), r.message()));
    }

    private static void revoke(long id, Actor a, Punishment.Type type, Target t, String reason) {
        Moderation.Result r = Moderation.revoke(a, type, t, reason);
        Sync.ack(id, r.ok(), r.message());
    }

    /**
     * Payload must be a JSON object string; any parse exception, including a non-object, yields
     * the generic LuckPerms error.
     */
    private static void lp(long id, JsonObject cmd, JsonObject actor) {
        JsonObject body;
        try {
            body = JsonParser.parseString(str(cmd, "payload")).getAsJsonObject();
        } catch (Exception e) {
            Sync.ack(id, false, "Некорректная команда LuckPerms.");
            return;
        }
        // Acknowledged once the LuckPerms call completes.
        fun.syrarel.argonmod.core.LpAdmin.run(body, str(actor, "name"))
                .whenComplete((msg, ex) -> {
                    if (ex != null) {
                        // Unwraps CompletionException to report the underlying error, and falls
                        // back to toString when that error has no message.
                        Throwable cause = ex instanceof java.util.concurrent.CompletionException
                                && ex.getCause() != null ? ex.getCause() : ex;
                        LOGGER.warn("[ArgonMod] LuckPerms с сайта: {}", cause.toString());
                        Sync.ack(id, false, cause.getMessage() == null
                                ? cause.toString() : cause.getMessage());
                        return;
                    }
                    LOGGER.info("[ArgonMod] LuckPerms с сайта ({}): {}",
                            str(actor, "name"), msg.replace("\n", " | "));
                    // Replies are capped: a 1200-character result is sent as its first 990
                    // characters plus "…", 991 in total. The log line joins output lines with " |
                    // ".
                    Sync.ack(id, true, msg.length() > 990 ? msg.substring(0, 990) + "…" : msg);
                });
    }

    private static void setting(long id, JsonObject cmd) {
        JsonObject body;
        try {
            body = JsonParser.parseString(str(cmd, "payload")).getAsJsonObject();
        } catch (Exception e) {
            Sync.ack(id, false, "Некорректная настройка.");
            return;
        }
        // A key is required, but a missing value is stored as an empty string rather than
        // rejected.
        String key = str(body, "key");
        String value = str(body, "value");
        if (key == null || key.isBlank()) {
            Sync.ack(id, false, "Не указан ключ настройки.");
            return;
        }
        fun.syrarel.argonmod.core.ModData.setSetting(key, value == null ? "" : value);
        LOGGER.info("[ArgonMod] Настройка с сайта: {} = {}", key, value);
        Sync.ack(id, true, "Настройка «" + key + "» сохранена.");
    }

    private static void broadcast(long id, JsonObject cmd) {
        String text;
        try {
            // The text sits in payload.text; a bad payload and an empty text get distinct error
            // messages.
            text = str(JsonParser.parseString(str(cmd, "payload")).getAsJsonObject(), "text");
        } catch (Exception e) {
            Sync.ack(id, false, "Некорректное сообщение.");
            return;
        }
        if (text == null || text.isBlank()) {
            Sync.ack(id, false, "Пустое сообщение.");
            return;
        }
        // Announcements.broadcast returns the online count, which is echoed in the ack.
        int online = fun.syrarel.argonmod.core.Announcements.broadcast(
                Moderation.server(), text);
        Sync.ack(id, true, "Отправлено (" + online + " в сети).");
    }

    private static void chibikGrant(long id, JsonObject cmd, Target t) {
        JsonObject body = payload(cmd);
        if (body == null) { Sync.ack(id, false, "Некорректные данные чибика."); return; }
        String skin = str(body, "skin");
        if (skin == null || skin.isBlank()) { Sync.ack(id, false, "Не указан скин чибика."); return; }
        String name = str(body, "name");
        // "count" defaults to 1 when absent or not a primitive; a primitive that is not a number
        // throws, which run reports as a failed ack.
        int amount = body.has("count") && body.get("count").isJsonPrimitive()
                ? body.get("count").getAsInt() : 1;
        // The item can only be handed to an online player, found by UUID rather than by the name
        // given.
        ServerPlayer p = Moderation.server().getPlayerList().getPlayer(t.uuid());
        if (p == null) {
            Sync.ack(id, false, "Игрок " + t.name() + " не в сети — чибика-предмет можно выдать только онлайн.");
            return;
        }
        fun.syrarel.argonmod.plush.Chibiks.give(p,
                fun.syrarel.argonmod.plush.Chibiks.stack(skin, name, amount));
        Sync.ack(id, true, "Выдан чибик «" + skin + "» игроку " + p.getGameProfile().getName() + ".");
    }

    private static void petAdd(long id, JsonObject cmd, Target t) {
        JsonObject body = payload(cmd);
        if (body == null) { Sync.ack(id, false, "Некорректные данные питомца."); return; }
        String skin = str(body, "skin");
        if (skin == null || skin.isBlank()) { Sync.ack(id, false, "Не указан скин питомца."); return; }
        String name = str(body, "name");
        // Storage is updated whether or not the player is online; a false return is reported as
        // the five-pet limit.
        if (!fun.syrarel.argonmod.core.ModData.addPet(t.uuid(), skin, name)) {
            Sync.ack(id, false, "У игрока " + t.name() + " уже максимум питомцев (5).");
            return;
        }
        ServerPlayer p = Moderation.server().getPlayerList().getPlayer(t.uuid());
        // Respawning the online player's pets makes the new one appear at once; offline players
        // see it on their next login.
        if (p != null) fun.syrarel.argonmod.pet.Pets.respawn(p);
        Sync.ack(id, true, "Питомец «" + skin + "» выдан игроку " + t.name()
                + (p == null ? " (появится при входе)." : "."));
    }

    private static void petRemove(long id, JsonObject cmd, Target t) {
        JsonObject body = payload(cmd);
        if (body == null) { Sync.ack(id, false, "Некорректные данные питомца."); return; }
        String skin = str(body, "skin");
        if (skin == null || skin.isBlank()) { Sync.ack(id, false, "Не указан скин питомца."); return; }
        // Pets are respawned even when nothing was removed, and the ack's success flag is exactly
        // whether a pet was removed.
        boolean removed = fun.syrarel.argonmod.core.ModData.removePet(t.uuid(), skin);
        ServerPlayer p = Moderation.server().getPlayerList().getPlayer(t.uuid());
        if (p != null) fun.syrarel.argonmod.pet.Pets.respawn(p);
        Sync.ack(id, removed, removed
                ? "Питомец «" + skin + "» снят у игрока " + t.name() + "."
                : "У игрока " + t.name() + " нет такого питомца.");
    }

    /**
     * Clears the stored list unconditionally and despawns live pets only when the player is
     * online; always acknowledged as success.
     */
    private static void petRevoke(long id, Target t) {
        fun.syrarel.argonmod.core.ModData.clearPets(t.uuid());
        ServerPlayer p = Moderation.server().getPlayerList().getPlayer(t.uuid());
        if (p != null) fun.syrarel.argonmod.pet.Pets.despawn(p.getServer(), t.uuid());
        Sync.ack(id, true, "Все питомцы сняты у игрока " + t.name() + ".");
    }

    /**
     * Returns null on any parse failure so each caller can send its own error message.
     */
    private static JsonObject payload(JsonObject cmd) {
        try { return JsonParser.parseString(str(cmd, "payload")).getAsJsonObject(); }
        catch (Exception e) { return null; }
    }

    /**
     * Missing keys and JSON null both give null; a nested object or array makes getAsString throw,
     * which propagates to the caller.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
