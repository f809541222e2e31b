/*
 * Applies, revokes and expires moderation punishments (ban, mute, jail, IP ban, kick, warn) and
 * keeps in-memory caches of active mutes and jails, with ModData as the store. init must run
 * first, because nearly every path reads the static server field. punish and punishIp do their
 * cheap checks synchronously, then chain an asynchronous hierarchy check, and call apply on the
 * server thread through server.execute. apply writes the record, closes any active record it
 * replaces, acts on online players, announces the result and hands the record to Sync. revoke and
 * expireTick go through close, then afterClose, then Sync; revokeIp skips afterClose.
 */
package fun.syrarel.argonmod.core;

import com.mojang.authlib.GameProfile;

import fun.syrarel.argonmod.sync.Sync;
import fun.syrarel.argonmod.util.Durations;
import fun.syrarel.argonmod.util.Texts;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ядро модерации: применяет наказания и держит кэш активных мутов/тюрем.
 */
public final class Moderation {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");

    /**
     * Used as the stored reason whenever the caller gives a null or blank one.
     */
    public static final String NO_REASON = "Не указана";

    // Грубый разбор IPv4 / IPv6 для java.net.InetAddress.getByName (всегда литерал —
    // DNS не дёргается).
    private static final java.util.regex.Pattern IP_LITERAL = java.util.regex.Pattern.compile(
            "^(\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F:]*:[0-9a-fA-F:.]*)$");

    /**
     * Служебный ключ аккаунта для записей ТОЛЬКО-по-IP — наказаний,
     * выданных по IP без аккаунта. Их можно разбанить лишь по IP:
     * ни один ник эту запись не найдёт.
     */
    public static final UUID NO_ACCOUNT = new UUID(0L, 0L);

    /**
     * ok tells success from failure, and message is the text meant for the acting moderator.
     * punishment is the written record, or null on failure.
     */
    public record Result(boolean ok, String message, Punishment punishment) {
        static Result fail(String message) {
            return new Result(false, message, null);
        }
    }

    /**
     * Set only by init; until then any method that reaches the player list or schedules work
     * cannot run.
     */
    private static MinecraftServer server;

    /** Кэш текущих mute/jail. Источник истины — {@link ModData} мода. */
    private static final Map<UUID, Punishment> mutes = new ConcurrentHashMap<>();
    /**
     * Entries are not removed when they expire, so readers go through mute or jail, which check
     * inForce against the current time.
     */
    private static final Map<UUID, Punishment> jails = new ConcurrentHashMap<>();

    private Moderation() {}

    /**
     * Clearing both caches means no player counts as muted or jailed until cache is called for
     * them.
     */
    public static void init(MinecraftServer s) {
        server = s;
        mutes.clear();
        jails.clear();
    }

    public static MinecraftServer server() {
        return server;
    }

    /** Активный mute игрока — из кэша, с авто-истечением по сроку. */
    public static Punishment mute(UUID uuid) {
        // An expired entry is reported as absent but left in the map; it is dropped only by
        // afterClose, uncache or a later cache call.
        Punishment p = mutes.get(uuid);
        if (p != null && !p.inForce(System.currentTimeMillis())) {
            return null;
        }

        return p;
    }

    public static Punishment jail(UUID uuid) {
        Punishment p = jails.get(uuid);
        if (p != null && !p.inForce(System.currentTimeMillis())) {
            return null;
        }

        return p;
    }

    /**
     * Быстрая проверка «сидит ли игрок»: при пустом кэше тюрем
     * обходится одним чтением.
     */
    public static boolean isJailed(UUID uuid) {
        // When no one is jailed, this answers false without a map lookup or a clock read.
        return !jails.isEmpty() && jail(uuid) != null;
    }

    /** Подтянуть активное наказание игрока из БД в кэш (при входе). */
    public static void cache(UUID uuid) {
        // Each type is either replaced with the stored active record or removed, so a stale entry
        // from an earlier session cannot survive a reload.
        ModData.active(uuid, Punishment.Type.MUTE).ifPresentOrElse(p -> mutes.put(uuid, p), () -> mutes.remove(uuid));
        ModData.active(uuid, Punishment.Type.JAIL).ifPresentOrElse(p -> jails.put(uuid, p), () -> jails.remove(uuid));
    }

    /**
     * Afterwards mute and jail return null for this player until cache is called again.
     */
    public static void uncache(UUID uuid) {
        mutes.remove(uuid);
        jails.remove(uuid);
    }

    /* ───────────────────────── выдача ───────────────────────── */

    /**
     * Результат приходит в callback на серверном потоке после проверки иерархии.
     */
    public static void punish(Actor actor, Punishment.Type type, Target target, long durationMs,
                              String reason, String jailName, Consumer<Result> callback) {
        // A null or blank reason becomes NO_REASON; otherwise the reason is trimmed and passed
        // through Texts.clip with a limit of 500.
        String why = (reason == null || reason.isBlank()) ? NO_REASON : Texts.clip(reason.trim(), 500);
        // actor.uuid() is a string compared with target.key(); actors without a UUID skip this
        // self-check.
        if (actor.uuid() != null && actor.uuid().equals(target.key())) {
            callback.accept(Result.fail("Нельзя наказать самого себя."));

            return;
        }
        // Checked only for KICK here; apply looks the player up again, because they may log in or
        // out during the asynchronous check.
        ServerPlayer online = server.getPlayerList().getPlayer(target.uuid());
        // kick требует живой сессии.
        if (type == Punishment.Type.KICK && online == null) {
            callback.accept(Result.fail("Игрок " + target.name() + " не в сети."));

            return;
        }

        ModData.Jail jail = null;

        if (type == Punishment.Type.JAIL) {
            // With no name given, the default jail is used; a named jail that does not exist fails
            // with a hint to list jails.
            jail = (jailName == null ? ModData.defaultJail() : ModData.jail(jailName)).orElse(null);

            if (jail == null) {
                callback.accept(Result.fail(jailName == null
                        ? "Не создано ни одной тюрьмы. Встань на место и выполни /setjail <название>."
                        : "Тюрьма «" + jailName + "» не найдена. Список: /jails"));

                return;
            }
        }

        // Лимит срока по группе игрока (Perms.maxDuration) — только для сроковых наказаний.
        // Консоль/Discord/сайт лимитами не стеснены.
        if (actor.player() != null && durationMs > 0) {
            // Maps the type to the permission key for the group's duration limit. KICK and WARN
            // get null and are never limited here, and IP bans use the "banip" key in punishIp.
            String kind;
            switch (type) {
                case BAN:
                    kind = "tempban";
                    break;
                case MUTE:
                    kind = "tempmute";
                    break;
                case JAIL:
                    kind = "jail";
                    break;
                default:
                    kind = null;
                    break;
            }
            Optional<Long> max = kind == null ? Optional.empty()
                    : Perms.maxDuration(actor.player(), kind);

            // Example: a 7-day tempban (604800000 ms) against a group maximum of 1 day (86400000
            // ms) fails and reports the maximum in human form.
            if (max.isPresent() && durationMs > max.get()) {
                callback.accept(Result.fail("Твоей группе можно выдать " + type.title
                        + " максимум на " + Durations.human(max.get()) + "."));

                return;
            }
        }

        // An effectively final copy, so the lambda below can capture the jail chosen above.
        ModData.Jail chosenJail = jail;

        // Проверка иерархии асинхронна; результат применяется на серверном потоке.
        // Сбой самой проверки логируется, и наказание не выдаётся.
        checkHierarchy(actor, target).whenComplete((error, ex) -> server.execute(() -> {
            if (ex != null) {
                LOGGER.warn("[ArgonMod] Проверка иерархии не удалась", ex);
                callback.accept(Result.fail("Не удалось проверить права — попробуй ещё раз."));

                return;
            }

            if (error != null) {
                callback.accept(Result.fail(error));

                return;
            }

            callback.accept(apply(actor, type, target, durationMs, why, chosenJail, null));
        }));
    }

    /** Запрет наказывать игроков, чья группа стоит выше (weight) или равна вашей. */
    private static java.util.concurrent.CompletableFuture<String> checkHierarchy(Actor actor, Target target) {
        // Trusted actors skip every check, including exempt.
        if (actor.trusted()) {
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }

        // Any actor that is not trusted must carry a UUID string that UUID.fromString can parse.
        UUID actorId = UUID.fromString(actor.uuid());

        // Order of checks: the target's exempt permission refuses first, the actor's bypass
        // permission then allows, and only then are weights compared.
        return Perms.hasOffline(server, target.uuid(), "argonmod.exempt").thenCompose(exempt -> {
            if (Boolean.TRUE.equals(exempt)) {
                return java.util.concurrent.CompletableFuture.completedFuture("Игрока " + target.name()
                        + " нельзя наказать (argonmod.exempt).");
            }

            if (Perms.has(actor.player(), "argonmod.bypass.weight")) {
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            }

            // Both weights are requested at once. Example: actor 50 and target 50 is refused,
            // target 30 is allowed, and a target with weight 0 is always allowed because of t > 0.
            return Perms.weight(server, actorId)
                    .thenCombine(Perms.weight(server, target.uuid()), (a, t) -> t > 0 && t >= a
                            ? "Нельзя наказать игрока с такой же или более высокой группой."
                            : null);
        });
    }

    /**
     * ip is non-null only for IPBAN. For every other type the record is keyed by target.key() and
     * the player is looked up by target.uuid().
     */
    private static Result apply(Actor actor, Punishment.Type type, Target target, long durationMs,
                                String reason, ModData.Jail jail, String ip) {
        long now = System.currentTimeMillis();

        Punishment p = new Punishment();
        p.id = ModData.newId();
        p.type = type;
        p.targetUuid = target.key();
        p.targetName = target.name();
        p.actorUuid = actor.uuid();
        p.actorName = actor.name();
        p.actorSource = actor.source();
        p.actorDiscordId = actor.discordId();
        p.reason = reason;
        p.createdAt = now;
        // expiresAt stays 0 for durations of 0 or less and for KICK or WARN. Example: a 3600000 ms
        // mute created at time T expires at T + 3600000.
        p.expiresAt = (durationMs > 0 && type != Punishment.Type.KICK && type != Punishment.Type.WARN)
                ? now + durationMs : 0;
        // KICK and WARN are stored as inactive journal entries from the start, so they never
        // expire or get replaced.
        p.active = type == Punishment.Type.BAN || type == Punishment.Type.MUTE || type == Punishment.Type.JAIL
                || type == Punishment.Type.IPBAN;
        p.jail = jail == null ? null : jail.name;
        p.ip = ip;
        p.server = ModConfig.get().serverId;

        // Повторный бан/мут/ipban поверх активного — закрываем старый, чтобы одно действие было в журнале один раз.
        if (type == Punishment.Type.IPBAN) {
            // IP bans are replaced by address, not by account, so a bare-IP ban and an
            // account-linked ban on the same address replace each other.
            ModData.activeIpBan(ip).ifPresent(old -> {
                close(old, actor.display(), "Заменено наказанием " + p.id);
                Sync.punishment(old);
            });
        } else if (p.active) {
            // The lookup runs before ModData.add, so it cannot return the new record and close it.
            ModData.active(target.uuid(), type).ifPresent(old -> {
                close(old, actor.display(), "Заменено наказанием " + p.id);
                Sync.punishment(old);
            });
        }

        ModData.add(p);

        ServerPlayer online = server.getPlayerList().getPlayer(target.uuid());

        // Only MUTE and JAIL enter the caches. Offline targets of BAN, KICK or WARN get no in-game
        // effect here.
        switch (type) {
            case BAN -> {
                if (online != null) {
                    online.connection.disconnect(banScreen(p));
                }
            }
            case MUTE -> {
                mutes.put(target.uuid(), p);

                if (online != null) {
                    online.sendSystemMessage(Component.literal(muteText(p)));
                }
            }
            case JAIL -> {
                jails.put(target.uuid(), p);

                if (online != null) {
                    Jailer.imprison(online, p);
                }
            }
            case IPBAN -> {
                // Кикаем все онлайн-аккаунты с этого IP.
                for (ServerPlayer pl : List.copyOf(server.getPlayerList().getPlayers())) {
                    if (ip.equals(ipOf(pl))) {
                        pl.connection.disconnect(banScreen(p));
                    }
                }
            }
            case KICK -> {
                // Игрок мог выйти, пока шла проверка иерархии.
                if (online != null) {
                    online.connection.disconnect(Component.literal(
                            "§c§lВы были кикнуты с сервера\n\n§7Причина: §f" + reason + "\n§7Кикнул: §f" +
                                    actor.display()));
                }
            }
            case WARN -> {
                if (online != null) {
                    online.sendSystemMessage(Component.literal(
                            "§c§l⚠ Предупреждение от " + actor.display() + "\n§7Причина: §f" + reason));
                }
            }
        }

        // Announcement and sync happen after ModData.add and after the in-game effect.
        announce(p, actor);
        Sync.punishment(p);

        LOGGER.info("[ArgonMod] {} {} → {} ({}) — {} [{}]", actor.display(), type, target.name(),
                Durations.until(p.expiresAt), reason, p.id);

        // Inactive types add no term. Active ones show "навсегда" when permanent, or the requested
        // duration in human form, e.g. ", на " plus Durations.human(86400000) for one day.
        String term = p.active
                ? ", " + (p.isPermanent() ? "навсегда" : "на " + Durations.human(durationMs))
                : "";

        // For a bare-IP ban the reply shows only the address, with no account name.
        if (type == Punishment.Type.IPBAN) {
            return new Result(true, "IP " + ip + (target.uuid().equals(NO_ACCOUNT)
                    ? "" : " (" + target.name() + ")") + " забанен" + term + ". ID: " + p.id, p);
        }

        // When target.known() is false, the reply notes that the UUID was derived from the
        // nickname.
        return new Result(true, "Игрок " + target.name() + " " + type.verb + term + ". ID: " + p.id
                + (target.known() ? "" : " (игрок ни разу не заходил — UUID по нику)"), p);
    }

    /**
     * IP игрока на сервере ({@code null}, если адрес не сетевой).
     */
    public static String ipOf(ServerPlayer player) {
        // Returns the host address text of the player's connection.
        return ipOf(player.connection.getRemoteAddress());
    }

    public static String ipOf(java.net.SocketAddress address) {
        // Yields null for non-socket addresses and for socket addresses with no resolved
        // InetAddress.
        return address instanceof InetSocketAddress inet && inet.getAddress() != null
                ? inet.getAddress().getHostAddress() : null;
    }

    /**
     * Разбирает строку в IP, если это IP-литерал, а не ник
     * ({@code null} — иначе). Регекс отсекает ники до {@code InetAddress.getByName},
     * чтобы тот не резолвил их через DNS.
     */
    public static String parseIp(String text) {
        // The regex only gates input. For example, "Steve" fails it and returns null without any
        // lookup.
        if (text == null || !IP_LITERAL.matcher(text.trim()).matches()) {
            return null;
        }

        try {
            return InetAddress.getByName(text.trim()).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Бан по IP. Иерархия проверяется по каждому аккаунту, заходившему с этого IP
     * или сидящему с него онлайн, — последовательно.
     */
    public static void punishIp(Actor actor, Target target, String ip, long durationMs,
                                String reason, Consumer<Result> callback) {
        // Same reason normalization as punish.
        String why = (reason == null || reason.isBlank()) ? NO_REASON : Texts.clip(reason.trim(), 500);
        // Only a player actor can be caught here; console-like actors have no connection address.
        if (actor.player() != null && ip.equals(ipOf(actor.player()))) {
            callback.accept(Result.fail("Это твой собственный IP — так ты забанишь себя."));

            return;
        }

        if (actor.player() != null && durationMs > 0) {
            // IP bans use their own "banip" duration limit.
            Optional<Long> max = Perms.maxDuration(actor.player(), "banip");

            if (max.isPresent() && durationMs > max.get()) {
                callback.accept(Result.fail("Твоей группе можно выдать бан по IP максимум на "
                        + Durations.human(max.get()) + "."));

                return;
            }
        }

        // Collects accounts stored for this IP, then online players on it that are not yet listed,
        // then the target itself unless it is NO_ACCOUNT. Each step removes duplicates by UUID.
        List<Target> accounts = new ArrayList<>();

        for (UUID id : ModData.accountsByIp(ip)) {
            accounts.add(new Target(id, nameOf(id), true));
        }

        for (ServerPlayer pl : server.getPlayerList().getPlayers()) {
            if (ip.equals(ipOf(pl)) && accounts.stream().noneMatch(t -> t.uuid().equals(pl.getUUID()))) {
                accounts.add(new Target(pl.getUUID(), pl.getGameProfile().getName(), true));
            }
        }

        if (!target.uuid().equals(NO_ACCOUNT)
                && accounts.stream().noneMatch(t -> t.uuid().equals(target.uuid()))) {
            accounts.add(target);
        }

        // Проверки идут по цепочке; первая ошибка пропускает остальные.
        java.util.concurrent.CompletableFuture<String> check =
                java.util.concurrent.CompletableFuture.completedFuture(null);

        // Returning here drops the chain built so far, so only the self-ban failure reaches the
        // callback.
        for (Target t : accounts) {
            // Самого себя через «все аккаунты с IP» не наказать — проверка до спроса иерархии.
            if (actor.uuid() != null && actor.uuid().equals(t.key())) {
                callback.accept(Result.fail("С этого IP заходил ты сам — бан заденет и тебя."));

                return;
            }

            // Once a step yields an error, later steps pass it on without checking. Example:
            // accounts A and B, with A refused, give "A: <reason>", and B is never checked.
            check = check.thenCompose(err -> err != null
                    ? java.util.concurrent.CompletableFuture.completedFuture(err)
                    : checkHierarchy(actor, t).thenApply(e -> e == null ? null : t.name() + ": " + e));
        }

        // Same completion handling as punish: a check failure or refusal ends without writing
        // anything.
        check.whenComplete((error, ex) -> server.execute(() -> {
            if (ex != null) {
                LOGGER.warn("[ArgonMod] Проверка иерархии не удалась", ex);
                callback.accept(Result.fail("Не удалось проверить права — попробуй ещё раз."));

                return;
            }

            if (error != null) {
                callback.accept(Result.fail(error));

                return;
            }

            // The ban record keeps the given target, which may be NO_ACCOUNT, together with the
            // address.
            callback.accept(apply(actor, Punishment.Type.IPBAN, target, durationMs, why, null, ip));
        }));
    }

    /**
     * Имя аккаунта: из онлайн-профиля или кэша профилей, иначе строка UUID.
     */
    private static String nameOf(UUID uuid) {
        // The online profile wins, then the server profile cache; if neither knows the UUID, its
        // string form is returned.
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);

        if (online != null) {
            return online.getGameProfile().getName();
        }

        GameProfileCache cache = server.getProfileCache();

        return (cache == null ? Optional.<GameProfile>empty() : cache.get(uuid))
                .map(GameProfile::getName).orElse(uuid.toString());
    }

    /* ───────────────────────── снятие ───────────────────────── */

    /**
     * Снять бан по IP: ищется по самому IP, либо по аккаунту цели
     * или известному IP этого аккаунта.
     */
    public static Result revokeIp(Actor actor, String ip, Target target, String reason) {
        // Lookup order: the address itself, then an IPBAN stored under the target's account, then
        // the last IP stored for that account.
        Optional<Punishment> active = ip != null
                ? ModData.activeIpBan(ip) : Optional.<Punishment>empty();

        if (active.isEmpty() && target != null) {
            active = ModData.active(target.uuid(), Punishment.Type.IPBAN)
                    .or(() -> ModData.ip(target.uuid()).flatMap(ModData::activeIpBan));
        }

        // Names the address when one was given, otherwise the target's name, or "?" when there is
        // no target.
        String who = ip != null ? "IP " + ip : "игрока " + (target == null ? "?" : target.name());

        if (active.isEmpty()) {
            return Result.fail("Для " + who + " нет действующего бана по IP.");
        }

        Punishment p = active.get();

        String why = (reason == null || reason.isBlank()) ? NO_REASON : Texts.clip(reason.trim(), 500);

        // No afterClose call follows, because IP bans leave the mute and jail caches untouched.
        close(p, actor.display(), why);
        Sync.punishment(p);

        // IP показываем всегда; ник — только если запись привязана к аккаунту.
        String label = "IP " + p.ip + (p.targetUuid == null || NO_ACCOUNT.toString().equals(p.targetUuid)
                ? "" : " (" + p.targetName + ")");

        // Unbans by IP are reported only to staff and the log, never broadcast.
        notifyStaff("§a" + label + " разбанен (" + actor.display() + "): §f" + why);
        LOGGER.info("[ArgonMod] {} снял IPBAN {} [{}]: {}", actor.display(), label, p.id, why);

        return new Result(true, label + " разбанен. ID: " + p.id, p);
    }

    public static Result revoke(Actor actor, Punishment.Type type, Target target, String reason) {
        // If nothing is found under the target's UUID, the fallback tries every UUID the name
        // cache holds for this name, then the offline-mode UUID for the name. The first active
        // record found wins.
        Optional<Punishment> active = ModData.active(target.uuid(), type);

        if (active.isEmpty()) {
            // Ищем по другим UUID с тем же ником: из кэша имён и оффлайн-UUID.
            List<UUID> alternatives = new ArrayList<>();

            for (NameCache.Entry e : NameCache.findAll(target.name())) {
                alternatives.add(e.uuid());
            }

            alternatives.add(UUIDUtil.createOfflinePlayerUUID(target.name()));

            for (UUID alt : alternatives) {
                // The target's own UUID was already checked above.
                if (alt.equals(target.uuid())) {
                    continue;
                }

                active = ModData.active(alt, type);

                if (active.isPresent()) {
                    break;
                }
            }
        }

        if (active.isEmpty()) {
            return Result.fail("У игрока " + target.name() + " нет действующего наказания «"
                    + type.title + "».");
        }

        Punishment p = active.get();

        String why = (reason == null || reason.isBlank()) ? NO_REASON : Texts.clip(reason.trim(), 500);

        // The record is closed and saved first; afterClose then updates caches and the world, and
        // Sync sends the closed record.
        close(p, actor.display(), why);
        afterClose(p);
        Sync.punishment(p);

        String text = switch (type) {
            // Бан снят в БД — следующий вход пройдёт.
            case BAN -> "разбанен";
            case MUTE -> "размучен";
            case JAIL -> "выпущен из тюрьмы";
            default -> "прощён";
        };

        notifyStaff("§a" + target.name() + " " + text + " (" + actor.display() + "): §f" + why);

        // Ban removals are never broadcast to players; the others are broadcast only when
        // broadcast is on in the config.
        if (ModConfig.get().broadcast && type != Punishment.Type.BAN) {
            broadcastPlayers("§a" + target.name() + " " + text + ".");
        }

        LOGGER.info("[ArgonMod] {} снял {} с {} [{}]: {}", actor.display(), type, target.name(), p.id, why);

        return new Result(true, "Игрок " + target.name() + " " + text + ". ID: " + p.id, p);
    }

    /**
     * The record stays in the journal, marked inactive with who removed it, when and why.
     * savePunishments writes the whole set on every close.
     */
    private static void close(Punishment p, String by, String reason) {
        p.active = false;
        p.removedAt = System.currentTimeMillis();
        p.removedBy = by;
        p.removedReason = reason;

        ModData.savePunishments();
    }

    /** Что сделать в мире, когда наказание снялось. */
    private static void afterClose(Punishment p) {
        // targetUuid must parse as a UUID; bare-IP records hold the zero UUID string, which
        // parses.
        UUID uuid = UUID.fromString(p.targetUuid);
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);

        // BAN and IPBAN need no world action here; their effect is only the stored record.
        if (p.type == Punishment.Type.MUTE) {
            mutes.remove(uuid);

            if (online != null) {
                online.sendSystemMessage(Texts.ok("Мут снят — снова можно писать в чат."));
            }
        } else if (p.type == Punishment.Type.JAIL) {
            // An offline prisoner who has a stored return point is flagged for release on their
            // next login.
            jails.remove(uuid);

            if (online != null) {
                Jailer.release(online);
            } else if (ModData.hasReturn(p.targetUuid)) {
                // Игрока нет онлайн — выпустим при следующем входе.
                ModData.setPendingRelease(p.targetUuid, true);
            }
        }
    }

    /** Планировщик: истекшие наказания → автоснятие. Запись в журнале не удаляется. */
    public static void expireTick() {
        // Every active record with expiresAt before now is closed, with "Срок истёк" as both
        // remover and reason.
        long now = System.currentTimeMillis();

        for (Punishment p : ModData.expiredActive(now)) {
            close(p, "Срок истёк", "Срок истёк");
            afterClose(p);
            Sync.punishment(p);
        }
    }

    /* ───────────────────────── отображение ───────────────────────── */

    public static Component banScreen(Punishment p) {
        // Ссылка на обжалование
        String cfgLink = ModConfig.get().appealLink;

        // Shows "—" when no actor name is stored and marks site-issued bans; the appeal link comes
        // from the config at call time.
        return Component.literal("§c§lВы заблокированы на сервере SyraRel\n\n"
                + "§7Причина: §f" + p.reason + "\n"
                + "§7Выдал: §f" + (p.actorName == null ? "—" : ("site".equals(p.actorSource)
                ? p.actorName + " (сайт)" : p.actorName))
                + "\n§7Срок: §f" + Durations.until(p.expiresAt) + "\n\n"
                + "§7Обжаловать: §b" + cfgLink + "\n"
                + "§8ID: " + p.id);
    }

    public static String muteText(Punishment p) {
        // Durations.until gives the remaining time phrase from expiresAt.
        return "§cУ тебя мут " + Durations.until(p.expiresAt) + ".\n"
                + "§7Причина: §f" + p.reason + " §8(ID " + p.id + ")";
    }

    private static void announce(Punishment p, Actor actor) {
        // The term is computed from the stored times. Example: createdAt T and expiresAt T +
        // 3600000 show one hour via Durations.human.
        String term = switch (p.type) {
            case KICK, WARN -> "";
            default -> p.isPermanent() ? " §7(навсегда)"
                    : " §7(на " + Durations.human(p.expiresAt - p.createdAt) + ")";
        };

        String line = "§c" + p.targetName + " " + p.type.verb + " §7— §f" + p.reason + term
                + " §8| " + actor.display();

        // ID — только стаффу.

        // Предупреждения и ipban без аккаунта объявляются только стаффу.
        boolean bareIp = p.type == Punishment.Type.IPBAN
                && NO_ACCOUNT.toString().equals(p.targetUuid);

        // Goes to every player only when broadcast is enabled and the punishment is neither a WARN
        // nor a bare-IP ban; otherwise it goes to staff plus the log.
        if (ModConfig.get().broadcast && p.type != Punishment.Type.WARN && !bareIp) {
            broadcastPlayers(line);
        } else {
            notifyStaff(line);
        }

        // The ID line always goes only to staff and is not logged.
        notifyStaffOnly("§8[ID " + p.id
                + (p.jail != null ? ", тюрьма " + p.jail : "") + "]");
    }

    /** Объявление в чат всем игрокам. */
    public static void broadcastPlayers(String text) {
        // Uses the same prefix as notifyStaff.
        Component msg = Texts.raw("§6[§eArgon§6] §r" + text);

        server.getPlayerList().broadcastSystemMessage(msg, false);
    }

    /** Сообщение стаффу (игрокам с {@code argonmod.notify}) + лог сервера. */
    public static void notifyStaff(String text) {
        Component msg = Texts.raw("§6[§eArgon§6] §r" + text);

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only players with argonmod.notify receive the message; the log line below is written
            // even if none are online.
            if (Perms.has(p, "argonmod.notify")) {
                p.sendSystemMessage(msg);
            }
        }

        // Each section sign and the character after it are removed, so "§aBob" is logged as "Bob".
        LOGGER.info("[ArgonMod] {}", text.replaceAll("§.", ""));
    }

    /** Стаффу без лога (технические подсказки, напр. ID наказания). */
    private static void notifyStaffOnly(String text) {
        // Same staff permission filter as notifyStaff, but with no prefix and no log line.
        Component msg = Texts.raw(text);

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (Perms.has(p, "argonmod.notify")) {
                p.sendSystemMessage(msg);
            }
        }
    }
}
