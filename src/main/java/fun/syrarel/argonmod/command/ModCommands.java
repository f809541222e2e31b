/*
 * Builds the server's moderation, jail, watch, game-mode, voice-call, site-message, admin and
 * cosmetic commands on a Brigadier dispatcher and turns each invocation into calls on the mod's
 * data, moderation, sync and cosmetic services. register wires everything: it first strips root
 * nodes named in ROOTS from the dispatcher, then adds the event commands and every command defined
 * here, so the order inside it matters. Most handlers resolve the named player through target(),
 * which reports a failure itself; on failure they return 0, and otherwise they delegate to a
 * service and echo its Result text. Punishments and IP bans report through a callback, so their
 * command result of 1 only means the request was handed over. The only state kept in this class is
 * the per-player timestamp map that throttles /sr.
 */
package fun.syrarel.argonmod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import fun.syrarel.argonmod.core.Actor;
import fun.syrarel.argonmod.core.ItemCleanup;
import fun.syrarel.argonmod.core.ModConfig;
import fun.syrarel.argonmod.core.ModData;
import fun.syrarel.argonmod.core.Moderation;
import fun.syrarel.argonmod.core.Perms;
import fun.syrarel.argonmod.core.Punishment;
import fun.syrarel.argonmod.core.StaffModes;
import fun.syrarel.argonmod.core.StaffSync;
import fun.syrarel.argonmod.core.Target;
import fun.syrarel.argonmod.core.Watch;
import fun.syrarel.argonmod.listener.ChatFeed;
import fun.syrarel.argonmod.pet.Pets;
import fun.syrarel.argonmod.plush.Chibiks;
import fun.syrarel.argonmod.plush.CosmeticCatalog;
import fun.syrarel.argonmod.sync.Sync;
import fun.syrarel.argonmod.util.Durations;
import fun.syrarel.argonmod.util.Texts;
import fun.syrarel.argonmod.voice.VoiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Все команды мода.
 */
public final class ModCommands {

    /**
     * Shared logger; removeExisting uses it to report which roots were replaced or that the
     * reflective removal failed.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");

    /**
     * Корни, которые снимаем с диспетчера перед регистрацией своих команд.
     */
    private static final Set<String> ROOTS = Set.of(
            "ban", "tempban", "unban", "pardon", "mute", "tempmute", "unmute",
            "kick", "warn", "jail", "banip", "ban-ip", "tempbanip", "unbanip", "pardon-ip",
            "unjail", "setjail", "deljail", "jails", "history", "check", "banlist",
            "watch", "argonmod", "argonadmin", "pet", "sr", "call",
            "gm", "gmc", "gms", "gmsp", "gamemode",
            "event", "ev", "battle");

    /**
     * Suggests names of players currently online only; the player argument still accepts any word,
     * so offline names can be typed and are resolved later by Target.resolve.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS =
            (ctx, b) -> SharedSuggestionProvider.suggest(ctx.getSource().getServer().getPlayerNames(), b);

    /**
     * Fixed list for tab completion only; Durations.parse decides which texts are accepted, so the
     * accepted set can be wider than this list (parseTerm's error text also names forms such as
     * 1mo and 1d12h).
     */
    private static final SuggestionProvider<CommandSourceStack> DURATIONS =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    List.of("30m", "1h", "6h", "12h", "1d", "3d", "7d", "14d", "30d", "perm"), b);

    /**
     * JAILS and WATCHED read ModData each time a suggestion is requested, so jails or watch
     * entries created after registration still show up.
     */
    private static final SuggestionProvider<CommandSourceStack> JAILS =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    ModData.jails().stream().map(j -> j.name).toList(), b);

    /**
     * Suggests stored watch names rather than online players, which lets watch remove complete the
     * names of players who are offline.
     */
    private static final SuggestionProvider<CommandSourceStack> WATCHED =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    ModData.watchedAll().stream().map(w -> w.name).toList(), b);

    /**
     * Подсказки пресетов из кэша каталога; имена с пробелами берутся в кавычки.
     */
    private static final SuggestionProvider<CommandSourceStack> PRESETS =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    CosmeticCatalog.all().stream()
                            .map(p -> p.name().contains(" ") ? "\"" + p.name() + "\"" : p.name())
                            .toList(), b);

    /**
     * Static holder; it is never instantiated.
     */
    private ModCommands() {
    }

    /** Заменяет два последних символа IP звёздочками. */
    private static String maskIp(String ip) {
        return ip.length() <= 2 ? "**" : ip.substring(0, ip.length() - 2) + "**";
    }

    /**
     * Sends whatever text the VoiceManager call returned, without broadcasting to operators, and
     * always returns 1, so the command result does not tell whether the call action worked.
     */
    private static int callReply(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Each d.register below merges into the shared root; nodes that point at others, such as the
     * ban-ip redirect, depend on their target having been registered earlier in this method.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // сначала снимаем уже зарегистрированные команды с теми же корнями
        removeExisting(d);

        // Event commands are added after removeExisting because "event", "ev" and "battle" are in
        // ROOTS; running the removal later would strip these freshly added nodes as well.
        EventCommands.register(d);

        // ----- наказания -----

        d.register(lit("ban", "argonmod.ban")
                .then(player().executes(c -> punish(c, Punishment.Type.BAN, 0, null))
                        .then(reason().executes(c -> punish(c, Punishment.Type.BAN, 0, arg(c, "reason"))))));

        // tempban and tempmute both go through punishTimed, which rejects an unparsable term and
        // lets a permanent term through only for callers holding the untimed ban or mute node.
        d.register(lit("tempban", "argonmod.tempban")
                .then(player().then(duration()
                        .executes(c -> punishTimed(c, Punishment.Type.BAN, null))
                        .then(reason().executes(c -> punishTimed(c, Punishment.Type.BAN, arg(c, "reason"))))))
        );

        // unban and pardon come from the same factory, so they share the permission node and
        // revoke logic but are two independent root nodes.
        d.register(revokeCommand("unban", "argonmod.unban", Punishment.Type.BAN));
        d.register(revokeCommand("pardon", "argonmod.unban", Punishment.Type.BAN));

        // banip <ник|IP> [срок] [причина]
        //   • по нику — IP, с которого он заходил (известен и для офлайн-игрока);
        //   • по IP — сам адрес.
        d.register(lit("banip", "argonmod.banip")
                .then(player().executes(c -> banIp(c, ""))
                        .then(Commands.argument("args", StringArgumentType.greedyString())
                                .suggests(DURATIONS)
                                .executes(c -> banIp(c, arg(c, "args"))))));
        // Sends the rest of the input to the banip node, so "ban-ip Steve 7d spam" parses exactly
        // like banip; getChild only finds that node because banip was registered just above.
        d.register(lit("ban-ip", "argonmod.banip")
                .redirect(d.getRoot().getChild("banip")));

        // Here the term is a separate required word checked by parseTerm first; banIp then
        // receives it again as the first word of its rest string and re-parses it there. Without
        // the check an unreadable term would fall into the reason and the ban would carry term 0.
        d.register(lit("tempbanip", "argonmod.banip")
                .then(player().then(duration()
                        .executes(c -> parseTerm(c) < 0 ? 0 : banIp(c, arg(c, "duration")))
                        .then(reason().executes(c -> parseTerm(c) < 0 ? 0
                                : banIp(c, arg(c, "duration") + " " + arg(c, "reason")))))));

        // unbanip <ник|IP> [причина]
        d.register(unbanIpCommand("unbanip"));
        // Built by the same helper as unbanip, so both names use the argonmod.unbanip node.
        d.register(unbanIpCommand("pardon-ip"));

        d.register(lit("mute", "argonmod.mute")
                .then(player().executes(c -> punish(c, Punishment.Type.MUTE, 0, null))
                        .then(reason().executes(c -> punish(c, Punishment.Type.MUTE, 0, arg(c, "reason"))))));

        d.register(lit("tempmute", "argonmod.tempmute")
                .then(player().then(duration()
                        .executes(c -> punishTimed(c, Punishment.Type.MUTE, null))
                        .then(reason().executes(c -> punishTimed(c, Punishment.Type.MUTE, arg(c, "reason"))))))
        );

        d.register(revokeCommand("unmute", "argonmod.unmute", Punishment.Type.MUTE));

        // Kick, like ban and mute, passes term 0; how each type treats that term is decided inside
        // Moderation.punish.
        d.register(lit("kick", "argonmod.kick")
                .then(player().executes(c -> punish(c, Punishment.Type.KICK, 0, null))
                        .then(reason().executes(c -> punish(c, Punishment.Type.KICK, 0, arg(c, "reason"))))));

        // The bare player node has no executes here, so a reason is mandatory and "warn Steve"
        // alone fails to parse.
        d.register(lit("warn", "argonmod.warn")
                .then(player().then(reason().executes(c -> punish(c, Punishment.Type.WARN, 0, arg(c, "reason"))))));

        // jail <ник> [срок] [@тюрьма] [причина] — остаток строки разбирается в jail()
        d.register(lit("jail", "argonmod.jail")
                .then(player().executes(c -> jail(c, ""))
                        .then(Commands.argument("args", StringArgumentType.greedyString())
                                .suggests(DURATIONS)
                                .executes(c -> jail(c, arg(c, "args"))))));

        // unjail reuses the revoke path with type JAIL; jail itself above takes one greedy tail
        // that jail() splits into term, jail name and reason.
        d.register(revokeCommand("unjail", "argonmod.unjail", Punishment.Type.JAIL));

        // ----- тюрьма -----

        d.register(lit("setjail", "argonmod.setjail")
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(c -> setJail(c, ModConfig.get().jail.defaultRadius))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(2, 200))
                                .executes(c -> setJail(c, IntegerArgumentType.getInteger(c, "radius"))))));

        // Deleting a jail needs the same argonmod.setjail node as creating one; setjail above
        // limits radius to 2..200 and uses the configured default radius when it is omitted.
        d.register(lit("deljail", "argonmod.setjail")
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(JAILS)
                        .executes(ModCommands::delJail)));

        // Listing jails uses the general jail node rather than the setjail node.
        d.register(lit("jails", "argonmod.jail").executes(ModCommands::listJails));

        // ----- история и проверка -----

        d.register(lit("history", "argonmod.history")
                .then(player().executes(c -> history(c, 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(c -> history(c, IntegerArgumentType.getInteger(c, "page"))))));

        // check and banlist reuse argonmod.history, so anyone allowed to view history can also see
        // active punishments and the ban list.
        d.register(lit("check", "argonmod.history")
                .then(player().executes(ModCommands::check)));

        d.register(lit("banlist", "argonmod.history").executes(ModCommands::banlist));

        // ----- слежка -----

        d.register(lit("watch", "argonmod.watch")
                .then(Commands.literal("add").then(player()
                        .executes(c -> watchAdd(c, null))
                        .then(reason().executes(c -> watchAdd(c, arg(c, "reason")))))
                )
                .then(Commands.literal("remove").then(Commands.argument("player", StringArgumentType.word())
                                .suggests(WATCHED)
                                .executes(ModCommands::watchRemove)))
                .then(Commands.literal("list").executes(ModCommands::watchList))
        );

        // ----- гейммод -----
        modeCommands(d);

        // ----- голосовые вызовы -----
        // /call accept | deny | end — ответ на вызов и завершение разговора.
        d.register(Commands.literal("call")
                .then(Commands.literal("accept").executes(c -> callReply(c,
                        VoiceManager.accept(
                                c.getSource().getPlayerOrException()))))
                .then(Commands.literal("deny").executes(c -> callReply(c,
                        VoiceManager.deny(
                                c.getSource().getPlayerOrException()))))
                .then(Commands.literal("end").executes(c -> callReply(c,
                        VoiceManager.hangup(
                                c.getSource().getPlayerOrException())))));

        // ----- переписка с сайтом -----
        // /sr <текст> — сообщение администрации на сайт.
        d.register(Commands.literal("sr")
                .then(Commands.argument("text", StringArgumentType.greedyString()).executes(ModCommands::siteReply)));

        // ----- служебное -----

        d.register(lit("argonmod", "argonmod.reload")
                .then(Commands.literal("reload").executes(c -> {
                    // The command tree is not rebuilt here; handlers that call ModConfig.get() at
                    // execution time, like setjail's default radius, see the new values.
                    ModConfig.load();
                    // The true flag also broadcasts the confirmation to other operators, unlike
                    // most replies in this class.
                    c.getSource().sendSuccess(() -> Texts.ok("Настройки перечитаны."), true);
                    return 1;
                }))
                .then(Commands.literal("sync").executes(c -> {
                    // Only queues the work, so the reply is sent before any sync result exists.
                    Sync.fullSync();
                    c.getSource().sendSuccess(() -> Texts.ok("Полная синхронизация поставлена в очередь."), false);
                    return 1;
                }))
                .then(Commands.literal("staff")
                        .executes(c -> staffSync(c, "preview"))
                        .then(Commands.literal("apply").executes(c -> staffSync(c, "apply"))))
                .then(Commands.literal("status").executes(c -> {
                    // Reads serverId, the permission backend and the sync state at the moment of
                    // the call and shows them in one line.
                    c.getSource().sendSuccess(() -> Texts.info(
                            "Сервер «" + ModConfig.get().serverId + "», права: " + Perms.backend()
                                    + ", связь с сайтом: " + Sync.describe()), false);
                    return 1;
                }))
                .then(Commands.literal("cleanup").executes(c -> {
                    // Runs the cleanup synchronously and reports the three counters of the
                    // returned result; the reply is broadcast to operators.
                    var r = ItemCleanup.run(
                            c.getSource().getServer(), true);
                    c.getSource().sendSuccess(() -> Texts.ok(
                            "Удалено предметов на земле: " + r.items()
                                    + ", падающих сущностей: " + r.falling()
                                    + ", застрявших снарядов: " + r.projectiles()), true);
                    return 1;
                })));

        // ----- косметика: чибики и питомцы -----
        cosmeticsCommands(d);
    }

    /**
     * Admin cosmetics use vanilla permission level 2 instead of a Perms node, while /pet on and
     * /pet off have no requirement and act only on the calling player.
     */
    private static void cosmeticsCommands(CommandDispatcher<CommandSourceStack> d) {
        // /argonadmin chibik|pet … — выдача по названию или #id; если пресет не найден,
        // каталог подгружается в фоне.
        d.register(Commands.literal("argonadmin").requires(s -> s.hasPermission(2))
                .then(Commands.literal("chibik")
                        .then(Commands.literal("list").executes(ModCommands::cosmeticList))
                        .then(Commands.literal("give")
                                .then(player().then(Commands.argument("preset", StringArgumentType.greedyString())
                                        .suggests(PRESETS).executes(ModCommands::chibikGive)))))
                .then(Commands.literal("pet")
                        .then(Commands.literal("list").executes(ModCommands::cosmeticList))
                        .then(Commands.literal("give")
                                .then(player().then(Commands.argument("preset", StringArgumentType.greedyString())
                                        .suggests(PRESETS).executes(ModCommands::petGive))))
                        .then(Commands.literal("remove")
                                .then(player().then(Commands.argument("preset", StringArgumentType.greedyString())
                                        .suggests(PRESETS).executes(ModCommands::petRemove))))
                        .then(Commands.literal("clear").then(player().executes(ModCommands::petClear)))));

        // выключить/включить свою стайку — каждый для себя, админка не нужна
        d.register(Commands.literal("pet")
                .then(Commands.literal("on").executes(ModCommands::petOn))
                .then(Commands.literal("off").executes(ModCommands::petOff)));
    }

    /** Разбирает аргумент preset. Ничего не нашёл — подгружает каталог в фоне и возвращает null. */
    private static CosmeticCatalog.Preset resolvePreset(CommandContext<CommandSourceStack> c) {
        // The greedy preset argument keeps typed quotes, including those PRESETS adds for names
        // with spaces, so after trimming one surrounding pair is stripped: "\"Red Fox\"" becomes
        // Red Fox, while a lone quote of length 1 is kept as is.
        String ref = arg(c, "preset").trim();
        if (ref.length() >= 2 && ref.charAt(0) == '"' && ref.charAt(ref.length() - 1) == '"')
            ref = ref.substring(1, ref.length() - 1);
        CosmeticCatalog.Preset p = CosmeticCatalog.resolve(ref);
        // A miss starts a background catalog refresh, so repeating the command a little later may
        // find a newly added preset; this call still returns null.
        if (p == null) CosmeticCatalog.refreshInBackground();
        return p;
    }

    /** Список пресетов из кэша, каждый со своим #id. */
    private static int cosmeticList(CommandContext<CommandSourceStack> c) {
        // Shared by "chibik list" and "pet list", so both show the same catalog under the same
        // heading.
        List<CosmeticCatalog.Preset> presets = CosmeticCatalog.all();
        if (presets.isEmpty()) {
            // An empty cache also starts a background load, which is why the message asks to retry
            // after a few seconds.
            CosmeticCatalog.refreshInBackground();
            c.getSource().sendFailure(Texts.err("Каталог пуст или ещё не загружен. "
                    + "Добавь пресеты на сайте и попробуй через несколько секунд."));
            return 0;
        }
        c.getSource().sendSuccess(() -> Texts.info("Пресеты чибиков (" + presets.size() + "):"), false);
        // One message per preset, each line showing the #id that can be given instead of the name.
        for (CosmeticCatalog.Preset p : presets) {
            c.getSource().sendSuccess(() -> Texts.info("  #" + p.id() + " — " + p.name()), false);
        }
        return 1;
    }

    /** /argonadmin chibik give <player> <preset> — выдаёт предмет чибика указанного пресета; игрок должен быть в сети. */
    private static int chibikGive(CommandContext<CommandSourceStack> c) {
        // The player is resolved before the preset, so an unknown name is reported first; a known
        // offline player passes this step and is refused only after the preset lookup.
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;
        CosmeticCatalog.Preset preset = resolvePreset(c);
        if (preset == null) {
            c.getSource().sendFailure(Texts.err("Чибик не найден в каталоге. "
                    + "Проверь название/id: /argonadmin chibik list"));
            return 0;
        }
        // An item can only be handed to a player present in the world, hence the online lookup by
        // UUID.
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(t.get().uuid());
        if (p == null) {
            c.getSource().sendFailure(Texts.err("Игрок " + t.get().name() + " не в сети — предмет можно выдать только онлайн."));
            return 0;
        }
        // A blank preset name is passed to Chibiks.stack as null rather than as an empty string,
        // and the reply label then falls back to the skin key.
        String name = preset.name().isBlank() ? null : preset.name();
        Chibiks.give(p, Chibiks.stack(preset.skinKey(), name, 1));
        String label = preset.name().isBlank() ? preset.skinKey() : preset.name();
        c.getSource().sendSuccess(() -> Texts.ok("Выдан чибик «" + label + "» игроку " + p.getGameProfile().getName() + "."), true);
        return 1;
    }

    /** /argonadmin pet give <player> <preset> — добавляет питомца; у игрока в сети стайка пересоздаётся сразу. */
    private static int petGive(CommandContext<CommandSourceStack> c) {
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;
        CosmeticCatalog.Preset preset = resolvePreset(c);
        if (preset == null) {
            c.getSource().sendFailure(Texts.err("Питомец не найден в каталоге. "
                    + "Проверь название/id: /argonadmin pet list"));
            return 0;
        }
        // Any false return from addPet is reported as the five-pet limit; this method gives no
        // other message for it.
        if (!ModData.addPet(t.get().uuid(), preset.skinKey(), preset.name())) {
            c.getSource().sendFailure(Texts.err("У игрока " + t.get().name() + " уже максимум питомцев (5)."));
            return 0;
        }
        // Offline players keep the stored pet and the reply says it will appear on join; online
        // players get their pets rebuilt through Pets.respawn right away.
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(t.get().uuid());
        if (p != null) Pets.respawn(p);
        String label = preset.name().isBlank() ? preset.skinKey() : preset.name();
        c.getSource().sendSuccess(() -> Texts.ok("Питомец «" + label + "» выдан игроку " + t.get().name()
                + (p == null ? " (появится при входе)." : ".")), true);
        return 1;
    }

    /** /argonadmin pet remove <player> <preset> — снять конкретного питомца. */
    private static int petRemove(CommandContext<CommandSourceStack> c) {
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;
        CosmeticCatalog.Preset preset = resolvePreset(c);
        if (preset == null) {
            c.getSource().sendFailure(Texts.err("Питомец не найден в каталоге. "
                    + "Проверь название/id: /argonadmin pet list"));
            return 0;
        }
        // Removal matches the skin key of the resolved preset, not its name.
        boolean removed = ModData.removePet(t.get().uuid(), preset.skinKey());
        if (!removed) {
            c.getSource().sendFailure(Texts.err("У игрока " + t.get().name() + " нет такого питомца."));
            return 0;
        }
        // After the stored pet is gone, respawn rebuilds the online player's remaining set.
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(t.get().uuid());
        if (p != null) Pets.respawn(p);
        String label = preset.name().isBlank() ? preset.skinKey() : preset.name();
        c.getSource().sendSuccess(() -> Texts.ok("Питомец «" + label + "» снят у игрока " + t.get().name() + "."), true);
        return 1;
    }

    /** /argonadmin pet clear <player> — снять всех питомцев указанному игроку. */
    private static int petClear(CommandContext<CommandSourceStack> c) {
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;
        // Clears stored pets unconditionally and reports success even if the player had none; only
        // an online player needs spawned pets despawned.
        ModData.clearPets(t.get().uuid());
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(t.get().uuid());
        if (p != null) Pets.despawn(p.getServer(), t.get().uuid());
        c.getSource().sendSuccess(() -> Texts.ok("Все питомцы сняты у игрока " + t.get().name() + "."), true);
        return 1;
    }

    /**
     * /pet on — вернуть уже выданных питомцев.
     */
    private static int petOn(CommandContext<CommandSourceStack> c) {
        // getPlayer() is null for console and command-block sources, which these self-service
        // commands refuse.
        ServerPlayer p = c.getSource().getPlayer();
        if (p == null) { c.getSource().sendFailure(Texts.err("Команда для игроков.")); return 0; }
        ModData.PetState st = ModData.petState(p.getUUID());
        // Missing state, a null list and an empty list all count as no pet, so the enabled flag is
        // never switched on for a player with nothing to spawn.
        if (st == null || st.pets == null || st.pets.isEmpty()) {
            c.getSource().sendFailure(Texts.err("У тебя нет питомца. Питомца выдают за донат."));
            return 0;
        }
        ModData.setPetsEnabled(p.getUUID(), true);
        Pets.respawn(p);
        c.getSource().sendSuccess(() -> Texts.ok("Питомцы призваны."), false);
        return 1;
    }

    /** /pet off — убрать своих питомцев до /pet on. */
    private static int petOff(CommandContext<CommandSourceStack> c) {
        ServerPlayer p = c.getSource().getPlayer();
        if (p == null) { c.getSource().sendFailure(Texts.err("Команда для игроков.")); return 0; }
        // Unlike /pet on there is no check for owned pets; off always stores the flag, removes any
        // spawned pets and reports success.
        ModData.setPetsEnabled(p.getUUID(), false);
        Pets.despawn(p.getServer(), p.getUUID());
        c.getSource().sendSuccess(() -> Texts.ok("Питомцы убраны. Вернуть: /pet on"), false);
        return 1;
    }

    // ----- вспомогательные описатели -----

    /** Литерал, доступный только при наличии права {@code node}. */
    private static LiteralArgumentBuilder<CommandSourceStack> lit(String name, String node) {
        // Every root built through lit carries this Perms check, so sources without the node
        // neither see nor can run the command.
        return Commands.literal(name).requires(s -> Perms.has(s, node));
    }

    /** Один аргумент-ник с автодополнением по онлайну. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> player() {
        return Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS);
    }

    /**
     * Also a single word; DURATIONS only suggests, and any word is accepted here and checked later
     * by Durations.parse.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> duration() {
        return Commands.argument("duration", StringArgumentType.word()).suggests(DURATIONS);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> reason() {
        // Greedy: it consumes the rest of the input, so it is always the last argument of its
        // branch.
        return Commands.argument("reason", StringArgumentType.greedyString());
    }

    /**
     * Builds "<name> <player> [reason]"; the reason reaches revoke as null when omitted.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> revokeCommand(
            String name, String node, Punishment.Type type) {
        return lit(name, node)
                .then(player().executes(c -> revoke(c, type, null))
                        .then(reason().executes(c -> revoke(c, type, arg(c, "reason")))));
    }

    /**
     * unbanip / pardon-ip: {@code <ник|IP> [причина]}, причина необязательна.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> unbanIpCommand(String name) {
        return lit(name, "argonmod.unbanip")
                .then(player().executes(c -> unbanIp(c, null))
                        .then(reason().executes(c -> unbanIp(c, arg(c, "reason")))));
    }

    /**
     * StringArgumentType.getString throws if the argument is not part of the parsed branch, so
     * each handler asks only for arguments present on every path that reaches it.
     */
    private static String arg(CommandContext<CommandSourceStack> c, String name) {
        return StringArgumentType.getString(c, name);
    }

    private static Optional<Target> target(CommandContext<CommandSourceStack> c) {
        // Target.resolve gets the raw text and may return players who are offline; on failure the
        // error is already sent, and every caller then just returns 0.
        Optional<Target> t = Target.resolve(c.getSource().getServer(), arg(c, "player"));
        if (t.isEmpty()) c.getSource().sendFailure(Texts.err("Не найден игрок «" + arg(c, "player") + "»."));
        return t;
    }

    // ----- наказания -----

    private static int punishTimed(CommandContext<CommandSourceStack> c, Punishment.Type type, String reason) {
        long ms = parseTerm(c);
        // A negative result means the text could not be parsed (already reported); zero means permanent.
        if (ms < 0) return 0;
        // бессрочно через временную команду — только с правом на обычный ban/mute
        if (ms == Durations.PERMANENT) {
            // A permanent term via tempban or tempmute needs the node of the untimed command of
            // the same type; any non-BAN type checks the mute node, and only BAN and MUTE call
            // this method.
            String permNode = type == Punishment.Type.BAN ? "argonmod.ban" : "argonmod.mute";
            if (!Perms.has(c.getSource(), permNode)) {
                c.getSource().sendFailure(Texts.err("Выдавать навсегда тебе нельзя — укажи срок."));
                return 0;
            }
        }
        return punish(c, type, ms, reason);
    }

    /**
     * Срок из аргумента duration; если он не разобрался — сообщает об этом и возвращает отрицательное число.
     * tempbanip проверяет им срок, иначе banIp принял бы его за начало причины и забанил навсегда.
     */
    private static long parseTerm(CommandContext<CommandSourceStack> c) {
        String text = arg(c, "duration");
        // The failure is reported here, so callers seeing a negative value only return 0 without a
        // second message.
        long ms = Durations.parse(text);
        if (ms < 0) c.getSource().sendFailure(Texts.err(
                "Не понял срок «" + text + "». Примеры: 30m, 12h, 7d, 1mo, 1d12h, perm."));
        return ms;
    }

    private static int punish(CommandContext<CommandSourceStack> c, Punishment.Type type, long ms, String reason) {
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;
        // The jail name is null on this path; only jail() supplies one.
        return punishTarget(c.getSource(), type, t.get(), ms, reason, null);
    }

    private static int punishTarget(CommandSourceStack src, Punishment.Type type,
                                    Target t, long ms, String reason, String jail) {
        // результат приходит в колбэке
        Moderation.punish(Actor.of(src), type, t, ms, reason, jail, r -> {
            // The outcome may arrive after the command has finished, so the reply is sent from
            // inside the callback.
            if (r.ok()) src.sendSuccess(() -> Texts.ok(r.message()), false);
            else src.sendFailure(Texts.err(r.message()));
        });
        // Returns 1 before the outcome is known; a refused punishment still yields 1 as the
        // command result.
        return 1;
    }

    private static int revoke(CommandContext<CommandSourceStack> c, Punishment.Type type, String reason) {
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;
        // Unlike punish, revocation returns its Result directly, so the return value reflects the
        // real outcome.
        Moderation.Result r = Moderation.revoke(Actor.of(c.getSource()), type, t.get(), reason);
        if (r.ok()) {
            c.getSource().sendSuccess(() -> Texts.ok(r.message()), false);
            return 1;
        }
        c.getSource().sendFailure(Texts.err(r.message()));
        return 0;
    }

    /**
     * banip <ник|IP> [срок] [причина…]
     * По IP цель — первый известный аккаунт с этого адреса, иначе заглушка с замаскированным IP.
     * По нику — IP игрока в сети или последний сохранённый.
     */
    private static int banIp(CommandContext<CommandSourceStack> c, String rest) {
        CommandSourceStack src = c.getSource();
        String input = arg(c, "player");
        // parseIp chooses the mode: a non-null address means the input is an IP, otherwise it is
        // treated as a player name.
        String ip = Moderation.parseIp(input);

        Target target;
        // Lookup by IP never fails: with no stored account the ban is recorded against
        // Moderation.NO_ACCOUNT under the masked address.
        if (ip != null) {
            // по IP берём первый известный аккаунт с него, иначе — заглушку
            target = ModData.accountsByIp(ip).stream().findFirst()
                    .flatMap(id -> Target.resolve(src.getServer(), id.toString()))
                    .orElse(new Target(Moderation.NO_ACCOUNT, maskIp(ip), false));
        } else {
            Optional<Target> t = target(c);
            if (t.isEmpty()) return 0;
            target = t.get();
            ServerPlayer online = src.getServer().getPlayerList().getPlayer(target.uuid());
            // An online player's current address wins over the stored one.
            ip = online != null ? Moderation.ipOf(online) : ModData.ip(target.uuid()).orElse(null);
            if (ip == null) {
                src.sendFailure(Texts.err("IP игрока " + target.name() + " неизвестен — он не заходил с тех пор, "
                        + "как стоит мод. Укажи IP вручную."));
                return 0;
            }
        }

        // An empty rest splits to [""], which removeIf drops, so words is empty, the term stays 0
        // and the reason is null.
        List<String> words = new ArrayList<>(List.of(rest.trim().split("\\s+")));
        words.removeIf(String::isEmpty);
        long ms = 0;
        // Only the first word is tried as a term, parsed once to test and again for the value; "7d
        // spam" gives ms from "7d" and reason "spam", while in "spam 7d" the 7d is never tried and
        // stays in the reason.
        if (!words.isEmpty() && Durations.parse(words.get(0)) >= 0) ms = Durations.parse(words.remove(0));
        // Remaining words are rejoined with single spaces, so runs of whitespace in the reason
        // collapse.
        String reason = String.join(" ", words);

        Moderation.punishIp(Actor.of(src), target, ip, ms,
                reason.isBlank() ? null : reason, r -> {
                    if (r.ok()) src.sendSuccess(() -> Texts.ok(r.message()), false);
                    else src.sendFailure(Texts.err(r.message()));
                });
        return 1;
    }

    /**
     * unbanip <ник|IP> [причина…]
     */
    private static int unbanIp(CommandContext<CommandSourceStack> c, String reason) {
        // Exactly one of ip and target is non-null when revokeIp is called: an IP input skips the
        // player lookup, and a name input leaves ip null.
        String ip = Moderation.parseIp(arg(c, "player"));
        Target target = null;
        if (ip == null) {
            Optional<Target> t = target(c);
            if (t.isEmpty()) return 0;
            target = t.get();
        }
        Moderation.Result r = Moderation.revokeIp(Actor.of(c.getSource()), ip, target, reason);
        if (r.ok()) {
            c.getSource().sendSuccess(() -> Texts.ok(r.message()), false);
            return 1;
        }
        c.getSource().sendFailure(Texts.err(r.message()));
        return 0;
    }

    // ----- тюрьма -----

    /** jail Ник [срок] [@тюрьма] [причина…] */
    private static int jail(CommandContext<CommandSourceStack> c, String rest) {
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;

        // Same tokenizing as banIp: an empty tail yields no words, so term 0, no jail name and a
        // null reason.
        List<String> words = new ArrayList<>(List.of(rest.trim().split("\\s+")));
        words.removeIf(String::isEmpty);

        // The term is tested only on the first word and the @name only on the word after it, e.g.
        // "7d @mine grief" gives the 7d term, jail "mine" and reason "grief", while in "@mine 7d"
        // the 7d is never tried and ends up in the reason.
        long ms = 0;
        String jail = null;
        // необязательный срок — всегда первым
        if (!words.isEmpty() && Durations.parse(words.get(0)) >= 0) ms = Durations.parse(words.remove(0));
        // название тюрьмы — слово, начинающееся с @
        if (!words.isEmpty() && words.get(0).startsWith("@")) jail = words.remove(0).substring(1);

        String reason = String.join(" ", words);
        return punishTarget(c.getSource(), Punishment.Type.JAIL, t.get(), ms,
                reason.isBlank() ? null : reason, jail);
    }

    /** /setjail <название> [радиус] — на месте стоящего. */
    private static int setJail(CommandContext<CommandSourceStack> c, int radius) {
        // A jail takes the caller's position, so sources that are not players are refused.
        ServerPlayer p = c.getSource().getPlayer();
        if (p == null) {
            c.getSource().sendFailure(Texts.err("Тюрьму ставят, стоя на месте в игре."));
            return 0;
        }
        String name = arg(c, "name");
        ModData.Jail j = new ModData.Jail();
        j.name = name;
        // The dimension id is stored as text together with exact position and facing, and the
        // radius as given or defaulted.
        j.dim = p.level().dimension().location().toString();
        j.x = p.getX();
        j.y = p.getY();
        j.z = p.getZ();
        j.yaw = p.getYRot();
        j.pitch = p.getXRot();
        j.radius = radius;
        j.createdBy = p.getGameProfile().getName();
        j.createdAt = System.currentTimeMillis();
        // Saves locally first, then Sync.jails pushes the jail list; delJail does the same after a
        // removal.
        ModData.putJail(j);
        Sync.jails();
        c.getSource().sendSuccess(() -> Texts.ok("Тюрьма «" + name + "» сохранена здесь, радиус " + radius + "."), true);
        return 1;
    }

    private static int delJail(CommandContext<CommandSourceStack> c) {
        String name = arg(c, "name");
        // A false result means no jail of that name exists.
        if (!ModData.removeJail(name)) {
            c.getSource().sendFailure(Texts.err("Тюрьмы «" + name + "» нет."));
            return 0;
        }
        Sync.jails();
        c.getSource().sendSuccess(() -> Texts.ok("Тюрьма «" + name + "» удалена."), true);
        return 1;
    }

    private static int listJails(CommandContext<CommandSourceStack> c) {
        Collection<ModData.Jail> all = ModData.jails();
        // Returns 0 when empty even though a message is sent, and otherwise the number of jails.
        if (all.isEmpty()) {
            c.getSource().sendSuccess(() -> Texts.info("Тюрем нет. Создай: /setjail <название> [радиус]"), false);
            return 0;
        }
        StringBuilder sb = new StringBuilder("§7Тюрьмы:");
        for (ModData.Jail j : all) {
            // Coordinates are cast to int, which truncates toward zero, e.g. x = -12.7 prints as
            // -12.
            sb.append("\n §e").append(j.name)
                    .append(" §7— ").append(j.dim).append(" ")
                    .append((int) j.x).append(" ").append((int) j.y).append(" ").append((int) j.z)
                    .append(", радиус ").append(j.radius);
        }
        c.getSource().sendSuccess(() -> Texts.raw(sb.toString()), false);
        return all.size();
    }

    // ----- просмотр -----

    private static String line(Punishment p) {
        // Removed wins over expired, which wins over in force; an active punishment whose expiry
        // has passed shows as expired.
        String status = !p.active
                ? "§7снято"
                : p.expired(System.currentTimeMillis()) ? "§7истекло" : "§cдействует";
        // Kicks and warnings carry no term; every other type shows either permanent or the expiry
        // date.
        String term = switch (p.type) {
            case KICK, WARN -> "";
            default -> p.isPermanent() ? " навсегда" : " до " + Durations.date(p.expiresAt);
        };
        // A null actor name prints "?"; the remover is shown only for inactive entries with a
        // known removedBy that are neither kicks nor warnings.
        return "§8[" + p.id + "] §e" + p.type.title + term + " " + status + " §7"
                + Durations.date(p.createdAt) + " §f" + p.reason
                + " §8— " + (p.actorName == null ? "?" : p.actorName)
                + (p.active || p.removedBy == null || p.type == Punishment.Type.KICK || p.type == Punishment.Type.WARN
                        ? "" : " §8(снял " + p.removedBy + ")");
    }

    private static int history(CommandContext<CommandSourceStack> c, int page) {
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;
        // Sorting happens on a copy, newest first by createdAt.
        List<Punishment> list = new ArrayList<>(ModData.history(t.get().uuid()));
        list.sort(Comparator.<Punishment>comparingLong(p -> p.createdAt).reversed());
        // The empty case returns before paging; otherwise pages would be 0 and pg 0, giving a
        // negative subList start.
        if (list.isEmpty()) {
            c.getSource().sendSuccess(() -> Texts.info("У " + t.get().name() + " нет наказаний."), false);
            return 0;
        }
        int per = 8;
        // Ceiling division: 17 entries at 8 per page give (17 + 7) / 8 = 3 pages. A larger page is
        // clamped, so page 5 shows page 3, subList(16, 17); the argument type already keeps page
        // at 1 or more.
        int pages = (list.size() + per - 1) / per;
        int pg = Math.min(page, pages);
        StringBuilder sb = new StringBuilder("§6История " + t.get().name() + " §7("
                + list.size() + ", стр. " + pg + "/" + pages + "):");
        for (Punishment p : list.subList((pg - 1) * per, Math.min(list.size(), pg * per))) {
            sb.append("\n").append(line(p));
        }
        c.getSource().sendSuccess(() -> Texts.raw(sb.toString()), false);
        // Returns the total number of entries, not the number shown on the page.
        return list.size();
    }

    /** check Ник — активные наказания, слежка и число наказаний одним сообщением. */
    private static int check(CommandContext<CommandSourceStack> c) {
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;
        UUID uuid = t.get().uuid();

        StringBuilder sb = new StringBuilder("§6" + t.get().name() + " §8" + uuid);
        // Each of the four types gets one line with either the active punishment's remaining time,
        // reason and id, or "нет".
        for (Punishment.Type type : List.of(
                Punishment.Type.BAN, Punishment.Type.IPBAN, Punishment.Type.MUTE, Punishment.Type.JAIL)) {
            Optional<Punishment> active = ModData.active(uuid, type);
            sb.append("\n §7").append(type.title).append(": ").append(active
                    .map(p -> "§c" + Durations.until(p.expiresAt) + " §f" + p.reason + " §8[" + p.id + "]")
                    .orElse("§aнет"));
        }
        sb.append("\n §7слежка: ").append(ModData.watched(uuid)
                .map(w -> "§eда §8(" + w.addedBy + ")").orElse("§aнет"));
        // The total counts every history entry, including removed and expired ones.
        sb.append("\n §7всего наказаний: §f").append(ModData.history(uuid).size());

        c.getSource().sendSuccess(() -> Texts.raw(sb.toString()), false);
        return 1;
    }

    private static int banlist(CommandContext<CommandSourceStack> c) {
        long now = System.currentTimeMillis();
        // inForce is evaluated against one captured now, so every ban is judged at the same
        // instant; only type BAN is listed, IPBAN entries are not.
        List<Punishment> bans = ModData.all().stream()
                .filter(p -> p.type == Punishment.Type.BAN && p.inForce(now))
                .toList();
        StringBuilder sb = new StringBuilder("§6Активные баны (" + bans.size() + "):");
        // At most 40 entries are printed; with 45 active bans a last line reports the remaining 5.
        bans.stream().limit(40).forEach(p -> sb.append("\n §c").append(p.targetName).append(" §7")
                .append(Durations.until(p.expiresAt)).append(" §f").append(p.reason)
                .append(" §8[").append(p.id).append("]"));
        if (bans.size() > 40) sb.append("\n §7…ещё ").append(bans.size() - 40).append(" — полный список на сайте.");
        c.getSource().sendSuccess(() -> Texts.raw(sb.toString()), false);
        return bans.size();
    }

    // ----- слежка -----

    private static int watchAdd(CommandContext<CommandSourceStack> c, String reason) {
        Optional<Target> t = target(c);
        if (t.isEmpty()) return 0;
        Watch.Result r = Watch.add(Actor.of(c.getSource()), t.get(), reason);
        // Success and failure both go through sendSuccess; only the text style and the return
        // value of 1 or 0 differ.
        c.getSource().sendSuccess(() -> r.ok() ? Texts.ok(r.message()) : Texts.err(r.message()), false);
        return r.ok() ? 1 : 0;
    }

    private static int watchRemove(CommandContext<CommandSourceStack> c) {
        // Watch entries are matched by name ignoring case before any player lookup, so an entry
        // can be removed even when Target.resolve would not find the name; only if none matches
        // does target() run and report an unknown player.
        String name = arg(c, "player");
        // снять слежку мы можем и с того, кого уже нет в онлайне — берём цель из ModData
        Optional<Target> t = ModData.watchedAll().stream()
                .filter(w -> w.name.equalsIgnoreCase(name))
                .findFirst()
                .map(w -> new Target(UUID.fromString(w.uuid), w.name, true))
                .or(() -> target(c));
        if (t.isEmpty()) return 0;
        Watch.Result r = Watch.remove(Actor.of(c.getSource()), t.get());
        c.getSource().sendSuccess(() -> r.ok() ? Texts.ok(r.message()) : Texts.err(r.message()), false);
        return r.ok() ? 1 : 0;
    }

    private static int watchList(CommandContext<CommandSourceStack> c) {
        Collection<ModData.Watched> all = ModData.watchedAll();
        if (all.isEmpty()) {
            c.getSource().sendSuccess(() -> Texts.info("Слежка ни за кем не ведётся."), false);
            return 0;
        }
        StringBuilder sb = new StringBuilder("§6Под наблюдением (" + all.size() + "):");
        for (ModData.Watched w : all) {
            // The online marker comes from an exact name lookup with the stored watch name.
            boolean online = c.getSource().getServer().getPlayerList().getPlayerByName(w.name) != null;
            sb.append("\n ").append(online ? "§a● " : "§8● ").append("§e").append(w.name)
                    .append(" §7с ").append(Durations.date(w.addedAt))
                    .append(" (").append(w.addedBy).append(")")
                    .append(w.reason == null ? "" : " §f" + w.reason);
        }
        c.getSource().sendSuccess(() -> Texts.raw(sb.toString()), false);
        return all.size();
    }

    /**
     * /argonmod staff [apply] — сверка (preview) или применение должностей с сайта.
     * Строки отчёта выводятся в основном потоке сервера.
     */
    private static int staffSync(CommandContext<CommandSourceStack> c, String mode) {
        CommandSourceStack src = c.getSource();
        // Without a configured scope nothing is started and the command fails.
        if (StaffSync.scope() == null) {
            src.sendFailure(Texts.err("Не задан staff.scope в config/argonmod.json (smp или policy)."));
            return 0;
        }
        src.sendSuccess(() -> Texts.info("apply".equals(mode)
                ? "Применяю должности с сайта…" : "Сверяю должности с сайта (без изменений)…"), false);
        // Each report line from StaffSync.run is posted to the server with execute before being
        // sent; the command returns 1 before any line arrives.
        StaffSync.run(mode, line -> src.getServer().execute(
                () -> src.sendSystemMessage(Texts.raw("§7" + line))));
        return 1;
    }

    // ----- /sr <текст> — письмо администрации -----

    /** Время последнего /sr по игроку: не чаще одного сообщения в две секунды. */
    private static final Map<UUID, Long> lastSiteReply =
            new ConcurrentHashMap<>();

    private static int siteReply(CommandContext<CommandSourceStack> c) {
        // Site messages are tied to a player UUID, so non-player sources are refused.
        ServerPlayer p = c.getSource().getPlayer();
        if (p == null) {
            c.getSource().sendFailure(Texts.err("Команда для игроков."));
            return 0;
        }
        // в муте на сайт не пишут
        if (Moderation.mute(p.getUUID()) != null) {
            c.getSource().sendFailure(Texts.err("В муте писать администрации на сайт нельзя — "
                    + "используй тикет в Discord."));
            return 0;
        }
        // The mute check above runs first, so a muted attempt leaves the stamp alone; after it the
        // stamp is written before comparing, so a refused attempt also restarts the window: sent
        // at 0 ms, retry at 1500 ms refused and stored, next accepted from 3500 ms.
        Long last = lastSiteReply.put(p.getUUID(), System.currentTimeMillis());
        if (last != null && System.currentTimeMillis() - last < 2_000) {
            c.getSource().sendFailure(Texts.err("Не так часто."));
            return 0;
        }

        String text = arg(c, "text");
        // Forwarded on the "to_site" channel; the echo below is the sender's only confirmation,
        // since no success message is sent to the source.
        ChatFeed.send("to_site", p, null, text);
        // эхо отправителю
        p.sendSystemMessage(Texts.raw("§d[Ты → сайт]§7: §f" + text));
        return 1;
    }

    // ----- гейммод -----

    private static boolean canSwitchModes(CommandSourceStack s) {
        // Switching one's own mode needs a real player holding the creative or spectator node; a
        // console source always fails this check.
        ServerPlayer p = s.getPlayer();
        return p != null && (Perms.has(p, "argonmod.mode.creative")
                || Perms.has(p, "argonmod.mode.spectator"));
    }

    private static boolean canGive(CommandSourceStack s) {
        ServerPlayer p = s.getPlayer();
        // A console source falls back to vanilla level 2; a player passes with op level 2 or the
        // argonmod.mode.give node.
        return p == null ? s.hasPermission(2) : p.hasPermissions(2) || Perms.has(p, "argonmod.mode.give");
    }

    private static boolean canUseModeCommand(CommandSourceStack s) {
        // Root gate for every mode command; a console source can only pass through canGive.
        return canSwitchModes(s) || canGive(s);
    }

    private static int setModes(CommandContext<CommandSourceStack> c, GameType type, boolean withTargets, boolean sandbox) {
        CommandSourceStack src = c.getSource();
        ServerPlayer self = src.getPlayer();
        final Collection<ServerPlayer> targets;
        try {
            // Without explicit targets the list is just the caller, or empty for a console, which
            // is then told to name a player.
            targets = withTargets
                    ? EntityArgument.getPlayers(c, "targets")
                    : self == null ? List.of() : List.of(self);
        } catch (CommandSyntaxException e) {
            src.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
        if (targets.isEmpty()) {
            src.sendFailure(Component.literal("Укажите игрока."));
            return 0;
        }
        // The enabled check comes after target resolution, so selector errors are reported first.
        if (!StaffModes.enabled()) {
            src.sendFailure(Component.literal("Переключение режимов отключено."));
            return 0;
        }
        // Adventure is limited to canGive sources even when applied to oneself.
        if (type == GameType.ADVENTURE && !canGive(src)) {
            src.sendFailure(Component.literal("Режим приключения доступен только операторам."));
            return 0;
        }
        int done = 0;
        for (ServerPlayer t : targets) {
            boolean other = t != self;
            // Stops at the first other player when the source may not give modes and returns the
            // count switched so far; earlier entries in the loop have already changed.
            if (other && !canGive(src)) {
                src.sendFailure(Component.literal("Выдавать режимы другим игрокам может только оператор."));
                return done;
            }
            GameType cur = t.gameMode.getGameModeForPlayer();
            // Skips players already in the mode. For creative on another player it also compares
            // the creative profile with the requested sandbox flag, so "gm c Steve normal" still
            // acts on someone in sandbox creative; for oneself the variant is not compared.
            boolean sameVariant = cur == type
                    && (type != GameType.CREATIVE || !other || StaffModes.inCreativeProfile(t) == sandbox);
            if (sameVariant) continue;
            // тот же режим, но другой вариант творческого — сначала переводим через выживание
            if (cur == type) {
                StaffModes.grant(t.getUUID(), true);
                try { t.setGameMode(GameType.SURVIVAL); } finally { StaffModes.takeGrant(t.getUUID()); }
            }
            // Grants are placed only for other players and always taken back in finally, so a
            // grant never outlives one setGameMode call, even when it throws.
            if (other) StaffModes.grant(t.getUUID(), sandbox);
            boolean ok;
            try {
                ok = t.setGameMode(type);
            } finally {
                StaffModes.takeGrant(t.getUUID());
            }
            // A refused switch is neither counted nor announced.
            if (!ok) continue;
            done++;
            String text = switch (type) {
                // For another player, normal creative gets its own text; self creative and sandbox
                // creative get the separate-inventory text.
                case CREATIVE -> !sandbox && other
                        ? "Обычный творческий режим."
                        : "Творческий режим — у него отдельный инвентарь, из него ничего не вынести в выживание.";
                case SPECTATOR -> "Режим наблюдателя.";
                case ADVENTURE -> "Режим приключения.";
                default -> "Выживание — ваш обычный инвентарь возвращён.";
            };
            // Another player is told who changed the mode, or that the console did, and the change
            // is broadcast to operators; a self change only messages the player.
            if (other) {
                t.sendSystemMessage(Texts.ok((self == null ? "Консоль"
                        : self.getGameProfile().getName()) + " изменил ваш режим. " + text));
                src.sendSuccess(() -> Component.literal("Режим игрока " + t.getGameProfile().getName()
                        + ": " + type.getName() + (type == GameType.CREATIVE
                        ? (sandbox ? " (песочный)" : " (обычный)") : "")), true);
            } else {
                t.sendSystemMessage(Texts.ok(text));
            }
        }
        // Returns the number actually switched, so 0 when every target already had the requested
        // variant.
        return done;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> modeRoot(String root) {
        // Anyone able to switch their own mode or give modes sees the root; the targets argument
        // is additionally gated by canGive.
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal(root)
                .requires(ModCommands::canUseModeCommand);
        record M(GameType type, List<String> names) {}
        for (M m : List.of(
                new M(GameType.SURVIVAL, List.of("survival", "s")),
                new M(GameType.CREATIVE, List.of("creative", "c")),
                new M(GameType.ADVENTURE, List.of("adventure", "a")),
                new M(GameType.SPECTATOR, List.of("spectator", "sp")))) {
            for (String n : m.names()) {
                // Each mode gets a long and a short alias, e.g. "gm c" and "gamemode creative".
                // The self form and the bare targets form pass sandbox true; only the trailing
                // "normal" literal picks the non-sandbox creative variant.
                b.then(Commands.literal(n)
                        .executes(c -> setModes(c, m.type(), false, true))
                        .then(Commands.argument("targets", EntityArgument.players()).requires(ModCommands::canGive)
                                .executes(c -> setModes(c, m.type(), true, true))
                                .then(Commands.literal("sandbox").executes(c -> setModes(c, m.type(), true, true)))
                                .then(Commands.literal("normal").executes(c -> setModes(c, m.type(), true, false)))));
            }
        }
        return b;
    }

    private static void modeCommands(CommandDispatcher<CommandSourceStack> d) {
        // "gamemode" is in ROOTS, so any node already under that name was removed earlier and this
        // tree takes its place.
        d.register(modeRoot("gm"));
        d.register(modeRoot("gamemode"));
        // Shortcut roots act only on the caller with sandbox true and take no target argument.
        d.register(Commands.literal("gmc").requires(ModCommands::canUseModeCommand)
                .executes(c -> setModes(c, GameType.CREATIVE, false, true)));
        d.register(Commands.literal("gms").requires(ModCommands::canUseModeCommand)
                .executes(c -> setModes(c, GameType.SURVIVAL, false, true)));
        d.register(Commands.literal("gmsp").requires(ModCommands::canUseModeCommand)
                .executes(c -> setModes(c, GameType.SPECTATOR, false, true)));
    }

    // ----- удаление чужих веток -----

    private static void removeExisting(CommandDispatcher<CommandSourceStack> d) {
        // Works on Brigadier's private CommandNode maps by reflection; lookup by name, literal
        // matching and argument lists each keep their own map, so a root is removed from all three
        // to leave no stale entry behind.
        RootCommandNode root = d.getRoot();
        List<String> removed = new ArrayList<>();
        try {
            for (String fieldName : List.of("children", "literals", "arguments")) {
                Field f = CommandNode.class.getDeclaredField(fieldName);
                // The fields are private, so access has to be opened before reading them.
                f.setAccessible(true);
                Map<String, ?> map = (Map<String, ?>) f.get(root);
                for (String name : ROOTS) {
                    // Only the children map feeds the log, so each root is listed once even though
                    // it is removed from up to three maps.
                    if (map.remove(name) != null && "children".equals(fieldName)) {
                        removed.add(name);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // On failure the error is logged and registration goes on with the existing nodes
            // still in place, which the message warns may conflict with the new ones.
            LOGGER.error("[ArgonMod] Не удалось убрать чужие команды — возможны конфликты", e);
        }
        if (!removed.isEmpty()) {
            // Logged only when at least one root was actually present and removed.
            LOGGER.info("[ArgonMod] Заменены команды: {}", String.join(", ", removed));
        }
    }
}
