/*
 * Turns server chat, private-message commands, logins, logouts and player deaths into JSON
 * records, all built by the static send and handed to Sync.chat. Every handler runs at LOWEST
 * priority. chat also receives cancelled messages and tags muted senders, while command and death
 * drop cancelled events. Private messages are recognised only by the command word, after a leading
 * slash and any namespace prefix are stripped.
 */
package fun.syrarel.argonmod.listener;

import com.google.gson.JsonObject;

import fun.syrarel.argonmod.core.Moderation;
import fun.syrarel.argonmod.sync.Sync;
import fun.syrarel.argonmod.util.Texts;

import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Фид чата в канал chat: сообщения чата, личные сообщения из команд, вход, выход и смерти игроков.
 * При установленном моде chatty сообщению добавляется канал Local/Global.
 */
public final class ChatFeed {

    /** Команды личных сообщений. */
    private static final Set<String> PRIVATE_TO = Set.of(
            "msg", "tell", "w", "whisper", "m", "pm", "dm", "t",
            "emsg", "etell", "ewhisper");
    private static final Set<String> PRIVATE_REPLY = Set.of("r", "reply", "er", "ereply");

    /** Событие в канал chat. target — канал чата или адресат лички; player null — системное. */
    public static void send(String type, ServerPlayer player, String target, String text) {
        JsonObject o = new JsonObject();
        // Timestamp in epoch milliseconds.
        o.addProperty("t", System.currentTimeMillis());
        o.addProperty("type", type);
        if (player != null) {
            o.addProperty("uuid", player.getStringUUID());
            o.addProperty("name", player.getGameProfile().getName());
        }
        // When there is no player or no target, the keys are omitted rather than written as null.
        if (target != null) o.addProperty("target", target);
        o.addProperty("text", Texts.clip(text, 2000));
        Sync.chat(o);
    }

    /** Чат: сообщения замьюченных игроков помечаются как muted. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void chat(ServerChatEvent event) {
        ServerPlayer p = event.getPlayer();
        String text = event.getRawText();
        String channel = null;
        // A leading "!" marks Global, so "!hi all" is sent as Global with the text "hi all"; any
        // other message is Local. Without the mod, the channel stays null and no target key is
        // written.
        if (ModList.get().isLoaded("chatty")) {
            boolean global = text.startsWith("!");
            channel = global ? "Global" : "Local";
            if (global) text = text.substring(1).trim();
        }
        // A non-null mute record marks the message as muted. Because receiveCanceled is set,
        // cancelled messages still arrive here and are still fed.
        String type = Moderation.mute(p.getUUID()) != null ? "muted" : "chat";
        send(type, p, channel, text);
    }

    /** Команды: распознаём только лички; всё остальное пропускаем. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void command(CommandEvent event) {
        if (event.isCanceled()) return;
        // Commands from the console or command blocks have no player and are ignored.
        ServerPlayer p = event.getParseResults().getContext().getSource().getPlayer();
        if (p == null) return;
        String input = event.getParseResults().getReader().getString().trim();
        if (input.startsWith("/")) input = input.substring(1);
        // Splitting into at most three parts keeps the message body intact: "/minecraft:msg Bob hi
        // there" gives root "msg" once the namespace is cut, target "Bob" and text "hi there".
        String[] parts = input.split("\\s+", 3);
        String root = parts[0].toLowerCase(Locale.ROOT);
        int colon = root.indexOf(':');
        if (colon >= 0) root = root.substring(colon + 1);
        // A target with no text is not a message and is skipped.
        if (PRIVATE_TO.contains(root) && parts.length >= 3) {
            send("private", p, parts[1], parts[2]);
        } else if (PRIVATE_REPLY.contains(root) && parts.length >= 2) {
            // Replies carry no target. The text is everything after the command word, e.g. "r ok
            // then" → "ok then".
            send("private", p, null, input.substring(parts[0].length()).trim());
        }
    }

    /** Вход: только если игрок к этому моменту ещё не отключился. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void join(PlayerEvent.PlayerLoggedInEvent event) {
        // The hasDisconnected check skips a join record for a player who has already dropped
        // during login.
        if (event.getEntity() instanceof ServerPlayer p && !p.hasDisconnected())
            send("join", p, null, "зашёл на сервер");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void leave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) send("leave", p, null, "вышел с сервера");
    }

    /** Смерть игрока, если событие не отменено. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void death(LivingDeathEvent event) {
        // Running last, this handler sees cancellations made by other handlers and skips deaths
        // that did not happen.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) return;
        // The localized death message is rendered to a plain string.
        send("death", p, null, event.getSource().getLocalizedDeathMessage(p).getString());
    }
}
