/*
 * Builds the Brigadier tree for /event and its /ev and /battle aliases, checks and converts the
 * raw arguments, and hands each action to EventManager, EventKit or a kit menu. EventManager calls
 * return null on success or an error text, and reply and fail turn that into chat feedback and a 1
 * or 0 result. Durations typed by hand go through parseSpan or Durations.parse before they reach
 * EventManager. Management nodes are built with manage, so each is hidden from and refused to
 * sources without the manage permission. The root must be registered before the aliases, because
 * the aliases look up its node.
 */
package fun.syrarel.argonmod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fun.syrarel.argonmod.core.ModConfig;
import fun.syrarel.argonmod.core.Perms;
import fun.syrarel.argonmod.event.EventKit;
import fun.syrarel.argonmod.event.EventManager;
import fun.syrarel.argonmod.event.KitMenu;
import fun.syrarel.argonmod.util.Durations;
import fun.syrarel.argonmod.util.McText;
import fun.syrarel.argonmod.util.Texts;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /event – управление активностями сервера. Управляющие подкоманды требуют
 * право {@code argonmod.event.manage}.
 *
 * <p>Команды могут исполнять ведущие из консоли – «хозяином» записывается
 * ник игрока либо «консоль». Сроки вводятся как «90s», «5m», «2h», без срока –
 * {@code 0}, «-», «нет», «no» или «none».
 */
public final class EventCommands {

    /**
     * Only completion hints: the argument is a plain word, so any text is accepted here and
     * checked later by parseSpan or Durations.parse.
     */
    private static final SuggestionProvider<CommandSourceStack> SPANS =
            (c, b) -> SharedSuggestionProvider.suggest(List.of("0", "30s", "1m", "2m", "5m", "10m", "30m"), b);
    /**
     * The lambda calls EventKit.names() on every completion request, so kits saved after
     * registration are suggested without rebuilding the tree.
     */
    private static final SuggestionProvider<CommandSourceStack> KITS   =
            (c, b) -> SharedSuggestionProvider.suggest(EventKit.names(), b);
    /**
     * Hints only; the word argument accepts any text, so battlePoint checks the team itself and
     * the other callers lowercase it before passing it on.
     */
    private static final SuggestionProvider<CommandSourceStack> TEAMS  =
            (c, b) -> SharedSuggestionProvider.suggest(List.of("red", "blue"), b);

    private EventCommands() {}

    /**
     * The hunt branch nests optional arguments, and each depth has its own executes; missing
     * values are passed to hunt as null. For example, "/event hunt Steve 2m" gives prep "2m",
     * survive null and reward null.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The bare root has no requires, so any source can run it and see help; the subcommands
        // carry their own permission checks.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("event")
                .executes(EventCommands::help);

        // ── Охота ─────────────────────────────────────────────────────────
        root.then(manage("hunt")
                .then(target("player")
                        .executes(c -> hunt(c, null, null, null))
                        .then(span("prep")
                                .executes(c -> hunt(c, arg(c, "prep"), null, null))
                                .then(span("survive")
                                        .executes(c -> hunt(c, arg(c, "prep"), arg(c, "survive"), null))
                                        .then(text("reward")
                                                .executes(c -> hunt(c, arg(c, "prep"), arg(c, "survive"), arg(c, "reward"))))))));

        // ── Дуэль: битва на двоих ─────────────────────────────────────────
        root.then(manage("duel").executes(c -> duel(c, null))
                .then(text("reward").executes(c -> duel(c, arg(c, "reward")))));

        // ── Битва команд ──────────────────────────────────────────────────
        root.then(manage("battle")
                .then(Commands.literal("new")
                        .executes(c -> battleNew(c, null))
                        .then(text("reward").executes(c -> battleNew(c, arg(c, "reward")))))
                .then(Commands.literal("point")
                        .then(Commands.argument("team", StringArgumentType.word()).suggests(TEAMS)
                                .executes(EventCommands::battlePoint)))
                .then(Commands.literal("add")
                        .then(Commands.argument("team", StringArgumentType.word()).suggests(TEAMS)
                                .then(target("player").executes(EventCommands::battleAdd))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(EventManager.participantNames(), b))
                                .executes(c -> reply(c, EventManager.kick(arg(c, "name")),
                                        "Игрок убран из битвы."))))
                .then(Commands.literal("limit")
                        .then(Commands.literal("off").executes(c -> reply(c, EventManager.battleLimit(0),
                                "Лимит игроков снят.")))
                        .then(Commands.argument("count", IntegerArgumentType.integer(0, 200))
                                .executes(c -> {
                                    // IntegerArgumentType already limits count to 0..200, and 0 is
                                    // handled like the literal "off": both call battleLimit(0).
                                    int n = IntegerArgumentType.getInteger(c, "count");
                                    return reply(c, EventManager.battleLimit(n),
                                            n == 0 ? "Лимит игроков снят." : "Лимит игроков: " + n + ".");
                                })))
                .then(Commands.literal("kit")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(KITS)
                                .executes(c -> {
                                    // The name goes to battleKit unchanged, "none" included; only
                                    // the reply text treats "none" (in any case) as turning the
                                    // kit off.
                                    String name = arg(c, "name");
                                    return reply(c, EventManager.battleKit(name),
                                            "none".equalsIgnoreCase(name)
                                                    ? "Битва без набора."
                                                    : "Набор «" + name + "» для битвы выбран.");
                                })))
                .then(Commands.literal("start")
                        .executes(c -> reply(c, EventManager.battleStart(), "Битва запущена."))));

        // ── Свободный и открытый ивенты ───────────────────────────────────
        // /event free — ивент без цели с таймером, /event open — открытый
        // ивент в точке, где стоишь.
        root.then(manage("free")
                .then(span("duration").then(text("title").executes(EventCommands::free))));
        // /event open [окно] <название>
        root.then(manage("open").then(text("title").executes(EventCommands::open)));
        // /event move — перенести точку проводимого события на своё место.
        root.then(manage("move").executes(c -> {
            // getPlayerOrException fails for a console source, because the new point is the
            // player's own position.
            ServerPlayer p = c.getSource().getPlayerOrException();
            return reply(c, EventManager.movePoint(p), "Точка ивента перенесена сюда.");
        }));

        // ── Вход ──────────────────────────────────────────────────────────
        root.then(manage("close").executes(c -> reply(c, EventManager.closeJoin(), "Вход закрыт.")));
        // Without a window, reopenJoin gets 0, the same value parseSpan gives for "0" or "none"; a
        // given window goes through openEntry so it is parsed and checked first.
        root.then(manage("reopen").executes(c -> reply(c, EventManager.reopenJoin(0), "Вход открыт."))
                .then(span("window").executes(EventCommands::openEntry)));
        // Same two actions as reopen and close, under an "entry open|close" form; both paths call
        // the same EventManager methods.
        root.then(manage("entry")
                .then(Commands.literal("open").executes(c -> reply(c, EventManager.reopenJoin(0), "Вход открыт."))
                        .then(span("window").executes(EventCommands::openEntry)))
                .then(Commands.literal("close").executes(c -> reply(c, EventManager.closeJoin(), "Вход закрыт."))));

        // ── Убрать участника ──────────────────────────────────────────────
        root.then(manage("kick")
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(EventManager.participantNames(), b))
                        .executes(c -> reply(c, EventManager.kick(arg(c, "name")),
                                "Участник удалён с ивента."))));

        // ── Режим выбывания: on/off ───────────────────────────────────────
        root.then(manage("elimination").executes(c -> elimination(c, null))
                .then(Commands.literal("on").executes(c -> elimination(c, true)))
                .then(Commands.literal("off").executes(c -> elimination(c, false))));
        // PvP между участниками открытого ивента — по умолчанию выключен,
        // без arg переключает.
        root.then(manage("pvp").executes(c -> pvp(c, null))
                .then(Commands.literal("toggle").executes(c -> pvp(c, null)))
                .then(Commands.literal("on").executes(c -> pvp(c, true)))
                .then(Commands.literal("off").executes(c -> pvp(c, false))));

        // ── Список участников и статусы в процессе ───────────────────────
        root.then(manage("who").executes(c -> {
            // Lines go only to the sender (broadcast false), and the command returns 1 even when
            // no lines come back.
            EventManager.participantLines().forEach(l -> c.getSource().sendSuccess(() -> McText.line(l), false));
            return 1;
        }));

        // ── Наборы предметов ─────────────────────────────────────────────
        root.then(manage("kit")
                .then(Commands.literal("edit")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(KITS)
                                .executes(EventCommands::kitEdit)))
                .then(Commands.literal("use")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(KITS)
                                .executes(c -> {
                                    // The name is not checked against saved kits here; useKit
                                    // decides, and "none" only changes the success wording.
                                    String name = arg(c, "name");
                                    String err = EventManager.useKit(name);
                                    return reply(c, err, "none".equalsIgnoreCase(name)
                                            ? "Набор отключён." : "Набор «" + name + "» выбран.");
                                })))
                .then(Commands.literal("list").executes(c -> {
                    // The names are read once, so the empty check and the join see the same list;
                    // pendingKit() is called twice.
                    List<String> names = EventKit.names();
                    c.getSource().sendSuccess(() -> Texts.info(names.isEmpty()
                            ? "Наборов пока нет: /event kit edit <имя>"
                            : "Наборы: " + String.join(", ", names)
                                    + (EventManager.pendingKit() != null
                                            ? " | выбран: " + EventManager.pendingKit() : "")), false);
                    return 1;
                }))
                .then(Commands.literal("show")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(KITS)
                                .executes(EventCommands::kitShow)))
                .then(Commands.literal("delete")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(KITS)
                                .executes(c -> EventKit.delete(arg(c, "name"))
                                        ? reply(c, null, "Набор удалён.")
                                        : fail(c, "Такого набора нет.")))));

        // ── Управление идущим ивентом ────────────────────────────────────
        root.then(manage("target").then(target("player")
                .executes(c -> reply(c, EventManager.changeTarget(EntityArgument.getPlayer(c, "player")),
                        "Цель охоты изменена."))));
        // A word argument keeps a leading + or - as part of the text, which extend then strips and
        // turns into a sign.
        root.then(manage("extend").then(Commands.argument("delta", StringArgumentType.word())
                .suggests(SPANS).executes(EventCommands::extend)));
        root.then(manage("reward").then(text("text")
                .executes(c -> reply(c, EventManager.reward(arg(c, "text")), "Награда обновлена."))));
        // The greedy winners text is optional; without it finish receives null.
        root.then(manage("finish").executes(c -> reply(c, EventManager.finish(null), "Ивент завершён."))
                .then(text("winners")
                        .executes(c -> reply(c, EventManager.finish(arg(c, "winners")), "Ивент завершён."))));
        root.then(manage("stop").executes(c -> reply(c, EventManager.stop(null), "Ивент отменён."))
                .then(text("reason")
                        .executes(c -> reply(c, EventManager.stop(arg(c, "reason")), "Ивент отменён."))));
        root.then(manage("status").executes(c -> {
            // Like who, status lines go only to the sender and the result is always 1.
            EventManager.statusLines().forEach(l -> c.getSource().sendSuccess(() -> McText.line(l), false));
            return 1;
        }));

        // ── Ставки игроков на битву ──────────────────────────────────────
        root.then(Commands.literal("bet")
                .requires(s -> s.getEntity() instanceof ServerPlayer && Perms.has(s, "argonmod.event.bet"))
                .executes(c -> {
                    // The bet branch needs a player entity and the bet permission rather than the
                    // manage one; the bare form sends the bet lines straight to the player.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    EventManager.betLines(p).forEach(l -> p.sendSystemMessage(McText.line(l)));
                    return 1;
                })
                .then(Commands.literal("cancel")
                        .executes(c -> {
                            // Result 1 only when cancelBet returns null; otherwise its text is
                            // shown as a failure.
                            String err = EventManager.cancelBet(c.getSource().getPlayerOrException());
                            return err == null ? 1 : fail(c, err);
                        }))
                .then(Commands.argument("team", StringArgumentType.word()).suggests(TEAMS)
                        .then(Commands.argument("amount", LongArgumentType.longArg(1, 1_000_000))
                                .executes(c -> {
                                    // The team is lowercased but not limited to red/blue here;
                                    // LongArgumentType keeps the amount between 1 and 1,000,000
                                    // before placeBet sees it.
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    String err = EventManager.placeBet(p,
                                            arg(c, "team").toLowerCase(Locale.ROOT),
                                            LongArgumentType.getLong(c, "amount"));
                                    return err == null ? 1 : fail(c, err);
                                }))));

        // ── Вход в открытые ивенты ───────────────────────────────────────
        root.then(Commands.literal("join")
                .requires(s -> s.getEntity() instanceof ServerPlayer && Perms.has(s, "argonmod.event.join"))
                .executes(c -> {
                    // join reports nothing itself on success; any message to the player must come
                    // from EventManager.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String err = EventManager.join(p);
                    if (err != null) return fail(c, err);
                    return 1;
                }));
        root.then(Commands.literal("leave")
                .requires(s -> s.getEntity() instanceof ServerPlayer && Perms.has(s, "argonmod.event.join"))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String err = EventManager.leave(p);
                    return err == null ? 1 : fail(c, err);
                }));

        // Registration must come before the aliases, since both look up the "event" node through
        // d.getRoot().
        d.register(root);
        // /ev — псевдоним /event.
        d.register(Commands.literal("ev").redirect(d.getRoot().getChild("event")));
        // /battle — короткая форма /event battle.
        d.register(Commands.literal("battle")
                .requires(s -> Perms.has(s, "argonmod.event.manage"))
                .redirect(d.getRoot().getChild("event").getChild("battle")));
    }

    // ── Хелперы построения дерева ────────────────────────────────────────

    private static LiteralArgumentBuilder<CommandSourceStack> manage(String name) {
        // The check in requires also hides the node from suggestions and help for sources that
        // fail it.
        return Commands.literal(name).requires(s -> Perms.has(s, "argonmod.event.manage"));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> target(String name) {
        // EntityArgument.player() accepts a name or a selector that resolves to a single player;
        // EntityArgument.getPlayer throws a CommandSyntaxException when none matches.
        return Commands.argument(name, EntityArgument.player());
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> span(String name) {
        // A single word keeps a token such as "90s" together; its meaning is checked only when the
        // command runs.
        return Commands.argument(name, StringArgumentType.word()).suggests(SPANS);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> text(String name) {
        // A greedy string takes the rest of the input, so it can only be the last argument of a
        // branch.
        return Commands.argument(name, StringArgumentType.greedyString());
    }

    /**
     * Throws if the named argument is absent from this branch, so it is only called on branches
     * that declare that name.
     */
    private static String arg(CommandContext<CommandSourceStack> c, String name) {
        return StringArgumentType.getString(c, name);
    }

    /**
     * «90s» / «5m» → миллисекунды; {@code 0}/«-»/«нет»/«no»/«none» → 0;
     * слова бессрочности → -1; отрицательное значение – ошибка разбора.
     */
    private static long parseSpan(String text) {
        // A null input, such as an omitted survive value in hunt, counts as no term and gives 0.
        if (text == null) return 0;
        // Locale.ROOT keeps lowercasing independent of the server locale, so "NONE" and "Нет"
        // match the words on the next line.
        String t = text.trim().toLowerCase(Locale.ROOT);
        // The no-term words are checked first, so "0" never reaches Durations.parse.
        if (t.equals("0") || t.equals("-") || t.equals("нет") || t.equals("no") || t.equals("none")) return 0L;
        // Every caller in this class rejects a result below zero, so a permanent word gets the
        // same "did not understand" reply as unreadable text.
        if (Durations.isPermanentWord(t)) return -1L;
        return Durations.parse(t);
    }

    /** Распорядитель из источника — ник игрока либо «консоль». */
    private static String host(CommandSourceStack s) {
        // Any source whose entity is not a ServerPlayer, such as the console, a command block or a
        // non-player entity, is recorded under the console label.
        return s.getEntity() instanceof ServerPlayer p ? p.getGameProfile().getName() : "консоль";
    }

    private static int fail(CommandContext<CommandSourceStack> c, String message) {
        // Brigadier counts a 0 result as a failed run, which is what callers return through this
        // method.
        c.getSource().sendFailure(Texts.err(message));
        return 0;
    }

    /** {@code null} – успех: пишем {@code ok}; иначе – сообщение ошибки. */
    private static int reply(CommandContext<CommandSourceStack> c, String error, String ok) {
        // An EventManager error text takes priority; the ok text is sent only when error is null.
        if (error != null) return fail(c, error);
        // Passing true also sends the success line to other operators and the log as admin
        // feedback.
        c.getSource().sendSuccess(() -> Texts.ok(ok), true);
        return 1;
    }

    private static int help(CommandContext<CommandSourceStack> c) {
        // Everyone gets the join/leave line; the rest is listed only for sources with the manage
        // permission.
        CommandSourceStack s = c.getSource();
        s.sendSuccess(() -> Texts.info(
                "Ивенты. Для игроков: /event join — попасть на открытый ивент, /event leave — вернуться."),
                false);
        if (!Perms.has(s, "argonmod.event.manage")) return 1;
        // These lines are plain text and are not generated from the tree, so they must be updated
        // by hand when a subcommand changes.
        for (String line : List.of(
                "/event hunt <игрок> [подготовка] [выживание] [награда…] — охота; участники входят через /event join и видят боссбар",
                "/event duel [награда…] — дуэль: двое входят через /event join, старт — /event battle start; HP обоих на боссбаре",
                "/event battle new [награда…] | point <red|blue> | limit <N|off> | kit <набор|none> | start — битва (игроки входят /event join, команды — автоматически; короткая форма /battle …)",
                "/event battle add <red|blue> <игрок> | remove <ник> — назначить игрока вручную / убрать. Вход закрыт и есть назначенные — дерутся только они; вход открыт — вошедшие игроки + назначенные, остальных поделит автоматика",
                "/event free <срок|0> <название…> — ивент без цели с таймером",
                "/event open [окно] <название…> — открытый ивент в этой точке (вход закрыт); /event entry open [окно] | close — вход; move | who",
                "/event kick <ник> | elimination [on|off] — убрать участника; режим выбывания (последний оставшийся побеждает)",
                "/event pvp [on|off] — переключить PvP между участниками открытого ивента (по умолчанию выкл)",
                "/event kit edit|use|list|show|delete <имя> — наборы предметов для открытого ивента",
                "/event target <игрок> | extend <±срок> | reward <текст…> — менять идущий ивент",
                "/event finish [победители…] | stop [причина…] | status",
                "/event bet [red|blue <алмазы>|cancel] — ставки игроков на битву (до старта), коэффициенты на боссбаре")) {
            s.sendSuccess(() -> Texts.info(line), false);
        }
        return 1;
    }

    // ── Действия ─────────────────────────────────────────────────────────

    private static int hunt(CommandContext<CommandSourceStack> c,
                             String prepText, String surviveText, String reward)
            throws CommandSyntaxException {
        // Resolving the target first means an unknown player fails before any span is parsed.
        ServerPlayer target = EntityArgument.getPlayer(c, "player");
        // An omitted prep takes the config value in seconds times 1000; for example, 30 becomes
        // 30000 ms. A given "0" means no preparation.
        long prep = prepText == null
                ? ModConfig.get().events.defaultPrepSeconds * 1000L
                : parseSpan(prepText);
        long survive = parseSpan(surviveText);
        // Prep is checked before survive, so when both are unreadable only the prep error is
        // shown.
        if (prep < 0) return fail(c, "Не понял срок подготовки «" + prepText
                + "». Примеры: 5m, 90s, 0 (сразу).");
        if (survive < 0) return fail(c, "Не понял срок выживания «" + surviveText
                + "». Примеры: 9m, 0 (без таймера).");
        // The host label and both millisecond values go to startHunt; survive is 0 when omitted,
        // which the help text describes as no timer.
        String err = EventManager.startHunt(host(c.getSource()), target, prep, survive, reward);
        return reply(c, err, "Охота на " + target.getGameProfile().getName() + " запущена.");
    }

    private static int duel(CommandContext<CommandSourceStack> c, String reward)
            throws CommandSyntaxException {
        // The admin must be a player, because the battle is set up from their position and entity.
        ServerPlayer admin = c.getSource().getPlayerOrException();
        // This call differs from battleNew only in its last argument, 2 here and 0 there; the
        // reply describes a fight between two players.
        return reply(c, EventManager.battleNew(host(c.getSource()), admin, 0, reward, 2),
                "Дуэль создана, вход ЗАКРЫТ. Поставь точки: /event battle point red и /event battle point blue, потом /event entry open. Когда войдут двое, все увидят, кто за кого (ставки), и ты стартуешь: /event battle start.");
    }

    private static int battleNew(CommandContext<CommandSourceStack> c, String reward)
            throws CommandSyntaxException {
        ServerPlayer admin = c.getSource().getPlayerOrException();
        return reply(c, EventManager.battleNew(host(c.getSource()), admin, 0, reward, 0),
                "Битва создана, место сбора — здесь. Вход пока ЗАКРЫТ. Дальше: /event battle point red и /event battle point blue — места появления команд, /event battle kit <набор> (по желанию), /event entry open — пустить игроков, /event battle start.");
    }

    private static int battleAdd(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // The team is not checked here: any value other than "red" is labelled blue in the reply,
        // and whether it is accepted is up to EventManager.battleAdd.
        String team = arg(c, "team").toLowerCase(Locale.ROOT);
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        return reply(c, EventManager.battleAdd(team, p),
                p.getGameProfile().getName() + " → "
                        + ("red".equals(team) ? "красные" : "синие") + ".");
    }

    private static int battlePoint(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        String team = arg(c, "team").toLowerCase(Locale.ROOT);
        // The team is checked before the player is needed, so a console with a wrong team sees the
        // team error first.
        if (!team.equals("red") && !team.equals("blue")) {
            return fail(c, "Команда — red или blue.");
        }
        ServerPlayer admin = c.getSource().getPlayerOrException();
        return reply(c, EventManager.battlePoint(team, admin),
                "Точка команды " + ("red".equals(team) ? "красных" : "синих")
                        + " — твоя позиция. Игроков отправит туда /event battle start.");
    }

    private static int free(CommandContext<CommandSourceStack> c) {
        // "0", "-" or "none" give 0, a free event with no time limit; an unreadable text fails
        // before anything starts.
        long ms = parseSpan(arg(c, "duration"));
        if (ms < 0) return fail(c, "Не понял срок «" + arg(c, "duration")
                + "». Примеры: 10m, 1h, 0 (без срока).");
        return reply(c, EventManager.startFree(host(c.getSource()), arg(c, "title"), ms),
                "Ивент запущен.");
    }

    /**
     * Group 1 is digits, optional spaces and letters (Latin or Cyrillic); group 2 is what follows
     * the next run of whitespace. The flags let "5M" or Cyrillic capitals match too. For "5m
     * Охота", group 1 is "5m" and group 2 is "Охота".
     */
    private static final java.util.regex.Pattern LEADING_SPAN = java.util.regex.Pattern
            .compile("^(\\d+\\s*[a-zа-яё]+)(?:\\s+(.*))?$",
                    java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE);

    private static int open(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer admin = c.getSource().getPlayerOrException();
        String title = arg(c, "title");
        // Срок окна можно дописать в начало названия: `/event open 5m Название`.
        long window = 0;
        java.util.regex.Matcher m = LEADING_SPAN.matcher(title);
        // A non-blank rest is required, so "/event open 5m" keeps "5m" as the whole title instead
        // of leaving it empty.
        if (m.matches() && m.group(2) != null && !m.group(2).isBlank()) {
            long ms = Durations.parse(m.group(1));
            // The split is kept only when the span parses to a positive value; otherwise, as with
            // "3 kings" if it does not parse, the full text stays the title.
            if (ms > 0L) { window = ms; title = m.group(2).trim(); }
        }
        // The event point is the admin's position, and the success text notes that entry starts
        // closed.
        return reply(c, EventManager.openEvent(host(c.getSource()), admin, title, window),
                         "Открытый ивент создан, точка — твоя позиция. Вход ЗАКРЫТ: набери /event entry open, когда будешь готов.");
    }

    private static int openEntry(CommandContext<CommandSourceStack> c) {
        // Any negative parse result, whether from unreadable text or a permanent word, is refused
        // before reopenJoin is called.
        long ms = parseSpan(arg(c, "window"));
        if (ms < 0) return fail(c, "Не понял срок «" + arg(c, "window") + "». Примеры: 5m, 30m, 0.");
        return reply(c, EventManager.reopenJoin(ms), "Вход открыт.");
    }

    private static int elimination(CommandContext<CommandSourceStack> c, Boolean value) {
        // null comes from the bare command, and its meaning is left to setElimination.
        String err = EventManager.setElimination(value);
        if (err != null) return fail(c, err);
        // The state is read back after the call, so the message shows the real result whether the
        // value was set or left to EventManager.
        boolean on = EventManager.eliminationEnabled();
        c.getSource().sendSuccess(() -> Texts.ok("Режим выбывания "
                + (on ? "ВКЛЮЧЁН." : "выключен.")), true);
        return 1;
    }

    private static int pvp(CommandContext<CommandSourceStack> c, Boolean value) {
        // As with elimination, null is passed for both the bare form and "toggle", and the reply
        // reads pvpEnabled() afterwards.
        String err = EventManager.setPvp(value);
        if (err != null) return fail(c, err);
        boolean on = EventManager.pvpEnabled();
        c.getSource().sendSuccess(() -> Texts.ok("PvP между участниками ивента "
                + (on ? "ВКЛЮЧЕНО." : "выключено.")), true);
        return 1;
    }

    private static int extend(CommandContext<CommandSourceStack> c) {
        // Only one leading sign is removed: "-30s" becomes sign -1 and "30s", and "+5m" becomes
        // "5m". The rest must parse to a positive value.
        String raw = arg(c, "delta").trim();
        int sign = 1;
        if (raw.startsWith("-")) {
            sign = -1;
            raw = raw.substring(1);
        } else if (raw.startsWith("+")) {
            raw = raw.substring(1);
        }
        long ms = Durations.parse(raw);
        // Zero is refused along with unreadable text, so "0" or "+0" never reaches
        // EventManager.extend.
        if (ms <= 0) return fail(c, "Не понял срок «" + arg(c, "delta") + "». Примеры: +5m, -30s, 2m.");
        // The signed value, for example -30000 for "-30s" if that parses to 30 seconds, lets one
        // call both lengthen and shorten the timer.
        return reply(c, EventManager.extend(sign * ms), "Таймер сдвинут.");
    }

    private static int kitEdit(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String name = arg(c, "name");
        // The name is checked before anything loads, so files are only read or created for names
        // that pass EventKit.validName.
        if (!EventKit.validName(name)) {
            return fail(c, "Имя набора — до 24 символов: буквы, цифры, «_» и «-».");
        }
        // kitShow treats a null load as a missing kit, so for a new name KitMenu receives null.
        net.minecraft.nbt.ListTag kit = EventKit.load(name);
        // The lambda captures name and kit, and the server calls it to build the KitMenu when the
        // container opens for this player.
        p.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (id, inv, pl) -> new KitMenu(id, inv, name, kit),
                Component.literal("Набор ивента: " + name)));
        return 1;
    }

    private static int kitShow(CommandContext<CommandSourceStack> c) {
        String name = arg(c, "name");
        // Unlike kitEdit, no name check happens here; a name that does not load gives the "no such
        // kit" failure.
        net.minecraft.nbt.ListTag kit = EventKit.load(name);
        if (kit == null) return fail(c, "Набора «" + name + "» нет.");
        net.minecraft.core.RegistryAccess access = c.getSource().registryAccess();
        // The header counts raw list entries, including any that fail to parse and are skipped
        // below.
        c.getSource().sendSuccess(() -> Texts.info("Набор «" + name
                + "»: предметов " + kit.size()), false);
        for (net.minecraft.nbt.Tag t : kit) {
            // The cast assumes every list element is a CompoundTag, as the kit is stored.
            net.minecraft.nbt.CompoundTag entry = (net.minecraft.nbt.CompoundTag) t;
            // ItemStack.parse needs the registry access for item ids and components; an entry it
            // cannot read becomes EMPTY.
            net.minecraft.world.item.ItemStack stack =
                    net.minecraft.world.item.ItemStack.parse(access, entry)
                            .orElse(net.minecraft.world.item.ItemStack.EMPTY);
            if (stack.isEmpty()) continue;
            // The mask turns the signed byte into 0..255. For example, slot 150 is stored as the
            // byte -106, and the mask restores 150.
            int slot = entry.getByte("Slot") & 0xFF;
            // Slots 0–8 are shown as hotbar 1–9 and 9–35 as inventory; 150 is the offhand, and
            // every other value is shown as armor.
            String where = slot < 9 ? "хотбар " + (slot + 1)
                    : slot < 36 ? "инвентарь"
                    : (slot == 150) ? "вторая рука" : "броня";
            c.getSource().sendSuccess(() -> Texts.info(" • " + stack.getHoverName().getString()
                    + " ×" + stack.getCount() + " (" + where + ")"), false);
        }
        // Returns 1 even when every entry was skipped and only the header was sent.
        return 1;
    }
}
