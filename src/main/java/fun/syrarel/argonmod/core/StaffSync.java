package fun.syrarel.argonmod.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** «Должности на сайте → группы в LuckPerms»: берёт с сайта назначения
 *  ник → группа и приводит игроков в соответствие через LuckPerms. Мягко:
 *  снимает только «управляемые» сайтом группы; напрямую назначенные в игре
 *  группы не трогает. Запуск — при смене версии назначений на сайте либо
 *  если с последнего прогона прошло больше 10 минут. Режим (off/preview/apply)
 *  и область берутся из конфига. */
public final class StaffSync {

	private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
	/**
	 * Ten minutes in milliseconds. A run older than this is repeated even when the version hasn't
	 * changed.
	 */
	private static final long PERIOD_MS = 10 * 60 * 1000L;

	/**
	 * A single daemon thread runs queued tasks in order, and runCollect relies on that order. The
	 * thread doesn't keep the JVM from exiting.
	 */
	private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ArgonMod-StaffSync");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Set while a run is queued or running. A second request during that time is refused, not
	 * queued.
	 */
	private static final java.util.concurrent.atomic.AtomicBoolean busy = new java.util.concurrent.atomic.AtomicBoolean();
	/**
	 * doneAt starts at 0, so the first onVersion always counts as stale and runs.
	 */
	private static volatile String doneVersion;
	private static volatile long doneAt;
	private static volatile String lastPushed; // последний опубликованный отчёт (дедуп)

	private StaffSync() {
	}

	/** Одна правка. add/remove — группы по имени. */
	public record Change(String nick, String role, List<String> add, List<String> remove) {
	}

	/** Режим из конфига (staff.mode); не задан — "off". */
	public static String mode() {
		String m = ModConfig.get().staff.mode;
		return m == null ? "off" : m;
	}

	public static boolean enabled() {
		return !"off".equals(mode()) && scope() != null;
	}

	/** Область из конфига (staff.scope); пустая — null. */
	public static String scope() {
		String s = ModConfig.get().staff.scope;
		return s == null || s.isBlank() ? null : s;
	}

	/** Версия назначений изменилась — применяем. Либо прошло больше 10 минут —
	 *  страховочный прогон. */
	public static void onVersion(String version) {
		if (!enabled())
			return;
		boolean stale = System.currentTimeMillis() - doneAt > PERIOD_MS;
		if (!Objects.equals(version, doneVersion) || stale)
			run(mode(), null);
	}

	/** Один прогон. reply != null — ответ получает отправитель. */
	public static void run(String mode, Consumer<String> reply) {
		if (!busy.compareAndSet(false, true)) {
			if (reply != null)
				reply.accept("Сверка уже идёт, попробуй через пару секунд.");
			return;
		}
		EXEC.execute(() -> {
			try {
				reconcile(mode, reply);
			} catch (Exception e) {
				LOGGER.warn("[ArgonMod] Должности → LuckPerms: ошибка {}", e.toString());
				if (reply != null)
					reply.accept("Ошибка: " + e.getMessage());
			} finally {
				// Released in finally so that a failed or timed-out run doesn't block every later
				// one.
				busy.set(false);
			}
		});
	}

	/** Прогон со сбором строк ответа в список. */
	public static CompletableFuture<List<String>> runCollect(String mode) {
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		CompletableFuture<List<String>> done = new CompletableFuture<>();
		run(mode, lines::add); // ответы прогона → в список
		// The single thread reaches this task only after the run queued above has finished, so the
		// list is complete. If run was refused, the list holds just the busy message.
		EXEC.execute(() -> done.complete(lines)); // после него (очередь) → готово
		return done;
	}

	private static void reconcile(String mode, Consumer<String> reply) throws Exception {
		String scope = scope();
		if (scope == null)
			throw new IllegalStateException("не задан staff.scope в config/argonmod.json");
		LpBridge lp = Perms.lp();
		if (lp == null)
			throw new IllegalStateException("LuckPerms не найден");
		JsonObject data = fun.syrarel.argonmod.sync.Sync.getJson("/staff-groups?scope=" + scope);
		Set<String> managed = new HashSet<>();
		data.getAsJsonArray("managed").forEach(el -> managed.add(el.getAsString()));
		String version = data.get("version").getAsString();

		List<Change> changes = new ArrayList<>();
		List<String> errors = new ArrayList<>();

		for (JsonElement el : data.getAsJsonArray("members")) {
			JsonObject m = el.getAsJsonObject();
			String nick = m.get("nick").getAsString();
			String group = m.get("group").getAsString();
			String roleName = m.get("roleName").getAsString();
			UUID uuid = lookup(lp, nick);
			// Nicks that lookup rejects by format also land here and are reported as errors. In
			// the removed loop below they are skipped without a report.
			if (uuid == null) {
				errors.add(nick + " (" + roleName
						+ "): ник не найден в LuckPerms — не заходил на сервер или ник на сайте указан неверно");
				continue;
			}
			// Each LuckPerms call waits at most 15 seconds. A timeout throws out of the whole run,
			// so changes already applied stay, the version stays unmarked, and the next onVersion
			// tries again.
			Set<String> current = lp.parents(uuid).get(15, TimeUnit.SECONDS);
			// Removals are sorted so the same state gives the same report text on every run. The
			// dedup against lastPushed depends on that.
			List<String> toAdd = current.contains(group) ? List.of() : List.of(group);
			// снимаем только другие УПРАВЛЯЕМЫЕ сайтом группы; напрямую
			// назначенные в игре группы — не трогаем (мягкая склейка)
			List<String> remove = current.stream()
					.filter(g -> managed.contains(g) && !g.equals(group))
					.sorted().toList();
			if (toAdd.isEmpty() && remove.isEmpty())
				continue;
			changes.add(new Change(nick, roleName, toAdd, remove));
			// In preview the change is only listed and LuckPerms is left as it is.
			if ("apply".equals(mode)) {
				lp.changeParents(uuid, new LinkedHashSet<>(toAdd), new LinkedHashSet<>(remove))
						.get(15, TimeUnit.SECONDS);
				journal(lp, nick, uuid, toAdd, remove);
			}
		}

		// назначение удалено на сайте: снимаем ТОЛЬКО управляемые группы,
		// которые нашли у игрока (напрямую назначенное в игре — не трогаем)
		for (JsonElement el : data.getAsJsonArray("removed")) {
			String nick = el.getAsString();
			UUID uuid = lookup(lp, nick);
			if (uuid == null)
				continue; // не найден — пропускаем
			Set<String> current = lp.parents(uuid).get(15, TimeUnit.SECONDS);
			// Every managed group is removed here, since the site no longer assigns this nick
			// anything.
			List<String> remove = current.stream().filter(managed::contains).sorted().toList();
			if (remove.isEmpty())
				continue;
			changes.add(new Change(nick, "снят с должности", List.of(), remove));
			if ("apply".equals(mode)) {
				lp.changeParents(uuid, Set.of(), new LinkedHashSet<>(remove)).get(15, TimeUnit.SECONDS);
				journal(lp, nick, uuid, List.of(), remove);
			}
		}

		boolean apply = "apply".equals(mode);
		List<String> lines = new ArrayList<>();
		lines.add((apply ? "Должности → LuckPerms (" : "Должности → LuckPerms, ПРЕДПРОСМОТР (") + scope + "): "
				+ (changes.isEmpty() ? "всё совпадает" : changes.size() + " изменений"));
		for (Change c : changes) {
			lines.add(" " + c.nick() + " [" + c.role() + "]"
					+ (c.add().isEmpty() ? "" : " +" + String.join(", +", c.add()))
					+ (c.remove().isEmpty() ? "" : " -" + String.join(", -", c.remove())));
		}
		for (String e : errors)
			lines.add(" ! " + e);
		String report = String.join("\n", lines);
		// авто-прогоны пишут в журнал только когда есть что сказать
		if (!changes.isEmpty() || !errors.isEmpty() || reply != null)
			LOGGER.info("[ArgonMod] {}", report);
		if (reply != null)
			lines.forEach(reply);
		// отчёт уходит на сайт, только когда он отличается от последнего отправленного
		if (!Objects.equals(report, lastPushed)) {
			lastPushed = report;
			push(mode, changes, errors, report);
		}
		// версия считается обработанной после применения или автопрогона
		if (apply || reply == null) {
			doneVersion = version;
			doneAt = System.currentTimeMillis();
		}
	}

	/** Ники с сайта — грязные данные: отбрасываем всё, что точно не игровой ник. */
	private static UUID lookup(LpBridge lp, String nick) throws Exception {
		// 2–16 Latin letters, digits or underscores. Anything else returns null without asking
		// LuckPerms.
		if (!nick.matches("^[A-Za-z0-9_]{2,16}$"))
			return null;
		return lp.lookupUuid(nick).get(15, TimeUnit.SECONDS);
	}

	/**
	 * Writes one LuckPerms log entry per group, e.g. one add and one remove give two entries.
	 */
	private static void journal(LpBridge lp, String nick, UUID uuid, List<String> add, List<String> remove) {
		add.forEach(g -> lp.log("Сайт: должности", nick, uuid, "parent add " + g));
		remove.forEach(g -> lp.log("Сайт: должности", nick, uuid, "parent remove " + g));
	}

	/** Отчёт прогона → событие staff_sync на сайт. */
	private static void push(String mode, List<Change> changes, List<String> errors, String report) {
		JsonObject o = new JsonObject();
		o.addProperty("report", report);
		o.addProperty("mode", mode);
		o.addProperty("scope", scope());
		com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
		for (Change c : changes) {
			JsonObject j = new JsonObject();
			j.addProperty("nick", c.nick());
			j.addProperty("role", c.role());
			com.google.gson.JsonArray add = new com.google.gson.JsonArray();
			c.add().forEach(add::add);
			com.google.gson.JsonArray rm = new com.google.gson.JsonArray();
			c.remove().forEach(rm::add);
			j.add("add", add);
			j.add("remove", rm);
			arr.add(j);
		}
		o.add("changes", arr);
		com.google.gson.JsonArray err = new com.google.gson.JsonArray();
		errors.forEach(err::add);
		o.add("errors", err);
		fun.syrarel.argonmod.sync.Sync.event("staff_sync", o);
	}
}
