/*
 * Answers command permission checks by asking a LuckPerms bridge when one is found, and otherwise
 * falls back to vanilla operator levels chosen per node. bridge() picks the backend lazily and
 * caches it once found. While none is found, it probes again at most once every 10 seconds, and
 * every public check goes through it. A bridge call that throws drops to the fallback path. The
 * asynchronous variants turn backend failures into false, zero or null.
 */
package fun.syrarel.argonmod.core;

import fun.syrarel.argonmod.util.Durations;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Права команд.
 *
 * Бэкенд (если есть):
 *  1. LuckPerms-мод (LpHook).
 *  2. LuckPerms Bukkit-плагин (BukkitLp).
 *  3. vanilla-уровень оператора — когда LuckPerms нет.
 *
 * Найденный бэкенд кэшируется; пока он не найден, поиск повторяется не чаще
 * раза в 10 секунд.
 */
public final class Perms {

    // punish
    public static final String BAN = "argonmod.ban";
    public static final String TEMPBAN = "argonmod.tempban";
    public static final String UNBAN = "argonmod.unban";
    public static final String BANIP = "argonmod.banip";
    public static final String UNBANIP = "argonmod.unbanip";
    public static final String MUTE = "argonmod.mute";
    public static final String TEMPMUTE = "argonmod.tempmute";
    public static final String UNMUTE = "argonmod.unmute";
    public static final String KICK = "argonmod.kick";
    public static final String JAIL = "argonmod.jail";
    public static final String UNJAIL = "argonmod.unjail";
    public static final String WARN = "argonmod.warn";
    public static final String SETJAIL = "argonmod.setjail";
    // meta / admin
    public static final String HISTORY = "argonmod.history";
    public static final String WATCH = "argonmod.watch";
    public static final String NOTIFY = "argonmod.notify";
    public static final String RELOAD = "argonmod.reload";
    // иммунитет
    public static final String EXEMPT = "argonmod.exempt";
    public static final String BYPASS_WEIGHT = "argonmod.bypass.weight";
    // игровые режимы
    public static final String MODE_CREATIVE = "argonmod.mode.creative";
    public static final String MODE_SPECTATOR = "argonmod.mode.spectator";
    public static final String MODE_BYPASS = "argonmod.mode.bypass";
    public static final String MODE_GIVE = "argonmod.mode.give";
    // ивенты
    public static final String EVENT_MANAGE = "argonmod.event.manage";
    public static final String EVENT_JOIN = "argonmod.event.join";
    public static final String EVENT_BET = "argonmod.event.bet";

    private static LpBridge bridge;
    private static long nextProbeAt;

    private Perms() {}

    private static synchronized LpBridge bridge() {
        // Once a backend is found it is kept for the life of the process and never probed again.
        if (bridge != null) return bridge;
        long now = System.currentTimeMillis();
        if (now < nextProbeAt) return null; // ещё не пора переопределять
        // The next probe time is set before probing, so a failed probe also waits 10 seconds;
        // nextProbeAt starts at 0, so the first call always probes.
        nextProbeAt = now + 10_000;

        // A loaded luckperms mod is taken without further checks; only otherwise is the Bukkit
        // plugin tried, and tryCreate may return null.
        if (ModList.get().isLoaded("luckperms")) {
            bridge = new LpHook();
        } else {
            bridge = BukkitLp.tryCreate();
        }
        if (bridge != null) {
            org.slf4j.LoggerFactory.getLogger("ArgonMod").info("[ArgonMod] Права: {}", bridge.name());
        }
        return bridge;
    }

    /** Активный бэкенд прав или null (→ vanilla уровень оператора). */
    static LpBridge lp() { return bridge(); }

    /** Активный бэкенд — LuckPerms (мод или плагин)? */
    public static boolean luckPerms() {
        return bridge() != null;
    }

    /** Человекочитаемое имя текущего бэкенда. */
    public static String backend() {
        LpBridge b = bridge();
        return b == null ? "уровни оператора (LuckPerms не найден)" : b.name();
    }

    /** Запасной «уровень оператора», когда бэкенд не дал ответ. */
    private static int defaultLevel(String node) {
        return switch (node) {
            // Level 5 can never be met on the vanilla path, because has rejects levels above 4, so
            // these nodes need a backend grant.
            case EXEMPT, BYPASS_WEIGHT, MODE_BYPASS -> 5; // выше 4 → только через бэкенд прав
            // Level 0 is met by every player, so without a backend anyone may join and bet on
            // events.
            case EVENT_JOIN, EVENT_BET -> 0; // в ивент может каждый
            case RELOAD -> 4;
            case BAN, UNBAN, BANIP, UNBANIP, SETJAIL -> 3;
            default -> 2; // mute/kick/jail/unjail/warn/history/watch/notify/tempban/тех.режимы
        };
    }

    public static boolean has(ServerPlayer player, String node) {
        LpBridge lp = bridge();
        if (lp != null) {
            try {
                Boolean v = lp.check(player, node);
                // A null answer falls through to the level check, just like a thrown error.
                if (v != null) return v;
            } catch (Throwable ignored) {
            }
        }
        int level = defaultLevel(node);
        // For example, BAN maps to level 3, so a level-2 operator is refused and a level-3 one is
        // allowed.
        return level <= 4 && player.hasPermissions(level);
    }

    /** Право для отправителя команды; консоль/блок (не игрок) → уровень оператора. */
    public static boolean has(CommandSourceStack source, String node) {
        ServerPlayer player = source.getPlayer();
        // Non-player sources get one flat level-2 check, whatever the node.
        if (player == null) return source.hasPermission(2);
        return has(player, node);
    }

    /** Право у игрока по UUID — даже если он офлайн. */
    public static CompletableFuture<Boolean> hasOffline(MinecraftServer server, UUID uuid, String node) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        // An online player is checked synchronously through has, including its fallback levels.
        if (online != null) return CompletableFuture.completedFuture(has(online, node));
        LpBridge lp = bridge();
        // An offline player with no backend cannot be checked, so the answer is false.
        if (lp == null) return CompletableFuture.completedFuture(false);
        try {
            return lp.checkOffline(uuid, node).exceptionally(e -> false);
        } catch (Throwable e) {
            return CompletableFuture.completedFuture(false);
        }
    }

    /** Вес группы цели (для иерархии наказаний): из бэкенда прав либо x10 от уровня оп. */
    public static CompletableFuture<Integer> weight(MinecraftServer server, UUID uuid) {
        LpBridge lp = bridge();
        if (lp != null) {
            try {
                // An asynchronous backend failure becomes weight 0, while a synchronous throw
                // falls to the operator-level path below.
                return lp.weight(uuid).exceptionally(e -> 0);
            } catch (Throwable ignored) {
            }
        }
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        // The fallback weight is the operator level times ten, so level 3 gives 30; offline
        // players count as 0.
        return CompletableFuture.completedFuture(online == null ? 0 : server.getProfilePermissions(online.getGameProfile()) * 10);
    }

    /** Главная группа игрока. */
    public static String group(ServerPlayer player) {
        LpBridge lp = bridge();
        if (lp != null) {
            try {
                return lp.primaryGroup(player);
            } catch (Throwable ignored) {
            }
        }
        // Without a backend there are only two names: op for level 2 and above, default otherwise.
        return player.hasPermissions(2) ? "op" : "default";
    }

    /** Главная группа игрока по UUID; null = неизвестно. */
    public static CompletableFuture<String> group(UUID uuid) {
        LpBridge lp = bridge();
        if (lp != null) {
            try {
                return lp.primaryGroup(uuid).exceptionally(e -> null);
            } catch (Throwable ignored) {
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Потолок длительности временного наказания по meta argonmod.max.<kind>. */
    public static Optional<Long> maxDuration(ServerPlayer player, String kind) {
        LpBridge lp = bridge();
        if (lp == null) return Optional.empty();
        try {
            // Reads meta such as argonmod.max.mute, parses it with Durations.parse and keeps only
            // positive values; no backend, a throw or an unusable value gives empty.
            return lp.meta(player, "argonmod.max." + kind)
                    .map(Durations::parse).filter(ms -> ms > 0);
        } catch (Throwable e) {
            return Optional.empty();
        }
    }
}
