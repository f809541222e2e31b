/*
 * Runs at most one server event at a time (a hunt on one target, a timed free event, an open event
 * with a teleport point, or a red-versus-blue battle with diamond bets) and persists its
 * EventState with pending returns and payouts as JSON under the world folder, so an event can
 * resume after a restart. Command methods check the current type and phase, change the state and
 * call save. tick feeds the state to EventEngine, turns the returned signals into chat, titles and
 * endings through handle, then redraws the boss bars. Login, logout, death and respawn hooks swap
 * inventories, reissue kits and move players back. cleanup is the common exit that restores
 * players, refunds bets and clears the state.
 */
package fun.syrarel.argonmod.event;

import com.google.gson.reflect.TypeToken;

import fun.syrarel.argonmod.compat.SableCompat;
import fun.syrarel.argonmod.core.JsonFile;
import fun.syrarel.argonmod.core.ModConfig;
import fun.syrarel.argonmod.core.Moderation;
import fun.syrarel.argonmod.core.StaffModes;
import fun.syrarel.argonmod.util.McText;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Управление ивентами сервера: охота, свободный и открытый ивент, битвы и
 * ставки на них. Состояние хранится в файлах мира и переживает перезапуск.
 */
public final class EventManager {

	private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
	/** Раз в сколько вызовов tick() обновлять свечение цели охоты. */
	private static final int GLOW_EVERY = 5;
	/** Раз в сколько вызовов tick() сохранять состояние. */
	private static final int SAVE_EVERY = 10;

	/**
	 * Set by onServerStarted and refreshed on every tick call. Several public hooks return early
	 * while it is null, but private helpers such as say, online, level and syncViewers dereference
	 * it directly.
	 */
	private static MinecraftServer server;
	/**
	 * The running event, or null when there is none; nearly every command tests it first. It is
	 * assigned in onServerStarted, in begin and in cleanup, which sets it back to null.
	 */
	private static EventState state;
	/** Кого вернуть на место при следующем заходе (после завершения события). */
	private static final Map<String, EventState.Pos> pendingReturns = new LinkedHashMap<>();
	/** Кто сейчас носит выданный набор. */
	private static final Set<UUID> kitHolders = ConcurrentHashMap.newKeySet();
	/** Набор для следующего открытого ивента (/event kit). */
	private static String pendingKit;

	/**
	 * Boss bars are created lazily by bar() while updateBars runs, and set back to null by
	 * removeBars, dropTeamBars or updateBetBar. A null field means the bar is not shown, and every
	 * helper checks for null before using it.
	 */
	private static ServerBossEvent mainBar;
	/**
	 * Shown only during the active stage of a hunt that has a survival timer.
	 */
	private static ServerBossEvent surviveBar;
	/** Бары команд битвы. */
	private static ServerBossEvent redBar;
	private static ServerBossEvent blueBar;
	/** Бар ставок. */
	private static ServerBossEvent betBar;
	/** Выплаты по ставкам игрокам, которых не было в сети (в алмазах). */
	private static final Map<String, Long> pendingPayouts = new LinkedHashMap<>();
	/**
	 * Counts tick() calls made while an event exists. GLOW_EVERY and SAVE_EVERY are taken modulo
	 * this counter, so with SAVE_EVERY at 10 a save happens on calls 10, 20, 30 and so on. The
	 * counter is never reset, so these cycles carry on across events.
	 */
	private static int ticks;
	/** После первого сбоя Sable больше не вызываем. */
	private static boolean sableBroken;
	/** Последний показанный текст бара охоты — перерисовываем только при смене. */
	private static String lastHuntText;

	/**
	 * Static holder; instances are never created.
	 */
	private EventManager() {
	}

	private static Path dir() {
		// All three JSON files live in an argonmod folder under the world root, so each world
		// keeps its own event data.
		return server.getWorldPath(LevelResource.ROOT).resolve("argonmod");
	}

	private static Path stateFile() {
		return dir().resolve("event.json");
	}

	private static Path returnsFile() {
		return dir().resolve("event_returns.json");
	}

	public static void onServerStarted(MinecraftServer s) {
		// Loads the two pending maps before the event itself, because cleanup of a stale event
		// below can add entries to pendingReturns and then writes all three files.
		server = s;
		state = null;
		pendingReturns.clear();
		// putAll copies the loaded map into the mutable LinkedHashMap, which keeps insertion
		// order. The Map.of() argument is the value handed back in place of file contents.
		pendingReturns.putAll(
				JsonFile.read(returnsFile(), new TypeToken<Map<String, EventState.Pos>>() {
				}.getType(), Map.of()));
		pendingPayouts.clear();
		pendingPayouts.putAll(JsonFile.read(dir().resolve("event_payouts.json"),
				new TypeToken<Map<String, Long>>() {
				}.getType(), Map.of()));

		// A missing file, or one whose type is null, means no event to resume.
		EventState loaded = JsonFile.read(stateFile(), EventState.class, null);
		if (loaded == null || loaded.type == null) {
			return;
		}

		ModConfig.Events cfg = ModConfig.get().events;
		// Age is counted from createdAt, not from the last save. An event created 95 minutes
		// before the restart gives ageMin 95 and resumes only when resumeAfterRestart is on and
		// maxResumeMinutes is at least 95. Integer division truncates, so 59,999 ms still counts
		// as 0 minutes.
		long ageMin = (System.currentTimeMillis() - loaded.createdAt) / 60000L;
		if (cfg.resumeAfterRestart && ageMin <= cfg.maxResumeMinutes) {
			state = loaded;
			LOGGER.info("[ArgonMod] Ивент «{}» ({}) возобновлён после перезапуска", loaded.title,
					loaded.type);
			return;
		}

		LOGGER.info("[ArgonMod] Ивент «{}» не возобновлён (прошло {} мин) — завершаем без объявления",
				loaded.title, ageMin);
		// The stale event is installed only so cleanup can undo it. At startup nobody is online,
		// so online() finds no one, and OPEN and BATTLE participants with a saved place are queued
		// in pendingReturns when returnOnEnd is set. Any remaining bets are refunded into
		// pendingPayouts.
		state = loaded;
		cleanup(false);
	}

	/**
	 * Gives back swapped inventories to everyone still online, so nobody leaves the server holding
	 * kit items. The event stays in state and is written out for onServerStarted to resume or
	 * close. On the next login onLogin reissues the kit to players who are still in the event.
	 */
	public static void onServerStopping() {
		if (server == null) {
			return;
		}
		for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
			try {
				if (EventInventory.swapped(p.getUUID())) {
					EventInventory.leave(p);
				}
			} catch (Throwable t) {
				// Сбой у одного игрока не мешает вернуть вещи остальным
				LOGGER.error("[ArgonMod] Не удалось вернуть инвентарь {} при остановке: {}",
						p.getGameProfile().getName(), t.toString());
			}
		}
		// kitHolders exists only in memory. onLogin rebuilds entries when it issues a kit again.
		kitHolders.clear();
		// save only queues asynchronous writes; the JsonFile.flush call after it pushes them out
		// before the server stops.
		saveNow();
		JsonFile.flush();
	}

	private static void save() {
		if (server == null) {
			return;
		}
		// After cleanup the state is null, so the file then records that no event is running. Both
		// maps are passed as copies, so later edits to the live maps do not overlap with the
		// queued writes.
		JsonFile.writeAsync(stateFile(), state);
		JsonFile.writeAsync(returnsFile(), new LinkedHashMap<>(pendingReturns));
		JsonFile.writeAsync(dir().resolve("event_payouts.json"),
				new LinkedHashMap<>(pendingPayouts));
	}

	private static void saveNow() {
		// Same queued writes as save; onServerStopping pairs it with JsonFile.flush.
		save();
	}

	public static EventState current() {
		return state;
	}

	public static boolean active() {
		return state != null;
	}

	/** Держит ли игрок сейчас выданный набор. */
	public static boolean kitActive(UUID uuid) {
		// A UUID is added only after EventInventory.enter succeeds, and removed whenever the
		// player's own items are given back.
		return !kitHolders.isEmpty() && kitHolders.contains(uuid);
	}

	public static boolean isParticipant(UUID uuid) {
		// EventState keys participants, teams, names, returns and bets by the string form of the
		// UUID.
		return state != null && state.participants.contains(uuid.toString());
	}

	private static ServerPlayer online(String uuid) {
		try {
			// Returns null both for offline players and for strings that UUID.fromString rejects,
			// so stored keys can be passed without checks.
			return server.getPlayerList().getPlayer(UUID.fromString(uuid));
		} catch (Exception e) {
			return null;
		}
	}

	private static Set<String> onlineUuids() {
		// A snapshot of online players as UUID strings, in the same form as the keys EventState
		// stores.
		Set<String> set = new HashSet<>();
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			set.add(p.getStringUUID());
		}
		return set;
	}

	private static EventEngine.Settings settings() {
		ModConfig.Events c = ModConfig.get().events;
		// Drops null and non-positive entries from the configured warning list: [60, 0, null, 10]
		// becomes {60, 10}.
		int[] warn = c.warnSeconds.stream().filter(n -> n != null && n > 0).mapToInt(Integer::intValue).toArray();
		return new EventEngine.Settings(c.offlineGraceSeconds, warn, c.reminderSeconds);
	}

	/** Причина отказа, если ивент уже идёт. */
	private static String busy() {
		// Only one event can exist at a time. Every start command returns this message instead of
		// replacing the running state.
		if (state == null) {
			return null;
		}
		return "Уже идёт ивент «" + state.title + "». Заверши его: /event finish или /event stop.";
	}

	private static EventState fresh(String type, String title, String host) {
		// Null title and host become empty strings, so later isBlank checks and string joins need
		// no null checks. phaseAt starts equal to createdAt.
		EventState s = new EventState();
		s.type = type;
		s.title = title == null ? "" : title;
		s.host = host == null ? "" : host;
		s.createdAt = System.currentTimeMillis();
		s.phaseAt = s.createdAt;
		return s;
	}

	private static void begin(EventState s) {
		// Installing and saving happen before any announcement, so the new event is written even
		// when the caller sends nothing else afterwards.
		state = s;
		save();
		LOGGER.info("[ArgonMod] Ивент: {} запустил «{}» ({})", s.host, s.title, s.type);
	}

	// --- старт ---

	public static String startHunt(String host, ServerPlayer target, long prepMs, long surviveMs, String reward) {
		// Like every command here, returns null on success or a message for the caller on refusal.
		String err = busy();
		if (err != null) {
			return err;
		}
		long now = System.currentTimeMillis();
		EventState s = fresh("HUNT", target.getGameProfile().getName(), host);
		s.targetUuid = target.getStringUUID();
		s.targetName = target.getGameProfile().getName();
		s.reward = reward == null ? "" : reward;
		// A negative survival time is clamped to 0, which means the target has no survival timer.
		s.surviveTotalMs = Math.max(0L, surviveMs);
		// With a preparation time the survival clock is not started here. Without one it starts at
		// once: prepMs 0 and surviveMs 600000 give surviveLeftMs 600000 and surviveUntil now +
		// 600000.
		if (prepMs > 0L) {
			s.phase = "PREP";
			s.prepUntil = now + prepMs;
			s.prepTotalMs = prepMs;
		} else {
			s.phase = "ACTIVE";
			if (s.surviveTotalMs > 0L) {
				s.surviveLeftMs = s.surviveTotalMs;
				s.surviveUntil = now + s.surviveTotalMs;
			}
		}
		begin(s);
		// Restrictions are applied after begin, so the state already names this player as target
		// when items are stripped.
		applyTargetRestrictions(target);

		// Texts use & colour codes that McText turns into styles. say sends each line McText.lines
		// produces as a separate chat message.
		StringBuilder text = new StringBuilder();
		text.append("&6&l[Охота] &fВсем внимание! Охота на &e").append(s.targetName).append("&f!");
		if (prepMs > 0L) {
			text.append("\n&7Подготовка: &e").append(EventEngine.mmss(prepMs))
					.append("&7. Координаты цели появятся на боссбаре.");
		} else {
			text.append("\n&7Охота начинается прямо сейчас. Координаты цели — на боссбаре.");
		}
		if (s.surviveTotalMs > 0L) {
			text.append("\n&7Если цель продержится &e").append(EventEngine.mmss(s.surviveTotalMs))
					.append("&7 — она получит награду.");
		}
		if (!s.reward.isBlank()) {
			text.append("\n&7Награда: &a").append(s.reward);
		}
		say(text.toString());
		title("&6&lОХОТА", "&e" + s.targetName);
		return null;
	}

	public static String startFree(String host, String title, long durationMs) {
		String err = busy();
		if (err != null) {
			return err;
		}
		long now = System.currentTimeMillis();
		EventState s = fresh("FREE", title, host);
		// A zero or negative duration leaves endsAt at 0, meaning no end timer; updateBars then
		// shows a full bar with the title only.
		if (durationMs > 0L) {
			s.endsAt = now + durationMs;
			s.totalMs = durationMs;
		}
		begin(s);
		say("&b&l[Ивент] &f" + title + (durationMs > 0L
				? "\n&7Длительность: &e" + EventEngine.mmss(durationMs)
				: ""));
		title("&b&lИВЕНТ", "&f" + title);
		return null;
	}

	// --- битва ---

	/** Создать битву (или дуэль при лимите 2); набор игроков открывается отдельно. */
	public static String battleNew(String host, ServerPlayer admin, long prepMs, String reward, int limit) {
		// The battle starts in SETUP with joining closed. reopenJoin opens registration and
		// announces it, and battleStart moves the battle on to PREP or ACTIVE.
		String err = busy();
		if (err != null) {
			return err;
		}
		long now = System.currentTimeMillis();
		EventState s = fresh("BATTLE", "Битва", host);
		s.phase = "SETUP";
		s.prepTotalMs = Math.max(0L, prepMs);
		s.reward = reward == null ? "" : reward;
		s.joinOpen = false;
		// A limit of 2 is the duel case. join then assigns sides at once, and battleLimit
		// recognises the duel by its title and refuses to change it.
		s.limit = Math.max(0, limit);
		if (limit == 2) {
			s.title = "Дуэль";
		}
		// Reminders are timed from creation, and reopenJoin resets this stamp again.
		s.lastReminderAt = now;
		// In a battle this point is where join teleports entrants during registration. With a null
		// admin, entrants stay where they are.
		if (admin != null) {
			s.point = posOf(admin);
		}
		begin(s);
		return null;
	}

	private static void announceBattleRegistration(boolean first) {
		EventState s = state;
		// first=true is the full opening text sent by reopenJoin. false is the short reminder sent
		// when handle receives a REMINDER signal during a battle.
		StringBuilder text = new StringBuilder("&c&l[" + s.title + "] &fНабор игроков!"
				+ (s.limit > 0 ? " Мест: &e" + s.limit : ""));
		if (first) {
			text.append("\n&7Присоединяйся: кнопка ниже или &e/event join&7. Команды распределим автоматически.");
			if (s.kit != null) {
				text.append("\n&7Всем выдадут набор предметов, твои вещи вернутся после боя.");
			}
			if (!s.reward.isBlank()) {
				text.append("\n&7Награда победившей команде: &a").append(s.reward);
			}
			if (ModConfig.get().events.betsEnabled) {
				text.append("\n&6Ставки на победителя (алмазы): &e/event bet <red|blue> <сумма>&7 — до старта битвы.");
			}
		} else {
			text.append("\n&7Уже в списке: &e").append(s.participants.size()).append("&7. Вход: &e/event join");
		}
		say(text.toString());
		// The clickable button is sent as a separate message after the text lines.
		server.getPlayerList().broadcastSystemMessage(joinButton(), false);
	}

	private static MutableComponent joinButton() {
		// Clicking makes the client run /event join, the same path as typing the command.
		return Component.literal("  [ Присоединиться ]")
				.withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(true)
						.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/event join"))
						.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Нажми, чтобы присоединиться"))));
	}

	/** Вручную поставить игрока в команду (до старта битвы). */
	public static String battleAdd(String team, ServerPlayer p) {
		// Manual assignment works only while the battle is in SETUP, whether or not joining is
		// open.
		if (state == null || !state.is("BATTLE") || !"SETUP".equals(state.phase)) {
			return "Сначала создай битву: /event battle new (или /event duel).";
		}
		if (!team.equals("red") && !team.equals("blue")) {
			return "Команда — red или blue.";
		}
		String uuid = p.getStringUUID();
		// A bettor cannot also fight unless betParticipants allows it; placeBet applies the same
		// rule the other way round.
		if (state.bets.containsKey(uuid) && !ModConfig.get().events.betParticipants) {
			return "Игрок поставил на эту битву — пусть сначала отменит ставку (/event bet cancel).";
		}
		boolean already = state.participants.contains(uuid);
		// A player already listed can be moved between teams even when the limit is reached,
		// because the limit counts participants, not team slots.
		if (!already && state.limit > 0 && state.participants.size() >= state.limit) {
			return "Мест нет: на этой дуэли/битве уже " + state.limit + " участника.";
		}
		// В дуэли на каждой стороне только один игрок
		if (state.limit == 2 && EventEngine.size(state, team) >= 1 && !team.equals(state.teams.get(uuid))) {
			return "В этой стороне дуэли уже есть игрок — убери его (/event battle remove <ник>) или поставь в другую.";
		}
		state.participants.add(uuid);
		state.names.put(uuid, p.getGameProfile().getName());
		state.teams.put(uuid, team);
		// Marking the player as manual means battleStart, with joining closed, keeps only such
		// players and drops the other entrants.
		state.manual.add(uuid);
		// Bars are re-synced before saving so viewers see the new list on the next update.
		syncAllBars();
		save();
		p.sendSystemMessage(McText.line("&c&l[" + state.title + "] &fТебя назначили в команду: "
				+ ("red".equals(team) ? "&cкрасных" : "&9синих")
				+ "&f. Старт — по команде администратора."));
		return null;
	}

	/** Лимит участников битвы: 0 — без лимита, иначе от 2. */
	public static String battleLimit(int n) {
		if (state == null || !state.is("BATTLE") || !"SETUP".equals(state.phase)) {
			return "Лимит задаётся до старта битвы: сначала /event battle new.";
		}
		if ("Дуэль".equals(state.title)) {
			return "У дуэли всегда два игрока — лимит не меняется.";
		}
		// 1 is rejected because a one-player battle can never fill both teams. 0 means no limit.
		if (n < 0 || n == 1) {
			return "Лимит — от 2 игроков, либо 0 (без лимита).";
		}
		// Lowering the limit below the current list size is refused, so the list never exceeds an
		// active limit through this command.
		if (n > 0 && n < state.participants.size()) {
			return "В списке уже " + state.participants.size()
					+ " игроков — сначала убери лишних (/event battle remove <ник>).";
		}
		state.limit = n;
		save();
		// The change is broadcast only while registration is open; otherwise it is set silently.
		if (state.joinOpen) {
			say("&c[" + state.title + "] &fЛимит игроков: " + (n > 0 ? "&e" + n : "&eбез лимита")
					+ "&f. Сейчас в списке: &e" + state.participants.size());
		}
		return null;
	}

	/** Набор предметов для битвы (none — без набора). */
	public static String battleKit(String name) {
		if (state == null || !state.is("BATTLE") || !"SETUP".equals(state.phase)) {
			return "Набор для битвы задаётся до её старта: сначала /event battle new.";
		}
		// null or "none" in any letter case clears the kit.
		String kit = name != null && !name.equalsIgnoreCase("none") ? name : null;
		if (kit != null && !EventKit.exists(kit)) {
			return "Набора «" + name + "» нет. Создай: /event kit edit " + name;
		}
		state.kit = kit;
		save();
		return null;
	}

	/** Точка появления команды — там, где стоит админ. */
	public static String battlePoint(String team, ServerPlayer admin) {
		if (state == null || !state.is("BATTLE") || !"SETUP".equals(state.phase)) {
			return "Сначала создай битву: /event battle new.";
		}
		// Any team string other than "red" sets the blue point.
		if ("red".equals(team)) {
			state.pointRed = posOf(admin);
		} else {
			state.pointBlue = posOf(admin);
		}
		save();
		return null;
	}

	public static String battleStart() {
		if (state == null || !state.is("BATTLE") || !"SETUP".equals(state.phase)) {
			return "Битва не собрана: /event battle new.";
		}
		// The online snapshot is taken once and reused by the checks below.
		Set<String> on = onlineUuids();
		// Игроков не в сети и без команды убираем из списка
		state.participants.removeIf(id -> !on.contains(id) && !state.teams.containsKey(id));
		// Вход закрыт, а состав назначен вручную — остальные в бой не идут
		if (!state.joinOpen && !state.manual.isEmpty()) {
			// A start that will be refused for want of team points sends nobody back.
			if (state.pointRed == null || state.pointBlue == null) {
				return "Сначала задай места появления команд: /event battle point red и /event battle point blue.";
			}
			// Iterates over a copy because the loop removes from participants. Each dropped
			// entrant has their own items returned and is sent back to their saved place.
			for (String uuid : new ArrayList<>(state.participants)) {
				if (state.manual.contains(uuid)) {
					continue;
				}
				state.participants.remove(uuid);
				state.teams.remove(uuid);
				ServerPlayer extra = online(uuid);
				if (extra != null) {
					releaseParticipant(extra, true);
					extra.sendSystemMessage(McText.line("&7[" + state.title
							+ "] Состав набрал администратор — в этот бой ты не попал."));
				}
			}
		}
		// Free players are spread over both sides first; the start is refused if either side is
		// still empty. With one listed player, red gets 1 and blue 0, so the start fails.
		assignTeams();
		if (EventEngine.size(state, "red") == 0 || EventEngine.size(state, "blue") == 0) {
			return "Нужно минимум двое в сети: сейчас в списке " + state.participants.size()
					+ " (по одному в каждую команду).";
		}
		// A player with a team who is offline blocks the start. Offline entrants without a team
		// were already removed above, and assignTeams skips the offline ones.
		for (Map.Entry<String, String> e : state.names.entrySet()) {
			if (state.teams.containsKey(e.getKey()) && !on.contains(e.getKey())) {
				return "Игрок «" + e.getValue() + "» не в сети.";
			}
		}
		// Checked again for the paths that skipped the earlier check: joining left open, or no
		// manual entries.
		if (state.pointRed == null || state.pointBlue == null) {
			return "Сначала задай места появления команд: /event battle point red и /event battle point blue.";
		}
		// level() returns null for an unknown or unparseable dimension id.
		if (level(state.pointRed.dim) == null || level(state.pointBlue.dim) == null) {
			return "Мир одной из точек недоступен.";
		}
		// Checked before anyone is moved or given a kit, so a refusal here leaves the fighters'
		// inventories untouched.
		for (String uuid : state.teams.keySet()) {
			ServerPlayer p = online(uuid);
			if (p != null && onSubLevel(p)) {
				return "Игрок «" + p.getGameProfile().getName()
						+ "» на летательном аппарате — пусть сойдёт, иначе телепорт опасен.";
			}
		}
		long now = System.currentTimeMillis();
		state.joinOpen = false;
		// If the named kit fails to load, everyone fights with their own items.
		ListTag kit = state.kit == null ? null : EventKit.load(state.kit);
		if (kit != null) {
			for (String uuid : state.teams.keySet()) {
				ServerPlayer p = online(uuid);
				if (p != null) {
					// putIfAbsent keeps an earlier spot, such as the one join saved before
					// teleporting to the battle point, so fighters return to where they stood
					// before the event.
					state.returns.putIfAbsent(uuid, posOf(p));
					// Open containers are closed before the inventory is swapped.
					p.closeContainer();
					// Only a successful swap registers the player as a kit holder; on failure they
					// fight with their own items.
					if (EventInventory.enter(p, kit)) {
						kitHolders.add(p.getUUID());
						p.sendSystemMessage(McText.line("&7[Битва] Тебе выдан набор. Твои вещи вернутся после боя."));
					}
				}
			}
		}
		// Health is equalised before the teleport; cleanup and onRespawn clear it again through
		// EventHealth.clear.
		double hpTarget = ModConfig.get().events.equalHealth;
		if (hpTarget > 0.0) {
			for (String uuid : state.teams.keySet()) {
				ServerPlayer p = online(uuid);
				if (p != null) {
					EventHealth.apply(p, hpTarget);
				}
			}
		}
		// Players are moved only after all checks have passed and kits have been issued.
		sendTeamsToPoints();
		// The title is Duel when exactly two players fight, whatever limit was set.
		state.title = state.teams.size() == 2 ? "Дуэль" : "Битва";
		// Without a preparation time the battle is ACTIVE at once, and the "fight started" line is
		// sent at the end of this method.
		if (state.prepTotalMs > 0L) {
			state.phase = "PREP";
			state.prepUntil = now + state.prepTotalMs;
		} else {
			state.phase = "ACTIVE";
		}
		state.phaseAt = now;
		state.warned.clear();
		save();
		StringBuilder text = new StringBuilder("&c&l[" + state.title + "] &fНачинается! &cКрасные&f: &e"
				+ names("red") + "&f — &9Синие&f: &e" + names("blue"));
		text.append("\n&7Команды отправлены на свои точки.");
		// Bets close simply because the phase leaves SETUP; placeBet and cancelBet refuse outside
		// that phase.
		if (!state.bets.isEmpty()) {
			text.append("\n&6[Ставки] &fСтавки закрыты. Банк: &e").append(pool("red") + pool("blue"))
					.append(" алм.&f — ").append(betOdds());
		}
		if (state.prepTotalMs > 0L) {
			text.append("\n&7Бой начнётся через &e").append(EventEngine.mmss(state.prepTotalMs));
		}
		if (!state.reward.isBlank()) {
			text.append("\n&7Награда победившей команде: &a").append(state.reward);
		}
		say(text.toString());
		title("&c&l" + state.title.toUpperCase(), "&cКрасные &7vs &9Синие");
		if (state.prepTotalMs <= 0L) {
			say("&c&l[" + state.title + "] &fБой начался!");
		}
		return null;
	}

	/** Раскидать игроков без команды поровну, в случайном порядке. */
	private static void assignTeams() {
		// Only online players without a team are considered. Manually placed players count toward
		// the balance but are never moved.
		List<String> free = new ArrayList<>();
		for (String uuid : state.participants) {
			if (!state.teams.containsKey(uuid) && online(uuid) != null) {
				free.add(uuid);
			}
		}
		// Shuffling makes the assignment order random.
		Collections.shuffle(free);
		// Each free player goes to the smaller side, and ties go to red. Starting from red 2 and
		// blue 0 with three free players gives blue, blue, then red on the 2–2 tie, ending at 3
		// against 2.
		int red = EventEngine.size(state, "red");
		int blue = EventEngine.size(state, "blue");
		for (String uuid : free) {
			String team = red <= blue ? "red" : "blue";
			state.teams.put(uuid, team);
			if (red <= blue) {
				red++;
			} else {
				blue++;
			}
		}
	}

	/** Телепортировать команды на их точки, расставив игроков по кругу. */
	private static void sendTeamsToPoints() {
		// Each team stands on a circle of radius 1.5 around its point, evenly spaced by angle; a
		// lone player lands exactly on the point. For three members the angles are 0, 2π/3 and
		// 4π/3, giving x,z offsets (1.5, 0), (−0.75, 1.30) and (−0.75, −1.30).
		for (String team : List.of("red", "blue")) {
			EventState.Pos point = "red".equals(team) ? state.pointRed : state.pointBlue;
			// battleStart has already checked that both point levels resolve before this runs.
			ServerLevel level = level(point.dim);
			List<String> members = new ArrayList<>();
			for (Map.Entry<String, String> e : state.teams.entrySet()) {
				if (team.equals(e.getValue())) {
					members.add(e.getKey());
				}
			}
			for (int i = 0; i < members.size(); i++) {
				ServerPlayer p = online(members.get(i));
				if (p != null) {
					// The player's current place is kept as the return spot unless an earlier one
					// already exists.
					state.returns.putIfAbsent(members.get(i), posOf(p));
					double angle = members.size() == 1 ? 0.0 : 2 * Math.PI * i / members.size();
					double r = members.size() == 1 ? 0.0 : 1.5;
					EventState.Pos spot = new EventState.Pos();
					spot.dim = point.dim;
					spot.x = point.x + Math.cos(angle) * r;
					spot.y = point.y;
					spot.z = point.z + Math.sin(angle) * r;
					// Every member faces the direction stored with the point, whatever their place
					// on the circle.
					spot.yaw = point.yaw;
					spot.pitch = point.pitch;
					p.closeContainer();
					teleport(p, level, spot);
				}
			}
		}
	}

	private static String names(String team) {
		// Falls back to the UUID string when no name was recorded.
		List<String> n = new ArrayList<>();
		for (Map.Entry<String, String> e : state.teams.entrySet()) {
			if (team.equals(e.getValue())) {
				n.add(state.names.getOrDefault(e.getKey(), e.getKey()));
			}
		}
		return String.join(", ", n);
	}

	// --- открытый ивент ---

	/** Создать открытый ивент с точкой у админа; вход открывается отдельно. */
	public static String openEvent(String host, ServerPlayer admin, String title, long windowMs) {
		// An open event is created with joining closed. reopenJoin opens it with the stored window
		// and announces it.
		String err = busy();
		if (err != null) {
			return err;
		}
		long now = System.currentTimeMillis();
		EventState s = fresh("OPEN", title, host);
		s.point = posOf(admin);
		s.joinOpen = false;
		// The window is stored until reopenJoin uses it, and reopenJoin then sets it back to 0.
		s.pendingWindowMs = Math.max(0L, windowMs);
		// The kit picked earlier through useKit for the next open event becomes this event's kit.
		s.kit = pendingKit;
		s.lastReminderAt = now;
		begin(s);
		return null;
	}

	private static void announceOpen(boolean first) {
		EventState s = state;
		// first=true is the opening announcement with host, kit and window; false is the reminder
		// with the participant count.
		StringBuilder text = new StringBuilder("&a&l[Ивент] &f" + s.title);
		if (first) {
			text.append("\n&7Ивент проводит &e").append(s.host)
					.append("&7. Телепорт — кнопка ниже или команда &e/event join&7.");
			if (s.kit != null) {
				text.append("\n&7Выдадут набор предметов, твои вещи вернутся после ивента.");
			}
			// endsAt is positive only after reopenJoin has opened a timed window.
			if (s.endsAt > 0L) {
				text.append("\n&7Вход открыт ещё &e").append(EventEngine.mmss(s.endsAt - System.currentTimeMillis()));
			}
		} else {
			text.append("\n&7Идёт ивент! Игроков на нём: &e").append(s.participants.size());
		}
		say(text.toString());
		MutableComponent button = Component.literal("  [ Телепортироваться на ивент ]")
				.withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(true)
						.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/event join"))
						.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Нажми, чтобы попасть на ивент"))));
		server.getPlayerList().broadcastSystemMessage(button, false);
	}

	/** Сдвинуть таймер текущего ивента. */
	public static String extend(long deltaMs) {
		// Which timer moves, and whether one exists at all, is decided by EventEngine.extend.
		if (state == null) {
			return "Сейчас нет ивента.";
		}
		if (!EventEngine.extend(state, deltaMs, System.currentTimeMillis())) {
			return "У этого ивента нет таймера, который можно сдвинуть.";
		}
		save();
		return null;
	}

	// --- управление текущим ивентом ---

	/** Задать награду текущего ивента. */
	public static String reward(String text) {
		if (state == null) {
			return "Сейчас нет ивента.";
		}
		// A null reward is stored as an empty string, and the announcement shows a dash for a
		// blank reward.
		state.reward = text == null ? "" : text;
		save();
		say("&6&l[Ивент] &fНаграда: &a" + (state.reward.isBlank() ? "—" : state.reward));
		return null;
	}

	/** Новая цель охоты без смены события. */
	public static String changeTarget(ServerPlayer next) {
		// The old target gets its gear back and loses its glow only when online; an offline old
		// target recovers stripped gear at its next login, which restores it for anyone who is not
		// the current target.
		if (state == null || !state.is("HUNT")) {
			return "Сейчас нет охоты.";
		}
		ServerPlayer old = online(state.targetUuid);
		if (old != null) {
			releaseTarget(old);
		}
		// The old target's entry in offlineSince is dropped, since that map is keyed by UUID and
		// the target changes here.
		state.offlineSince.remove(state.targetUuid);
		state.targetUuid = next.getStringUUID();
		state.targetName = next.getGameProfile().getName();
		// The event title follows the target name, as in startHunt.
		state.title = state.targetName;
		applyTargetRestrictions(next);
		save();
		say("&6&l[Охота] &fНовая цель охоты — &e" + state.targetName + "&f!");
		return null;
	}

	/** Завершить ивент, объявив победителей. */
	public static String finish(String winners) {
		// Announces, shows a title, then hands over to cleanup, which restores players and refunds
		// any bets.
		if (state == null) {
			return "Сейчас нет ивента.";
		}
		EventState s = state;
		StringBuilder text = new StringBuilder("&a&l[Ивент] &fИвент «" + s.title + "» завершён!");
		if (winners != null && !winners.isBlank()) {
			// A comma or space in the winner text selects the plural ending: "A, B" is plural, "A"
			// is singular.
			text.append("\n&7Победител").append(winners.contains(",") || winners.contains(" ") ? "и" : "ь").append(": &e")
					.append(winners);
		}
		if (!s.reward.isBlank()) {
			text.append("\n&7Награда: &a").append(s.reward);
		}
		say(text.toString());
		// With no winners the subtitle is empty; text that is not null but blank still gets the
		// colour prefix.
		title("&a&lИвент завершён", winners == null ? "" : "&e" + winners);
		cleanup(true);
		return null;
	}

	public static String stop(String reason) {
		// Same cleanup as finish, but with a cancellation message and no title.
		if (state == null) {
			return "Сейчас нет ивента.";
		}
		say("&7[Ивент] Ивент «" + state.title + "» отменён"
				+ (reason == null || reason.isBlank() ? "." : ": " + reason));
		cleanup(true);
		return null;
	}

	// --- вход в ивент ---

	/**
	 * Вход игрока на текущий ивент. Если ивент телепортирует на точку,
	 * запоминается место, куда вернуть.
	 */
	public static String join(ServerPlayer p) {
		// Returns null on success or a refusal message.
		if (state == null) {
			return "Сейчас нет ивента, в котором можно участвовать.";
		}
		boolean battle = state.is("BATTLE");
		// A bettor may not join a battle unless betParticipants allows it.
		if (battle && state.bets.containsKey(p.getStringUUID())
				&& !ModConfig.get().events.betParticipants) {
			return "Ты поставил на эту битву — участвовать нельзя. Отмени ставку: /event bet cancel.";
		}
		// OPEN and BATTLE events move the player to a point; other types only add them to the
		// list, and the player then sees the boss bar.
		boolean teleports = state.is("OPEN") || battle;
		String uuid = p.getStringUUID();
		// A battle limit overrides the configured maximum; EventEngine.canJoin applies the cap and
		// the other join rules.
		int cap = state.limit > 0 ? state.limit
				: ModConfig.get().events.maxParticipants;
		String err = EventEngine.canJoin(state, uuid, cap);
		if (err != null) {
			return err;
		}
		if (teleports) {
			// Jail, creative-mode and vehicle checks apply only to event types that teleport.
			if (Moderation.isJailed(p.getUUID())) {
				return "Из тюрьмы на ивент нельзя.";
			}
			if (StaffModes.sandbox(p)) {
				return "Выйди из творческого режима, чтобы попасть на ивент.";
			}
			if (onSubLevel(p)) {
				return "Сойди с летательного аппарата, чтобы телепортироваться на ивент.";
			}
		}
		// pointLevel stays null when the event does not teleport or has no point, and then no
		// return spot is saved.
		ServerLevel pointLevel = teleports && state.point != null
				? level(state.point.dim) : null;
		if (teleports && state.point != null && pointLevel == null) {
			return "Точка ивента недоступна (мир не найден).";
		}
		// В битве набор выдаётся при старте, а не при входе
		ListTag kit = !battle && state.kit != null ? EventKit.load(state.kit) : null;
		// A named kit that no longer loads is only logged; the player joins without one.
		if (!battle && state.kit != null && kit == null) {
			LOGGER.warn("[ArgonMod] Набор «{}» для ивента не найден — игрок {} входит без набора",
					state.kit, p.getGameProfile().getName());
		}

		// The return spot is saved before the inventory swap, and removed again if the swap fails,
		// so a refused join leaves nothing behind.
		if (pointLevel != null) {
			state.returns.put(uuid, posOf(p));
		}
		if (kit != null) {
			// A failed swap aborts before the player is added, so participants and kitHolders stay
			// consistent.
			if (!EventInventory.enter(p, kit)) {
				state.returns.remove(uuid);
				return "Не удалось сохранить твой инвентарь — вход отменён, ничего не потеряно.";
			}
			kitHolders.add(p.getUUID());
		}
		state.participants.add(uuid);
		state.names.put(uuid, p.getGameProfile().getName());
		// В дуэли сторона назначается сразу: первый — красный, второй — синий
		if (battle && state.limit == 2 && !state.teams.containsKey(uuid)) {
			// Run after participants.add, so the first duel entrant takes red and the next one
			// blue.
			state.teams.put(uuid,EventEngine.size(state, "red") == 0 ? "red" : "blue");
		}
		// The teleport comes after the inventory swap, so the player arrives already holding the
		// kit.
		if (pointLevel != null) {
			teleport(p, pointLevel, state.point);
		}
		// Saved first, then bars re-synced so the new count shows on the next bar update.
		save();
		syncAllBars();
		if (battle) {
			String side = state.teams.get(uuid);
			p.sendSystemMessage(McText.line("&c&l[" + state.title + "] &fТы в списке участников ("
					+ state.participants.size()
					+ (side == null ? "). Команда назначится при старте. Выйти: &e/event leave"
							: "). Ты за " + ("red".equals(side) ? "&cкрасных" : "&9синих")
									+ "&f. Старт — по команде администратора. Выйти: &e/event leave")));
			// Once a limited battle is full, everyone is told the sides and invited to bet.
			if (state.limit > 0
					&& state.participants.size() >= state.limit) {
				say("&c["+state.title+"] &fУчастники набраны: &c" + names("red") + " &7vs &9" + names("blue")+"&f. Делайте ставки: &e/event bet <red|blue> <алмазы>");
			}
		} else if (!teleports) {
			p.sendSystemMessage(McText.line("&a&l[Ивент] &fТы участвуешь в «"
					+ state.title + "»: боссбар включён. Выйти: &e/event leave"));
		} else {
			p.sendSystemMessage(McText.line("&a&l[Ивент] &fТы на ивенте «" + state.title
					+ "». Вернуться: &e/event leave"
					+ (kit != null ? "\n&7Твои вещи сохранены и вернутся после ивента." : "")));
		}
		return null;
	}

	/** Выйти с ивента: вернуть вещи и прежнее место. */
	public static String leave(ServerPlayer p) {
		// Once a battle has left SETUP, participants cannot leave. Before that, leaving also
		// clears the manual mark and the team.
		if (state != null && isParticipant(p.getUUID())) {
			if (state.is("BATTLE") && !"SETUP".equals(state.phase)) {
				return "Из начавшегося боя выйти нельзя.";
			}
			state.participants.remove(p.getStringUUID());
			state.manual.remove(p.getStringUUID());
			if (state.is("BATTLE")) {
				state.teams.remove(p.getStringUUID());
			}
			// Items come back and the player returns to the saved spot. checkLastStanding can then
			// end an open elimination event that this departure leaves with one player or none.
			releaseParticipant(p, true);
			syncAllBars();
			save();
			p.sendSystemMessage(McText.line("&7[Ивент] Ты покинул ивент."));
			checkLastStanding();
			return null;
		}
		// Уже не участник, а вещи всё ещё подменены — вернём их
		if (EventInventory.swapped(p.getUUID())) {
			// Covers a player who was removed while offline or dead and still holds kit items.
			EventInventory.leave(p);
			kitHolders.remove(p.getUUID());
			return null;
		}
		return "Ты не на ивенте.";
	}

	/** Вернуть игроку его вещи и, если {@code back}, прежнее место. */
	private static void releaseParticipant(ServerPlayer p, boolean back) {
		// The saved spot is removed even when back is false, so a later call cannot teleport the
		// player again.
		if (EventInventory.swapped(p.getUUID())) {
			EventInventory.leave(p);
		}
		kitHolders.remove(p.getUUID());
		// Safe with no event: then there is simply no spot to return to.
		EventState.Pos pos = state == null ? null : state.returns.remove(p.getStringUUID());
		if (back && pos != null) {
			ServerLevel level = level(pos.dim);
			if (level != null) {
				teleport(p, level, pos);
			}
		}
	}

	// --- PvP и точка ---

	/** Переключить PvP во время открытого ивента (null — перевернуть). */
	public static String setPvp(Boolean enable) {
		if (state == null || !state.is("OPEN")) {
			return "PvP переключается на открытом ивенте — сейчас такого нет.";
		}
		// A null argument toggles the current value.
		boolean next = enable == null ? !state.pvp : enable;
		state.pvp = next;
		save();
		String text = next
				? "&c&l[Ивент] &fPvP между участниками &cВКЛЮЧЕНО&f. Будь осторожен!"
				: "&a&l[Ивент] &fPvP между участниками &aвыключено&f.";
		// Only participants who are online get the message.
		for (String uuid : state.participants) {
			ServerPlayer p = online(uuid);
			if (p != null) {
				p.sendSystemMessage(McText.line(text));
			}
		}
		return null;
	}

	/** Включён ли сейчас PvP у ивента. */
	public static boolean pvpEnabled() {
		return state != null && state.pvp;
	}

	/** Перенести точку телепорта открытого ивента к админу. */
	public static String movePoint(ServerPlayer admin) {
		if (state == null || !state.is("OPEN")) {
			return "Сейчас нет открытого ивента.";
		}
		state.point = posOf(admin);
		save();
		return null;
	}

	/** Идёт ли набор игроков: открытый ивент или битва до старта. */
	private static boolean hasEntry() {
		// True for an open event in any phase, or for a battle still in SETUP.
		return state != null && (state.is("OPEN")
				|| state.is("BATTLE") && "SETUP".equals(state.phase));
	}

	/** Закрыть вход, не останавливая ивент. */
	public static String closeJoin() {
		if (!hasEntry()) {
			return "Сейчас нет ивента с набором игроков.";
		}
		// Only joinOpen changes; endsAt stays, so the bar and status still show the old window.
		state.joinOpen = false;
		save();
		say("&7[Ивент] Вход на ивент «" + state.title + "» закрыт.");
		return null;
	}

	/**
	 * Открыть вход на ивент. Без окна ({@code windowMs <= 0}) берётся окно,
	 * заданное при создании ивента.
	 */
	public static String reopenJoin(long windowMs) {
		if (!hasEntry()) {
			return "Сейчас нет ивента с набором игроков.";
		}
		// reopenJoin(0) after openEvent with windowMs 300000 opens a 5-minute window. The stored
		// window is then cleared, so a second reopen without a value opens with no end time.
		long window = windowMs > 0L ? windowMs : state.pendingWindowMs;
		state.joinOpen = true;
		state.pendingWindowMs = 0L;
		state.lastReminderAt = System.currentTimeMillis();
		if (state.is("OPEN")) {
			// Battles ignore the window; their registration stays open until closeJoin or
			// battleStart.
			state.endsAt = window > 0L ? System.currentTimeMillis() + window : 0L;
			state.totalMs = window;
			save();
			announceOpen(true);
			title("&a&lИВЕНТ", "&f" + state.title);
		} else {
			save();
			announceBattleRegistration(true);
		}
		return null;
	}

	/** Имена участников ивента. */
	public static List<String> participantNames() {
		List<String> names = new ArrayList<>();
		if (state != null) {
			for (String uuid : state.participants) {
				// Falls back to the UUID string when no name is recorded.
				names.add(state.names.getOrDefault(uuid, uuid));
			}
		}
		return names;
	}

	/** Режим выбывания: умер — выбыл, последний оставшийся побеждает. */
	public static String setElimination(Boolean enable) {
		if (state == null || !state.is("OPEN")) {
			return "Режим выбывания — для открытого ивента; сейчас такого нет.";
		}
		// A null argument toggles the mode.
		state.elimination = enable == null ? !state.elimination : enable;
		save();
		say(state.elimination
				? "&c&l[Ивент] &fРежим выбывания &cВКЛЮЧЁН&f: умер — выбыл. Последний оставшийся побеждает!"
				: "&a[Ивент] &fРежим выбывания выключен.");
		return null;
	}

	public static boolean eliminationEnabled() {
		return state != null && state.elimination;
	}

	/** Убрать игрока с ивента по нику. */
	public static String kick(String name) {
		// Refused unless an open event or a battle in SETUP is running, since hasEntry already
		// covers every open event.
		if (!hasEntry() && (state == null || !state.is("OPEN"))) {
			return "Сейчас нет ивента с участниками.";
		}
		String found = null;
		for (String uuid : state.participants) {
			// Names match without regard to case, and the loop does not break, so with duplicate
			// names the last match is kicked.
			if (state.names.getOrDefault(uuid, "").equalsIgnoreCase(name)) {
				found = uuid;
			}
		}
		if (found == null) {
			return "Игрока «" + name + "» нет среди участников.";
		}
		state.participants.remove(found);
		state.manual.remove(found);
		if (state.is("BATTLE") && "SETUP".equals(state.phase)) {
			state.teams.remove(found);
		}
		ServerPlayer p = online(found);
		// A dead player is handled as an offline one: items and place come back at respawn.
		if (p != null && !p.isDeadOrDying()) {
			releaseParticipant(p, true);
			p.sendSystemMessage(McText.line("&c[Ивент] &fТебя убрали с ивента «" + state.title + "»."));
		} else {
			// Игрока нет в сети — вернём его на место при следующем входе
			EventState.Pos pos = state.returns.remove(found);
			if (pos != null && ModConfig.get().events.returnOnEnd) {
				pendingReturns.put(found, pos);
			}
		}
		// Bars and file are updated before the broadcast, and checkLastStanding runs last because
		// it may end the event.
		syncAllBars();
		save();
		say("&7[Ивент] &e" + name + "&7 удалён с ивента. Осталось: &e"
				+ state.participants.size());
		checkLastStanding();
		return null;
	}

	/** Режим выбывания: последний оставшийся побеждает без ручного /event finish. */
	private static void checkLastStanding() {
		// Only open events in elimination mode end themselves. One player left means finish with
		// that name; zero means cleanup with no winner.
		if (state == null || !state.is("OPEN") || !state.elimination) {
			return;
		}
		int left = state.participants.size();
		if (left == 1) {
			// With exactly one element left, the iterator's first item is the sole survivor.
			String uuid = state.participants.iterator().next();
			finish(state.names.getOrDefault(uuid, uuid));
		} else if (left == 0) {
			say("&7[Ивент] Участников не осталось — ивент «" + state.title + "» завершён.");
			cleanup(true);
		}
	}

	// --- набор предметов ---

	/** Назначить набор (или none) текущему ивенту либо следующему открытому. */
	public static String useKit(String name) {
		// During a battle the kit is handled by battleKit, which only works in SETUP.
		if (state != null && state.is("BATTLE")) {
			return battleKit(name);
		}
		String kit = name == null || name.equalsIgnoreCase("none") ? null : name;
		if (kit != null && !EventKit.exists(kit)) {
			return "Набора «" + name + "» нет. Создай: /event kit edit " + name;
		}
		// With no open event running, the choice only becomes the kit for the next open event.
		if (state == null || !state.is("OPEN")) {
			pendingKit = kit;
			return null;
		}
		state.kit = kit;
		// pendingKit is updated as well, so the next open event starts with the same kit.
		pendingKit = kit;
		// Набор сменили посреди ивента — меняем его и уже вошедшим
		ListTag items = kit == null ? null : EventKit.load(kit);
		// Participants who are offline at the change get the new kit when onLogin reissues
		// state.kit for the event.
		for (String uuid : new ArrayList<>(state.participants)) {
			ServerPlayer p = online(uuid);
			if (p == null) {
				continue;
			}
			if (items == null) {
				if (EventInventory.swapped(p.getUUID())) {
					EventInventory.leave(p);
				}
				kitHolders.remove(p.getUUID());
			} else if (EventInventory.enter(p, items)) {
				kitHolders.add(p.getUUID());
			}
		}
		save();
		return null;
	}

	public static String pendingKit() {
		return pendingKit;
	}

	// --- ставки на бои ---

	/** Сумма ставок на команду. */
	private static long pool(String team) {
		// Sums bet amounts on one side; with no event the sum is 0.
		long sum = 0L;
		if (state != null) {
			for (EventState.Bet b : state.bets.values()) {
				if (team.equals(b.team)) {
					sum += b.amount;
				}
			}
		}
		return sum;
	}

	/** Коэффициент и сумма ставок на команду для показа. */
	private static String oddsText(long own, long other, String color, String label) {
		// The coefficient comes from EventBets using the configured fee. An empty side shows a
		// dash instead of a number.
		double k = EventBets.coefficient(own, other,
				ModConfig.get().events.betFeePercent);
		return color + label + " ×"
				+ (own <= 0L ? "—" : String.format(Locale.ROOT, "%.2f", k))
				+ " &7(" + own + ")";
	}
	/** Строка с коэффициентами обеих команд. */
	private static String betOdds() {
		// The same odds line is used in the start message, the bet broadcast, the bet bar and
		// betLines.
		long red = pool("red");
		long blue = pool("blue");
		return oddsText(red, blue, "&c", "Красные") + " &7| " + oddsText(blue, red, "&9", "Синие");
	}

	/** Поставить алмазы на команду — только пока идёт набор в битву. */
	public static String placeBet(ServerPlayer p, String team, long amount) {
		// Checks run in order: bets enabled, battle in SETUP, bettor not a fighter, valid team,
		// minimum, same side, maximum, and only then are diamonds taken.
		ModConfig.Events cfg = ModConfig.get().events;
		if (!cfg.betsEnabled) {
			return "Ставки отключены.";
		}
		if (state == null || !state.is("BATTLE") || !"SETUP".equals(state.phase)) {
			return "Ставки принимаются только до старта битвы (пока идёт набор игроков).";
		}
		String uuid = p.getStringUUID();
		// A listed player without a team yet also counts as a fighter.
		if ((state.teams.containsKey(uuid) || state.participants.contains(uuid))
				&& !cfg.betParticipants) {
			return "Участники боя не могут делать ставки. Выйди из списка (/event leave), если хочешь только поставить.";
		}
		if (!team.equals("red") && !team.equals("blue")) {
			return "Команда — red или blue.";
		}
		// The minimum is at least 1 even if the configured value is 0 or negative.
		if (amount < Math.max(1L, cfg.betMin)) {
			return "Минимальная ставка — " + Math.max(1L, cfg.betMin) + " алм.";
		}
		EventState.Bet current = state.bets.get(uuid);
		// Сторону ставки не меняют: только увеличить или отменить
		if (current != null && !current.team.equals(team)) {
			return "Ты уже поставил на другую команду — ставку можно только увеличить или отменить (/event bet cancel).";
		}
		// The maximum applies to the running total. An existing 20 plus 15 more with betMax 30
		// gives 35, refused before any diamonds are taken.
		long total = amount + (current == null ? 0L : current.amount);
		if (cfg.betMax > 0L && total > cfg.betMax) {
			return "Максимум на игрока — " + cfg.betMax + " алм.";
		}
		// Only the new amount is taken; if that fails, nothing is recorded.
		if (!EventBets.take(p, amount)) {
			return "Не хватает алмазов: у тебя " + EventBets.balance(p) + " (алмазный блок = 9).";
		}
		if (current == null) {
			current = new EventState.Bet();
			current.name = p.getGameProfile().getName();
			current.team = team;
			state.bets.put(uuid, current);
		}
		current.amount = total;
		save();
		say("&6[Ставки] &e" + current.name + " &fставит &e" + amount + " алм. &fна "
				+ ("red".equals(team) ? "&cкрасных" : "&9синих") + "&f. " + betOdds());
		return null;
	}

	/** Вернуть ставку — пока битва ещё не началась. */
	public static String cancelBet(ServerPlayer p) {
		if (state == null || !state.is("BATTLE") || !"SETUP".equals(state.phase)) {
			return "Отменить ставку можно только до старта битвы.";
		}
		// The whole amount comes back, however many times the bet was raised.
		EventState.Bet b = state.bets.remove(p.getStringUUID());
		if (b == null) {
			return "У тебя нет ставки.";
		}
		EventBets.give(p, b.amount);
		save();
		p.sendSystemMessage(McText.line("&6[Ставки] &fСтавка отменена, алмазы возвращены: &e" + b.amount));
		return null;
	}

	/** Строки о ставках текущей битвы и ставке игрока. */
	public static List<String> betLines(ServerPlayer p) {
		List<String> lines = new ArrayList<>();
		if (state == null || !state.is("BATTLE")) {
			lines.add("&7Ставки — на битвы: сейчас битвы нет.");
			return lines;
		}
		// The pools are read live, so the odds and the payout estimate change as bets come in.
		lines.add("&6Ставки: &f" + betOdds() + " &7| банк &e"
				+ (pool("red") + pool("blue")) + " алм.");
		EventState.Bet mine = p == null ? null : state.bets.get(p.getStringUUID());
		if (mine != null) {
			long red = pool("red");
			long blue = pool("blue");
			long own = "red".equals(mine.team) ? red : blue;
			long other = "red".equals(mine.team) ? blue : red;
			// The estimate uses the current pools and fee; settleBets computes the real amount
			// with the pools at the end.
			long pay = EventBets.payout(mine.amount, own, other, ModConfig.get().events.betFeePercent);
			lines.add("&7Твоя ставка: &e" + mine.amount + " алм. &7на "
					+ ("red".equals(mine.team) ? "&cкрасных" : "&9синих") + "&7, при победе получишь ≈ &a" + pay);
		}
		lines.add("SETUP".equals(state.phase)
				? "&7Поставить: &e/event bet <red|blue> <алмазы>&7, отменить: &e/event bet cancel"
				: "&7Приём ставок закрыт.");
		return lines;
	}

	private static void deliverPayout(String uuid, String name, long amount) {
		// Offline winners are credited in pendingPayouts, where merge adds several payouts
		// together; onLogin hands them over.
		ServerPlayer p = online(uuid);
		if (p != null) {
			EventBets.give(p, amount);
			p.sendSystemMessage(McText.line("&6[Ставки] &fТебе выплачено &e" + amount + " алм."));
		} else {
			pendingPayouts.merge(uuid, amount, Long::sum);
		}
	}

	/** Расплатиться по ставкам (null — победителя нет, вернуть все ставки). */
	private static void settleBets(String winner) {
		// Example: red pool 30, blue 10, red wins. Each red bettor gets EventBets.payout(amount,
		// 30, 10, fee) and blue bettors get nothing. A null or empty winner, or an empty pool on
		// either side, refunds every bet instead.
		EventState s = state;
		if (s == null || s.bets.isEmpty()) {
			return;
		}
		ModConfig.Events cfg = ModConfig.get().events;
		long red = pool("red");
		long blue = pool("blue");
		boolean win = "red".equals(winner) || "blue".equals(winner);
		long poolWin = win ? ("red".equals(winner) ? red : blue) : 0L;
		long poolLose = win ? ("red".equals(winner) ? blue : red) : 0L;
		// Без победителя или если все ставили на одну сторону — возврат
		boolean refund = !win || poolWin <= 0L || poolLose <= 0L;

		long paid = 0L;
		int winners = 0;
		// Iterates over a copy of the entries; deliverPayout may change pendingPayouts but not
		// bets.
		for (Map.Entry<String, EventState.Bet> e : new ArrayList<>(s.bets.entrySet())) {
			EventState.Bet b = e.getValue();
			long out;
			if (refund) {
				out = b.amount;
			} else if (winner.equals(b.team)) {
				out = EventBets.payout(b.amount, poolWin, poolLose, cfg.betFeePercent);
				winners++;
			} else {
				out = 0L;
			}
			if (out > 0L) {
				deliverPayout(e.getKey(), b.name, out);
				paid += out;
			}
		}
		// The bank is read before the bets are cleared. Clearing them means the settleBets call in
		// cleanup finds nothing left to refund.
		long bank = red + blue;
		s.bets.clear();
		save();
		if (refund) {
			say("&6[Ставки] &fСтавки возвращены игрокам"
					+ (win ? " (все поставили на одну сторону)." : "."));
		} else {
			say("&6[Ставки] &fВыплачено &e" + paid + " алм. &f" + winners
					+ " победившим игрокам (банк &e" + bank + "&f).");
		}
	}

	/** Бар ставок: заполнение — доля ставок на красных. */
	private static void updateBetBar(EventState s) {
		// Fill is the red share of all bets: red 30 and blue 10 give 0.75; empty pools give 0.5.
		ModConfig.Events cfg = ModConfig.get().events;
		boolean open = "SETUP".equals(s.phase);
		// The bar disappears when bets are disabled, or when betting has closed and nobody placed
		// a bet.
		if (!cfg.betsEnabled || (!open && s.bets.isEmpty())) {
			if (betBar != null) {
				betBar.removeAllPlayers();
				betBar = null;
			}
			return;
		}
		betBar = bar(betBar, BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
		long red = pool("red");
		long blue = pool("blue");
		betBar.setName(McText.line((open ? "&6Ставки: " : "&6Ставки закрыты: ") + betOdds()
				+ (open ? " &7| &f/event bet <red|blue> <алмазы>" : "")));
		betBar.setProgress(red + blue == 0L ? 0.5F : (float) red / (red + blue));
	}

	// --- события игроков ---

	public static void onLogin(ServerPlayer p) {
		// Steps in order: bars, owed payouts, pending return, kit reissue or item return, then
		// hunt handling.
		if (server == null) {
			return;
		}
		addToBars(p);

		// Выплата за прошедшую битву, пока был оффлайн
		Long owed = pendingPayouts.remove(p.getStringUUID());
		if (owed != null && owed > 0L) {
			EventBets.give(p, owed);
			p.sendSystemMessage(McText.line("&6[Ставки] &fТебе выплачено &e" + owed
					+ " алм.&f за прошедшую битву."));
			// Saved straight after removal, so the payout is not handed over again after a
			// restart.
			save();
		}

		// Если ивент закончился, пока он был оффлайн — вернём на место
		EventState.Pos back = pendingReturns.remove(p.getStringUUID());
		// The entry is removed and saved even when its level no longer exists, so it is dropped
		// rather than retried.
		if (back != null) {
			ServerLevel level = level(back.dim);
			if (level != null) {
				teleport(p, level, back);
				p.sendSystemMessage(McText.line("&7[Ивент] Ивент закончился, пока тебя не было, — ты возвращён на прежнее место."));
			}
			save();
		}

		String uuid = p.getStringUUID();
		// inEvent covers open-event participants. inBattle covers living fighters of a started
		// battle that has a kit, whose items went back on logout.
		boolean inEvent = state != null && state.is("OPEN")
				&& state.participants.contains(uuid);
		boolean inBattle = state != null && state.is("BATTLE")
				&& state.kit != null && !"SETUP".equals(state.phase)
				&& state.teams.containsKey(uuid) && !state.dead.contains(uuid);
		// Боец идущей битвы перезашёл — снова уравниваем здоровье
		boolean battleFighter = state != null && state.is("BATTLE")
				&& !"SETUP".equals(state.phase) && state.teams.containsKey(uuid)
				&& !state.dead.contains(uuid);
		if (battleFighter && ModConfig.get().events.equalHealth > 0.0) {
			EventHealth.apply(p, ModConfig.get().events.equalHealth);
		}
		// A battle fighter gets the kit first. The open-event branch and the item-return branch
		// are alternatives, so at most one of the three runs.
		if (inBattle) {
			// При выходе вещи вернулись — выдаём набор битвы снова
			ListTag kit = EventKit.load(state.kit);
			if (kit != null && EventInventory.enter(p, kit)) {
				kitHolders.add(p.getUUID());
				p.sendSystemMessage(McText.line("&c&l[Битва] &fТы в битве — набор выдан снова."));
			}
		} else if (inEvent && state.kit != null) {
			// Участник открытого ивента перезашёл — выдаём набор снова
			ListTag kit = EventKit.load(state.kit);
			if (kit != null && EventInventory.enter(p, kit)) {
				kitHolders.add(p.getUUID());
				p.sendSystemMessage(McText.line("&a&l[Ивент] &fТы всё ещё на ивенте «"
					+ state.title + "»: набор выдан снова. Вернуться: &e/event leave"));
			}
		} else if (EventInventory.swapped(p.getUUID())) {
			// Не на ивенте, а вещи всё ещё подменены — возвращаем их
			EventInventory.leave(p);
			// kitHolders is cleared together with the item return so kitActive no longer reports
			// this player.
			kitHolders.remove(p.getUUID());
			p.sendSystemMessage(McText.line("&7[Ивент] Тебе возвращены твои вещи."));
		}

		// Both branches tell EventEngine the player is back. Only players other than the current
		// hunt target get gear restored that was stripped during a hunt.
		boolean hunted = state != null && state.is("HUNT")
				&& uuid.equals(state.targetUuid);
		if (hunted) {
			EventEngine.onJoin(state, uuid);
		} else {
			if (state != null) {
				EventEngine.onJoin(state, uuid);
			}
			// Снятые на охоту предметы возвращаем всем, кроме текущей цели
			if (EventGear.has(p.getUUID()) && EventGear.restore(p) > 0) {
				p.sendSystemMessage(McText.line("&7[Ивент] Тебе возвращены снятые на время охоты предметы."));
			}
		}
	}

	public static void onLogout(ServerPlayer p) {
		if (server == null) {
			return;
		}
		if (state != null) {
			// EventEngine records the quit time, which later drives offline grace for targets and
			// fighters.
			EventEngine.onQuit(state, p.getStringUUID(), System.currentTimeMillis());
		}
		// Own items come back on logout, so the player's saved data holds their real inventory;
		// onLogin gives the kit again.
		removeFromBars(p);
		// Вышел с подменёнными вещами — возвращаем его собственные
		if (EventInventory.swapped(p.getUUID())) {
			EventInventory.leave(p);
			kitHolders.remove(p.getUUID());
		}
	}

	public static void onDeath(ServerPlayer p, DamageSource source) {
		if (server == null) {
			return;
		}
		// Level, progress and total experience are all zeroed, so no experience is kept from the
		// event.
		if (kitActive(p.getUUID())) {
			// Вещи набора и опыт не выпадают
			p.getInventory().clearContent();
			p.experienceLevel = 0;
			p.experienceProgress = 0.0F;
			p.totalExperience = 0;
		} else if (ModConfig.get().events.keepInventoryNoKit && fighter(p)
				&& !EventInventory.swapped(p.getUUID())) {
			// Без набора вещи бойца убираются на хранение до возрождения
			if (EventInventory.enter(p, null)) {
				LOGGER.info("[ArgonMod] Ивент: вещи {} убраны до возрождения (без набора)", p.getGameProfile().getName());
			}
		}
		if (state == null) {
			return;
		}
		// Режим выбывания: умерший участник выбывает
		if (state.is("OPEN") && state.elimination
				&& state.participants.contains(p.getStringUUID())) {
			// Recorded in dead so onRespawn can tell an eliminated player from a respawning one
			// and send them back to their saved spot.
			String uuid = p.getStringUUID();
			state.participants.remove(uuid);
			state.dead.add(uuid);
			syncAllBars();
			save();
			say("&c[Ивент] &e" + p.getGameProfile().getName() + "&f выбывает. Осталось: &e"
					+ state.participants.size());
			checkLastStanding();
			return;
		}
		// Only another player counts as the killer; a mob, the environment or self-damage give
		// null.
		String killer = source != null && source.getEntity() instanceof ServerPlayer k && k != p
				? k.getGameProfile().getName()
				: null;
		// EventEngine decides what the death means for the current event, and handle carries out
		// the signals.
		handle(EventEngine.onDeath(state, p.getStringUUID(), killer),
				System.currentTimeMillis());
	}

	/** После возрождения вернуть вещи и, если нужно, вернуть на ивент или на прежнее место. */
	public static void onRespawn(ServerPlayer p) {
		if (server == null) {
			return;
		}
		// Equalised health from a battle is removed on every respawn, before anything else.
		EventHealth.clear(p);
		String selfUuid = p.getStringUUID();
		boolean eliminated = state != null && state.is("OPEN")
				&& state.dead.contains(selfUuid);
		EventState.Pos pend = pendingReturns.get(selfUuid);
		// The first branch covers players neither eliminated nor waiting for a return, and waiting
		// players who are still participants.
		if (!eliminated && (pend == null
				|| state != null && state.participants.contains(selfUuid))) {
			// Open-event participants and anyone during a battle keep their swapped items here for
			// the checks further down.
			boolean keepsForEvent = state != null
					&& (state.is("OPEN") && state.participants.contains(selfUuid)
							|| state.is("BATTLE"));
			if (!keepsForEvent && !kitActive(p.getUUID())
					&& EventInventory.swapped(p.getUUID())) {
				EventInventory.leave(p);
				p.sendSystemMessage(McText.line("&7[Охота] Твои вещи возвращены после возрождения."));
			}
			// The current hunt target does not get stripped gear back.
			boolean hunted = state != null && state.is("HUNT")
					&& p.getStringUUID().equals(state.targetUuid);
			if (!hunted && EventGear.has(p.getUUID()) && EventGear.restore(p) > 0) {
				p.sendSystemMessage(McText.line("&7[Охота] Тебе возвращены снятые на время охоты предметы."));
			}
			// Dying in a battle returns the player's own items straight away, and the player does
			// not go back to the arena.
			if (state != null && state.is("BATTLE")
					&& EventInventory.swapped(p.getUUID())) {
				// Умер в битве — выбыл, вещи возвращаем сразу
				EventInventory.leave(p);
				kitHolders.remove(p.getUUID());
				p.sendSystemMessage(McText.line("&7[Битва] Ты выбыл — твои вещи возвращены."));
				return;
			}
			if (state != null && state.is("OPEN")
					&& state.participants.contains(p.getStringUUID())) {
				// A participant whose items were never swapped needs nothing on respawn.
				if (!EventInventory.swapped(p.getUUID())) {
					return;
				}
				ServerLevel level = level(state.point.dim);
				// With respawnToEvent on, the player returns to the point with a fresh kit, or
				// with their own items when the event has no kit that loads.
				if (ModConfig.get().events.respawnToEvent && level != null) {
					// Возвращаем на ивент со свежим набором
					ListTag kit = state.kit == null ? null
							: EventKit.load(state.kit);
					if (kit != null) {
						EventInventory.giveKit(p, kit);
					} else {
						EventInventory.leave(p);
						kitHolders.remove(p.getUUID());
					}
					teleport(p, level, state.point);
				} else {
					// Otherwise the player leaves the event; releaseParticipant with back false
					// drops the saved spot and does not teleport.
					state.participants.remove(p.getStringUUID());
					releaseParticipant(p, false);
					save();
					p.sendSystemMessage(
							McText.line("&7[Ивент] Ты выбыл с ивента, твои вещи возвращены."));
				}
			}
			return;
		}

		// Выбывший или ожидающий возврата: возвращаем вещи и прежнее место
		if (EventInventory.swapped(p.getUUID())) {
			// Covers eliminated open-event players and anyone with a pending return from an ended
			// event.
			EventInventory.leave(p);
			kitHolders.remove(p.getUUID());
		}
		// Eliminated players take their spot from the live state, and others from pendingReturns;
		// both are removed here, so the return happens once.
		EventState.Pos pos = eliminated ? state.returns.remove(selfUuid) : pendingReturns.remove(selfUuid);
		if (eliminated) {
			state.dead.remove(selfUuid);
		}
		// Without returnOnEnd, or with a missing level, the player stays at the respawn point.
		ServerLevel back = pos == null || !ModConfig.get().events.returnOnEnd
				? null
				: level(pos.dim);
		if (back != null) {
			teleport(p, back, pos);
		}
		p.sendSystemMessage(McText.line("&7[Ивент] Ты выбыл с ивента"
				+ (back != null ? " — возвращён на прежнее место" : "") + ". Твои вещи на месте."));
		save();
	}

	/** Сражается ли игрок сейчас на ивенте. */
	private static boolean fighter(ServerPlayer p) {
		// Decides whether keepInventoryNoKit applies at death: any open-event participant, a
		// living team member in an ACTIVE battle, or the hunt target.
		if (state == null) {
			return false;
		}
		String uuid = p.getStringUUID();
		if (state.is("OPEN")) {
			return state.participants.contains(uuid);
		}
		if (state.is("BATTLE")) {
			return "ACTIVE".equals(state.phase) && state.teams.containsKey(uuid)
					&& !state.dead.contains(uuid);
		}
		if (state.is("HUNT")) {
			return uuid.equals(state.targetUuid);
		}
		return false;
	}

	/** Блокировать ли урон {@code attacker} → {@code victim}. */
	public static boolean blockDamage(ServerPlayer victim, ServerPlayer attacker) {
		// Returns true to block. In an open event, damage between two participants is blocked
		// while PvP is off; any other pair is allowed.
		if (state != null && state.is("OPEN")) {
			// Между участниками урона нет, пока не включён PvP
			return !state.pvp && state.participants.contains(victim.getStringUUID())
					&& state.participants.contains(attacker.getStringUUID());
		}
		if (state != null && state.is("BATTLE")) {
			// До старта боя участники друг друга не бьют; в бою своих — только с friendlyFire
			if ("SETUP".equals(state.phase)) {
				return state.participants.contains(victim.getStringUUID())
						&& state.participants.contains(attacker.getStringUUID());
			}
			// Anyone without a team is never blocked in a running battle.
			String a = state.teams.get(attacker.getStringUUID());
			String v = state.teams.get(victim.getStringUUID());
			if (a == null || v == null) {
				return false;
			}
			// In PREP all hits between fighters are blocked. In ACTIVE only same-team hits are
			// blocked, and only when friendlyFire is off.
			return "PREP".equals(state.phase) || "SETUP".equals(state.phase)
					|| a.equals(v) && !ModConfig.get().events.friendlyFire;
		}
		return false;
	}

	/** Таймеры ивента, его сигналы, бары и периодическое сохранение. */
	public static void tick(MinecraftServer s) {
		// The server reference is refreshed on every call.
		server = s;
		if (state == null) {
			return;
		}
		ticks++;
		long now = System.currentTimeMillis();
		// The engine advances timers and returns signals; handle may call cleanup, so state is
		// checked again afterwards.
		handle(EventEngine.tick(state, now, onlineUuids(), settings()), now);
		if (state == null) {
			return; // таймер сам завершил событие
		}

		if (state.is("HUNT")) {
			ServerPlayer target = online(state.targetUuid);
			if (target != null) {
				// Снова снимаем запрещённые предметы, если цель их взяла
				List<String> strip = ModConfig.get().events.stripItems;
				if (!strip.isEmpty()) {
					EventGear.strip(target, strip);
				}
				// The glow is re-added every GLOW_EVERY calls instead of on every call.
				if (ModConfig.get().events.glowing && ticks % GLOW_EVERY == 0) {
					target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false));
				}
			}
		}

		// Bars are redrawn on every call, but saving happens only every SAVE_EVERY calls.
		updateBars(now);
		if (ticks % SAVE_EVERY == 0) {
			save();
		}
	}

	private static void handle(List<EventEngine.Sig> signals, long now) {
		for (EventEngine.Sig sig : signals) {
			// A previous signal may have ended the event through cleanup, so the rest are dropped
			// once state is null.
			if (state == null) {
				return;
			}
			// s keeps the state for the whole signal, so messages can still use it after cleanup
			// has nulled the field.
			EventState s = state;
			switch (sig.kind()) {
				case PREP_WARN -> {
					// PREP_WARN is shared by battles and hunts; sig.n() is the number of seconds
					// left.
					String what = s.is("BATTLE") ? "боя"
							: "охоты на &e" + s.targetName + "&f";
					say("&6&l[" + (s.is("BATTLE") ? s.title : "Охота") + "] &fДо начала " + what
							+ " осталось &e" + sig.n() + " сек.");
				}
				case HUNT_STARTED -> {
					StringBuilder text = new StringBuilder(
							"&c&l[Охота] &fОхота на &e" + s.targetName + "&f началась! Найди и победи цель.");
					if (s.surviveTotalMs > 0L) {
						text.append("\n&7Продержится &e").append(EventEngine.mmss(s.surviveTotalMs))
								.append("&7 — цель победит.");
					}
					say(text.toString());
					title("&c&lОхота началась", "&e" + s.targetName);
					save();
				}
				case TARGET_DIED -> {
					StringBuilder text = new StringBuilder("&a&l[Охота] &e" + s.targetName
							+ "&f побеждён" + (sig.text().isEmpty() ? ""
									: " игроком &e" + sig.text() + "&f")
							+ "! Охота завершена.");
					if (!s.reward.isBlank()) {
						text.append("\n&7Награда: &a").append(s.reward);
					}
					say(text.toString());
					title("&a&lЦель побеждена", "&e" + s.targetName);
					cleanup(true);
				}
				case TARGET_SURVIVED -> {
					StringBuilder text = new StringBuilder("&a&l[Охота] &e" + s.targetName
							+ "&f выжил! Победа цели.");
					if (!s.reward.isBlank()) {
						text.append("\n&7Награда: &a").append(s.reward);
					}
					say(text.toString());
					title("&a&lЦель выжила", "&e" + s.targetName);
					cleanup(true);
				}
				case TARGET_GONE -> {
					say("&c&l[Охота] &e" + s.targetName
							+ "&f не вернулся в игру — охота отменена.");
					cleanup(true);
				}
				case FREE_ENDED -> {
					say("&a&l[Ивент] &fИвент «" + s.title + "» завершён!");
					title("&a&lИвент завершён", "&f" + s.title);
					cleanup(true);
				}
				case BATTLE_STARTED -> {
					if (!s.bets.isEmpty()) {
						say("&6[Ставки] &fСтавки закрыты. Банк: &e" + (pool("red") + pool("blue"))
								+ " алм.&f — " + betOdds());
					}
					say("&c&l[" + s.title + "] &fБой начался!");
					title("&c&lБой!", "&cКрасные &7vs &9Синие");
					save();
				}
				case ELIMINATED ->
					say("&7[" + s.title + "] &e" + sig.text() + "&7 выбывает.");
				case BATTLE_WON -> {
					String team = sig.text();
					StringBuilder text = new StringBuilder();
					// An empty team means a draw. settleBets then refunds everything, since ""
					// matches neither red nor blue.
					if (team.isEmpty()) {
						text.append("&7[").append(s.title).append("] Ничья — никого не осталось.");
					} else {
						text.append("&a&l[").append(s.title).append("] &fПобеждают &")
								.append("red".equals(team) ? "cКрасные" : "9Синие")
								.append("&f: &e").append(names(team)).append("&f!");
						if (!s.reward.isBlank()) {
							text.append("\n&7Награда победившей команде: &a").append(s.reward);
						}
						title("&a&lПобеда!", "red".equals(team) ? "&cКрасные" : "&9Синие");
					}
					say(text.toString());
					// Bets are settled before cleanup, which reads the battle state to restore
					// players.
					settleBets(team);
					cleanup(true);
				}
				case WINDOW_CLOSED -> {
					say("&7[Ивент] Вход на ивент «" + s.title + "» закрыт. Участников: &e"
							+ s.participants.size());
					save();
				}
				case REMINDER -> {
					// Battles and open events share the reminder signal but get different texts.
					if (s.is("BATTLE")) {
						announceBattleRegistration(false);
						continue;
					}
					announceOpen(false);
				}
				default -> {
				}
			}
		}
	}

	// --- завершение ---

	private static void cleanup(boolean announceReturn) {
		// Steps in order: remove bars, release the hunt target, restore open-event and battle
		// players, refund bets left, then clear and save the state.
		EventState s = state;
		if (s == null) {
			return;
		}
		removeBars();

		if (s.is("HUNT")) {
			ServerPlayer target = online(s.targetUuid);
			if (target != null) {
				releaseTarget(target);
			}
		}
		if (s.is("OPEN")) {
			boolean back = ModConfig.get().events.returnOnEnd;
			// Online living participants are restored now; dead or offline ones with a saved spot
			// go to pendingReturns.
			for (String uuid : new ArrayList<>(s.participants)) {
				ServerPlayer p = online(uuid);
				EventState.Pos pos = s.returns.get(uuid);
				// A dead participant gets items and place at respawn (pendingReturns), as in a battle.
				if (p != null && !p.isDeadOrDying()) {
					releaseParticipant(p, back);
					if (announceReturn) {
						p.sendSystemMessage(McText.line("&7[Ивент] Ивент завершён"
								+ (back ? " — ты возвращён на прежнее место." : ".") + " Твои вещи на месте."));
					}
				} else if (back && pos != null) {
					pendingReturns.put(uuid, pos);
				}
			}
			// Выбывших, ещё не возродившихся, вернём на место при следующем входе
			for (String uuid : s.dead) {
				EventState.Pos pos = s.returns.get(uuid);
				if (back && pos != null) {
					pendingReturns.put(uuid, pos);
				}
			}
		}
		if (s.is("BATTLE")) {
			boolean back = ModConfig.get().events.returnOnEnd;
			// Всем бойцам снимаем уравненное здоровье и возвращаем вещи
			Set<String> everyone = new HashSet<>(s.participants);
			everyone.addAll(s.teams.keySet());
			for (String uuid : everyone) {
				ServerPlayer p = online(uuid);
				if (p != null) {
					EventHealth.clear(p);
				}
				EventState.Pos pos = s.returns.get(uuid);
				if (p != null && !p.isDeadOrDying()) {
					releaseParticipant(p, back);
					p.sendSystemMessage(McText.line("&7[" + s.title + "] Бой окончен"
							+ (back && pos != null ? " — ты возвращён на прежнее место." : ".")
							+ (EventInventory.swapped(p.getUUID()) ? "" : " Твои вещи на месте.")));
				} else if (back && pos != null) {
					pendingReturns.put(uuid, pos);
				}
			}
		}
		// Оставшиеся ставки возвращаем
		if (!s.bets.isEmpty()) {
			// Runs when the battle ended without BATTLE_WON, such as a stop, a finish or an end
			// without a winner; every bet is then refunded.
			settleBets(null);
		}
		LOGGER.info("[ArgonMod] Ивент «{}» ({}) завершён", s.title, s.type);
		// State is set to null before saving, so the file records that no event is running.
		state = null;
		save();
	}

	// --- охота: правила ---

	private static void applyTargetRestrictions(ServerPlayer target) {
		// Stripped items are kept by EventGear, and a message tells the target how many were
		// taken.
		List<String> strip = ModConfig.get().events.stripItems;
		if (!strip.isEmpty()) {
			int n = EventGear.strip(target, strip);
			if (n > 0) {
				target.sendSystemMessage(McText.line("&6[Охота] &fНа время охоты у тебя сняты предметы для полёта ("
						+ n + "). Они вернутся после её окончания."));
			}
		}
		if (ModConfig.get().events.glowing) {
			target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false));
		}
	}

	private static void releaseTarget(ServerPlayer target) {
		// The glow is removed even from a dead target. Gear is restored only to a living one; a
		// dead target gets it back on respawn through onRespawn.
		target.removeEffect(MobEffects.GLOWING);
		if (target.isDeadOrDying()) {
			return;
		}
		if (EventGear.restore(target) > 0) {
			target.sendSystemMessage(McText.line("&7[Охота] Тебе возвращены снятые на время охоты предметы."));
		}
	}

	// --- боссбары ---

	private static void removeBars() {
		// Each bar drops its viewers before its reference is cleared, so no client keeps an
		// orphaned bar.
		if (mainBar != null) {
			mainBar.removeAllPlayers();
			mainBar = null;
		}
		if (surviveBar != null) {
			surviveBar.removeAllPlayers();
			surviveBar = null;
		}
		if (redBar != null) {
			redBar.removeAllPlayers();
			redBar = null;
		}
		if (blueBar != null) {
			blueBar.removeAllPlayers();
			blueBar = null;
		}
		if (betBar != null) {
			betBar.removeAllPlayers();
			betBar = null;
		}
	}

	/** Пересобрать зрителей всех активных баров. */
	private static void syncAllBars() {
		// The array holds the current references; absent bars are null and skipped.
		for (ServerBossEvent b : new ServerBossEvent[] { mainBar, surviveBar, redBar, blueBar, betBar }) {
			if (b != null) {
				syncViewers(b);
			}
		}
	}

	private static void addToBars(ServerPlayer p) {
		// Skips everything when there is no event.
		if (!viewer(p.getStringUUID())) {
			return;
		}
		if (mainBar != null) {
			mainBar.addPlayer(p);
		}
		if (surviveBar != null) {
			surviveBar.addPlayer(p);
		}
		if (redBar != null) {
			redBar.addPlayer(p);
		}
		if (blueBar != null) {
			blueBar.addPlayer(p);
		}
		if (betBar != null) {
			betBar.addPlayer(p);
		}
	}

	private static void removeFromBars(ServerPlayer p) {
		// Removes the player from every existing bar; viewer() is not consulted here.
		if (mainBar != null) {
			mainBar.removePlayer(p);
		}
		if (surviveBar != null) {
			surviveBar.removePlayer(p);
		}
		if (redBar != null) {
			redBar.removePlayer(p);
		}
		if (blueBar != null) {
			blueBar.removePlayer(p);
		}
		if (betBar != null) {
			betBar.removePlayer(p);
		}
	}

	/** Видит ли игрок бары: пока идёт ивент — все. */
	private static boolean viewer(String uuid) {
		// Every online player is a viewer while an event exists; the answer depends only on that.
		return state != null;
	}

	private static ServerBossEvent bar(ServerBossEvent current, BossEvent.BossBarColor color,
			BossEvent.BossBarOverlay overlay) {
		// Colour and overlay are used only when a bar is first made, which is why updateHunt and
		// updateBattle set them again when they reuse a bar across phases.
		ServerBossEvent bar = current != null ? current : new ServerBossEvent(Component.literal(""), color, overlay);
		syncViewers(bar);
		return bar;
	}

	private static void syncViewers(ServerBossEvent bar) {
		// Players who should not see the bar are removed and the wanted ones are added; repeated
		// adds rely on ServerBossEvent ignoring a player it already has.
		Set<ServerPlayer> want = new HashSet<>();
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (viewer(p.getStringUUID())) {
				want.add(p);
			}
		}
		for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
			if (!want.contains(p)) {
				bar.removePlayer(p);
			}
		}
		for (ServerPlayer p : want) {
			bar.addPlayer(p);
		}
	}

	private static void updateBars(long now) {
		EventState s = state;
		if (s == null) {
			return;
		}
		// Each event type keeps its own bars. Types not listed here show none.
		switch (s.type) {
			case "HUNT" -> updateHunt(s, now);
			case "FREE" -> {
				mainBar = bar(mainBar, BossEvent.BossBarColor.BLUE,
						BossEvent.BossBarOverlay.PROGRESS);
				if (s.endsAt > 0L) {
					// The remaining time is clamped at 0, so the bar never shows a negative time.
					long left = Math.max(0L, s.endsAt - now);
					mainBar.setName(
							McText.line("&b" + s.title + " &7— осталось &f" + EventEngine.mmss(left)));
					mainBar.setProgress(EventEngine.frac(left, s.totalMs));
				} else {
					mainBar.setName(McText.line("&b" + s.title));
					mainBar.setProgress(1.0F);
				}
			}
			case "BATTLE" -> updateBattle(s, now);
			case "OPEN" -> {
				mainBar = bar(mainBar, BossEvent.BossBarColor.GREEN,
						BossEvent.BossBarOverlay.PROGRESS);
				StringBuilder name = new StringBuilder("&a" + s.title + " &7| &f" + s.participants.size()
						+ " &7уч. | PvP: " + (s.pvp ? "&cвкл" : "&aвыкл")
						+ (s.elimination ? " &7| &cвыбывание" : ""));
				if (s.joinOpen) {
					name.append(" &7| вход: &e/event join");
					if (s.endsAt > 0L) {
						name.append(" &7(&f").append(EventEngine.mmss(Math.max(0L, s.endsAt - now))).append("&7)");
					}
					// With a timed window the fill shows the share of the window left; otherwise
					// the bar stays full.
					mainBar.setProgress(s.endsAt > 0L ? EventEngine.frac(s.endsAt - now, s.totalMs) : 1.0F);
				} else {
					name.append(" &7| вход закрыт");
					mainBar.setProgress(1.0F);
				}
				mainBar.setName(McText.line(name.toString()));
			}
			default -> {
				/* прочие типы — бары не используют */ }
		}
	}

	private static void updateHunt(EventState s, long now) {
		ServerPlayer target = online(s.targetUuid);

		if ("PREP".equals(s.phase)) {
			mainBar = bar(mainBar, BossEvent.BossBarColor.YELLOW,
					BossEvent.BossBarOverlay.PROGRESS);
			long left = Math.max(0L, s.prepUntil - now);
			// The same mainBar object can be reused from another phase, so colour and overlay are
			// reset here.
			mainBar.setColor(BossEvent.BossBarColor.YELLOW);
			mainBar.setOverlay(BossEvent.BossBarOverlay.PROGRESS);
			mainBar.setName(McText.line("&eПодготовка: &f" + s.targetName
					+ " &e— охота через &f" + EventEngine.mmss(left)));
			mainBar.setProgress(EventEngine.frac(left, s.prepTotalMs));
			return;
		}

		mainBar = bar(mainBar, BossEvent.BossBarColor.RED,
				BossEvent.BossBarOverlay.NOTCHED_20);
		mainBar.setColor(BossEvent.BossBarColor.RED);
		mainBar.setOverlay(BossEvent.BossBarOverlay.NOTCHED_20);
		// An offline target shows an empty bar.
		if (target == null) {
			mainBar.setName(McText.line("&c" + s.targetName + " &7— не в сети"));
			mainBar.setProgress(0.0F);
			lastHuntText = null; // сбросить, чтобы при возврате цели обновить бар
		} else {
			updateHuntName(s, target);
		}

		if (s.surviveTotalMs > 0L) {
			surviveBar = bar(surviveBar, BossEvent.BossBarColor.PURPLE,
					BossEvent.BossBarOverlay.PROGRESS);
			// surviveUntil 0 means the survival clock is paused, and surviveLeftMs then holds the
			// time left.
			long left = s.surviveUntil > 0L ? Math.max(0L, s.surviveUntil - now) : s.surviveLeftMs;
			surviveBar.setName(McText.line("&dВыживание: осталось &f" + EventEngine.mmss(left)
					+ (s.surviveUntil == 0L ? " &7(пауза: цель не в сети)" : "")));
			surviveBar.setProgress(EventEngine.frac(left, s.surviveTotalMs));
		}
	}

	/** Дуэль — битва двоих: лимит 2 или по одному игроку в каждой команде. */
	private static boolean isDuel(EventState s) {
		// A battle counts as a duel by limit 2, or by exactly one player on each side whatever the
		// limit.
		return s.is("BATTLE") && (s.limit == 2|| EventEngine.size(s, "red") == 1 && EventEngine.size(s, "blue") == 1);
	}

	private static void dropTeamBars() {
		if (redBar != null) {
			redBar.removeAllPlayers();
			redBar = null;
		}
		if (blueBar != null) {
			blueBar.removeAllPlayers();
			blueBar = null;
		}
	}

	/** Первый игрок команды — её дуэлянт. */
	private static String duelist(EventState s, String team) {
		// Returns the first team entry found for that side, or null when the side is empty.
		for (Map.Entry<String, String> e : s.teams.entrySet()) {
			if (team.equals(e.getValue())) {
				return e.getKey();
			}
		}
		return null;
	}

	private static void duelBar(ServerBossEvent bar, EventState s, String uuid, String color) {
		String name = uuid == null ? "?" : s.names.getOrDefault(uuid, uuid);
		ServerPlayer p = uuid == null ? null : online(uuid);
		if (uuid != null && s.dead.contains(uuid)) {
			bar.setName(McText.line("&8&m" + name + "&r &8— выбыл"));
			bar.setProgress(0.0F);
		} else if (p == null) {
			bar.setName(McText.line(color + name + " &7— не в сети"));
			bar.setProgress(0.0F);
		} else {
			// Health ratio sets fill and colour: 7 of 20 gives 0.35, which is yellow; above 0.5 is
			// green and 0.25 or below is red.
			float hp = p.getHealth();
			// Max health is at least 1, so the division never uses zero.
			float max = Math.max(1.0F, p.getMaxHealth());
			float ratio = Math.max(0.0F, Math.min(1.0F, hp / max));
			String hpColor = ratio > 0.5F ? "&a" : ratio > 0.25F ? "&e" : "&c";
			bar.setName(McText.line(color + name + " &7| " + hpColor + "ХП " + Math.round(hp) + "/" + Math.round(max)));
			bar.setProgress(ratio);
		}
	}

	/** Дуэль: по бару на каждого дуэлянта с его здоровьем. */
	private static void updateDuelBars(EventState s) {
		// Duel bars use the notched overlay, unlike the plain team bars in updateTeamBars.
		redBar = bar(redBar, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20);
		blueBar = bar(blueBar, BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_20);
		duelBar(redBar, s, duelist(s, "red"), "&c");
		duelBar(blueBar, s, duelist(s, "blue"), "&9");
	}

	/** Состав команды; выбывшие зачёркнуты. */
	private static String roster(EventState s, String team) {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> e : s.teams.entrySet()) {
			if (!team.equals(e.getValue())) {
				continue;
			}
			if (out.length() > 0) {
				out.append("&7, ");
			}
			String name = s.names.getOrDefault(e.getKey(),e.getKey());
			// Eliminated members are shown grey and struck through.
			out.append(s.dead.contains(e.getKey()) ? "&8&m" + name + "&r" : "&f" + name);
		}
		return out.length() == 0 ? "&7—" : out.toString();
	}

	/** Бары команд: состав и доля живых. */
	private static void updateTeamBars(EventState s) {
		redBar = bar(redBar, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
		blueBar = bar(blueBar, BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
		redBar.setName(McText.line("&cКрасные: " + roster(s, "red")));
		blueBar.setName(McText.line("&9Синие: " + roster(s, "blue")));
		// Sizes are at least 1, so an empty team shows 0 instead of dividing by zero; 2 alive out
		// of 4 gives 0.5.
		int redSize = Math.max(1, EventEngine.size(s, "red"));
		int blueSize= Math.max(1,EventEngine.size(s, "blue"));
		redBar.setProgress((float) EventEngine.alive(s, "red") / redSize);
		blueBar.setProgress((float) EventEngine.alive(s, "blue") / blueSize);
	}

	/** Обновить бар цели охоты: здоровье и координаты. */
	private static void updateHuntName(EventState s, ServerPlayer target) {
		// Does nothing until updateHunt has created mainBar.
		if (mainBar == null) {
			return;
		}
		float hp = target.getHealth();
		float max = Math.max(1.0F, target.getMaxHealth());
		float ratio = Math.max(0.0F, Math.min(1.0F, hp / max));
		String hpColor = ratio > 0.5F ? "&a" : ratio > 0.25F ? "&e" : "&c";
		// The text includes health and position, so it changes whenever the target moves a whole
		// block.
		String text = "&c" + s.targetName + " &7| " + hpColor + "ХП " + Math.round(hp)
				+ "/" + Math.round(max) + " &7| &f" + where(target);
		// Имя бара меняем только при изменении текста
		if (!text.equals(lastHuntText)) {
			lastHuntText = text;
			mainBar.setName(McText.line(text));
		}
		mainBar.setProgress(ratio);
	}

	/** Частое обновление здоровья на барах дуэли и охоты. */
	public static void fastTick() {
		// Only ACTIVE events are handled: duel health bars, or the hunt target's bar.
		EventState s = state;
		if (s == null || !"ACTIVE".equals(s.phase)) {
			return;
		}
		if (s.is("BATTLE") && isDuel(s)) {
			updateDuelBars(s);
			return;
		}
		if (mainBar == null || !s.is("HUNT")) {
			return;
		}
		ServerPlayer target = online(s.targetUuid);
		if (target != null) {
			updateHuntName(s, target);
		}
	}

	/** Бары битвы по её фазам. */
	private static void updateBattle(EventState s, long now) {
		// During SETUP the main bar shows registration only while joining is open, and team bars
		// only for a duel that already has sides.
		if ("SETUP".equals(s.phase)) {
			// Набор игроков
			if (s.joinOpen) {
				mainBar = bar(mainBar, BossEvent.BossBarColor.GREEN,
						BossEvent.BossBarOverlay.PROGRESS);
				mainBar.setName(McText.line("&cБитва: набор игроков &7| &f" + s.participants.size()
						+ (s.limit > 0 ? "/" + s.limit : "") + " &7уч. | вход: &e/event join"
						+ (s.kit != null ? " &7| набор: &f" + s.kit : "")));
				mainBar.setProgress(1.0F);
			} else if (mainBar != null) {
				mainBar.removeAllPlayers();
				mainBar = null;
			}
			if (isDuel(s) && !s.teams.isEmpty()) {
				// у дуэли стороны известны заранее — показываем составы
				updateTeamBars(s);
			} else {
				dropTeamBars();
			}
			updateBetBar(s);
			return;
		}
		// Duel health bars appear only in ACTIVE. During PREP a duel still shows team rosters.
		if (isDuel(s) && "ACTIVE".equals(s.phase)) {
			updateDuelBars(s);
		} else {
			updateTeamBars(s);
		}
		updateBetBar(s);
		if ("PREP".equals(s.phase)) {
			mainBar = bar(mainBar, BossEvent.BossBarColor.YELLOW,
					BossEvent.BossBarOverlay.PROGRESS);
			long left = Math.max(0L, s.prepUntil - now);
			mainBar.setColor(BossEvent.BossBarColor.YELLOW);
			mainBar.setName(
					McText.line("&e" + s.title + ": бой через &f" + EventEngine.mmss(left)));
			mainBar.setProgress(EventEngine.frac(left, s.prepTotalMs));
			return;
		}

		mainBar = bar(mainBar, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
		mainBar.setColor(BossEvent.BossBarColor.RED);
		int red = EventEngine.alive(s, "red");
		int blue = EventEngine.alive(s, "blue");
		mainBar.setName(McText.line("&cКрасные &f" + red + " &7: &f" + blue + " &9Синие"));
		// Fill is red's share of living fighters: 3 red against 1 blue gives 0.75; with nobody
		// alive it is 0.
		mainBar.setProgress(red + blue == 0 ? 0.0F : (float) red / (red + blue));
	}

	// --- утилиты ---

	/**
	 * Координаты игрока и название мира. Если загружен Sable, берутся мировые
	 * координаты; после сбоя Sable — обычные.
	 */
	private static String where(ServerPlayer p) {
		// Plain entity coordinates are the fallback.
		double x = p.getX();
		double y = p.getY();
		double z = p.getZ();
		// The compat call runs only while ModList reports the mod as loaded; the first exception
		// sets sableBroken, and it is never called again until restart.
		if (!sableBroken && ModList.get().isLoaded("sable")) {
			try {
				Vec3 v = SableCompat.worldPos(p);
				x = v.x;
				y = v.y;
				z = v.z;
			} catch (Throwable t) {
				sableBroken = true;
			}
		}
		// Uses only the path of the dimension id, so dimensions from other namespaces show their
		// bare path.
		String dim = p.level().dimension().location().getPath();
		String name = switch (dim) {
			case "overworld" -> "Верхний мир";
			case "the_nether" -> "Незер";
			case "the_end" -> "Энд";
			default -> dim;
		};
		return Math.round(x) + " " + Math.round(y) + " " + Math.round(z) + " (" + name + ")";
	}

	/** Находится ли игрок на летательном аппарате Sable. */
	private static boolean onSubLevel(ServerPlayer p) {
		// Returns false when the mod is absent or its compat has already failed, so such players
		// are never blocked.
		if (sableBroken || !ModList.get().isLoaded("sable")) {
			return false;
		}
		try {
			return SableCompat.onSubLevel(p);
		} catch (Throwable t) {
			sableBroken = true;
			return false;
		}
	}

	private static void say(String text) {
		// Each line goes to every player as a system message, not shown in the action bar.
		for (MutableComponent line : McText.lines(text)) {
			server.getPlayerList().broadcastSystemMessage(line, false);
		}
	}

	private static void title(String big, String sub) {
		// Titles can be turned off in config; chat messages still go out.
		if (!ModConfig.get().events.titles) {
			return;
		}
		PlayerList list = server.getPlayerList();
		// The animation packet comes first, then the subtitle before the title, so both show
		// together: fade in 10, stay 70, fade out 20 ticks.
		list.broadcastAll(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
		list.broadcastAll(new ClientboundSetSubtitleTextPacket(McText.line(sub == null ? "" : sub)));
		list.broadcastAll(new ClientboundSetTitleTextPacket(McText.line(big)));
	}

	// --- позиции ---

	private static EventState.Pos posOf(ServerPlayer p) {
		EventState.Pos pos = new EventState.Pos();
		// Stores the full dimension id with its namespace, which level() parses back, unlike the
		// short path used in where().
		pos.dim = p.level().dimension().location().toString();
		pos.x = p.getX();
		pos.y = p.getY();
		pos.z = p.getZ();
		pos.yaw = p.getYRot();
		pos.pitch = p.getXRot();
		return pos;
	}

	private static ServerLevel level(String dim) {
		if (dim == null) {
			return null;
		}
		try {
			// Malformed ids throw in ResourceLocation.parse; that case and unknown dimensions both
			// give null.
			return server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dim)));
		} catch (Exception e) {
			return null;
		}
	}

	private static void teleport(ServerPlayer p, ServerLevel level, EventState.Pos pos) {
		p.stopRiding(); // сначала спешиваем
		// Passing a ServerLevel lets the teleport cross dimensions, keeping the stored facing.
		p.teleportTo(level, pos.x, pos.y, pos.z, pos.yaw, pos.pitch);
	}

	// --- тексты статуса ---

	public static List<String> statusLines() {
		List<String> lines = new ArrayList<>();
		// With no event, the status still reports the kit chosen for the next open event.
		if (state == null) {
			lines.add("&7Сейчас ивента нет."
					+ (pendingKit != null
							? " Набор для следующего открытого ивента: &e" + pendingKit
							: ""));
			return lines;
		}
		EventState s = state;
		long now = System.currentTimeMillis();
		lines.add("&6Ивент «&e" + s.title + "&6»: " + typeName(s.type) + ", ведёт &e" + s.host);
		switch (s.type) {
			case "HUNT" -> {
				lines.add("&7Цель: &f" + s.targetName + " &7— "
						+ (online(s.targetUuid) == null ? "не в сети" : "в сети"));
				if ("PREP".equals(s.phase)) {
					lines.add("&7Подготовка: ещё &e" + EventEngine.mmss(s.prepUntil - now));
				} else {
					lines.add("&7Идёт охота." + (s.surviveTotalMs > 0L
							? " Выживание: &e" + EventEngine.mmss(s.surviveUntil > 0L ? s.surviveUntil - now : s.surviveLeftMs)
							: ""));
				}
			}
			case "FREE" -> lines.add(s.endsAt > 0L
					? "&7Осталось: &e" + EventEngine.mmss(s.endsAt - now)
					: "&7Без срока.");
			case "BATTLE" -> {
				if ("SETUP".equals(s.phase)) {
					lines.add("&7Набор игроков: " + (s.joinOpen ? "&aоткрыт" : "&cзакрыт") + "&7, в списке: &e"
							+ s.participants.size() + (s.limit > 0 ? "&7 из &e" + s.limit : "")
							+ "&7, назначено вручную: &e" + s.manual.size()
							+ "&7. Набор предметов: &e" + (s.kit == null ? "нет" : s.kit)
							+ (!s.joinOpen && !s.manual.isEmpty()
									? "&7. Вход закрыт — дерутся только назначенные вручную."
									: "&7. Остальных распределит автоматика при старте."));
				}
				// The stage line shows the raw phase name, along with team names and living
				// counts.
				lines.add("&7Стадия: &e" + s.phase + "&7. &cКрасные&7: " + names("red") + " ("
						+ EventEngine.alive(s, "red") + " жив.) — &9Синие&7: " + names("blue") + " ("
						+ EventEngine.alive(s, "blue") + " жив.)");
				lines.add("&7Точки: &cкрасные "
						+ (s.pointRed == null ? "не заданы"
								: Math.round(s.pointRed.x) + " " + Math.round(s.pointRed.y) + " "
										+ Math.round(s.pointRed.z))
						+ " &7| &9синие " + (s.pointBlue == null ? "не заданы"
								: Math.round(s.pointBlue.x) + " " + Math.round(s.pointBlue.y) + " "
										+ Math.round(s.pointBlue.z)));
				if ("PREP".equals(s.phase)) {
					lines.add("&7До боя: &e" + EventEngine.mmss(s.prepUntil - now));
				}
			}
			case "OPEN" -> {
				lines.add("&7Вход: " + (s.joinOpen
						? "&aоткрыт" + (s.endsAt > 0L ? " ещё &e" + EventEngine.mmss(s.endsAt - now) : "")
						: "&cзакрыт")
						+ "&7. Участников: &e" + s.participants.size()
						+ "&7. Набор: &e" + (s.kit == null ? "нет" : s.kit)
						+ "&7. PvP: " + (s.pvp ? "&cвключено" : "&aвыключено")
						+ "&7. Выбывание: " + (s.elimination ? "&cвкл" : "&7выкл"));
				if (s.point != null) {
					lines.add("&7Точка: &f" + Math.round(s.point.x) + " " + Math.round(s.point.y) + " "
							+ Math.round(s.point.z) + " &7(" + s.point.dim + ")");
				}
			}
			default -> {
			}
		}
		if (!s.reward.isBlank()) {
			lines.add("&7Награда: &a" + s.reward);
		}
		return lines;
	}

	/** Участники с отметкой, кто сейчас в сети. */
	public static List<String> participantLines() {
		List<String> lines = new ArrayList<>();
		if (state == null) {
			lines.add("&7Сейчас нет ивента.");
			return lines;
		}
		Set<String> on = onlineUuids();
		// Each line is marked online or offline from one snapshot.
		for (String uuid : state.participants) {
			boolean here = on.contains(uuid);
			lines.add((here ? "&a● &f" : "&7○ &7") + state.names.getOrDefault(uuid, uuid));
		}
		if (lines.isEmpty()) {
			lines.add("&7Пока никого.");
		}
		return lines;
	}

	private static String typeName(String type) {
		// Unknown types are shown as their raw string.
		return switch (type) {
			case "HUNT" -> "охота";
			case "FREE" -> "ивент без цели";
			case "BATTLE" -> "дуэль/битва";
			case "OPEN" -> "открытый ивент";
			default -> type;
		};
	}
}
