package fun.syrarel.argonmod.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Слежка: события игрока под наблюдением копятся в буфере и уходят на сайт
 *  пачкой при сбросе. Постановка/поломка блоков копится отдельно (счётчик по
 *  «тип+блок») и уезжает одной агрегированной строкой вида «Поставил 12× блок». */
public final class Watch {

	public record Result(boolean ok, String message) {
	}

	/** Агрегат постановок/поломок одного типа+блока до сброса. */
	private static final class Agg {
		/**
		 * Time of the first action. On flush it places the aggregate line among the other events.
		 */
		final long firstAt = System.currentTimeMillis();
		final String type; // "break" — поломка, иначе постановка
		final String block;
		final String dim;
		final BlockPos pos; // где впервые — одна строка вместо N
		int count;

		Agg(String type, String block, String dim, BlockPos pos) {
			this.type = type;
			this.block = block;
			this.dim = dim;
			this.pos = pos;
		}
	}

	private static final class Buffer {
		final String name;
		final List<JsonObject> events = new ArrayList<>();
		/**
		 * Insertion-ordered by "type|blockId". Dimension and position come from the first action,
		 * and later actions with the same key only raise count.
		 */
		final Map<String, Agg> blocks = new LinkedHashMap<>();

		Buffer(String name) {
			this.name = name;
		}
	}

	private static final Map<UUID, Buffer> buffers = new ConcurrentHashMap<>();

	/** Не больше стольких событий за один сброс; остаток сводится в строку
	 *  со счётчиком непоместившихся. */
	private static final int MAX_EVENTS_PER_FLUSH = 300;

	private Watch() {
	}

	/** Поставить игрока под наблюдение. */
	public static Result add(Actor actor, Target target, String reason) {
		if (ModData.isWatched(target.uuid()))
			return new Result(false, target.name() + " уже под наблюдением.");
		ModData.Watched w = new ModData.Watched();
		w.uuid = target.key();
		w.name = target.name();
		// A blank reason is stored as null. Otherwise it is trimmed and clipped to 300 chars.
		w.reason = reason == null || reason.isBlank()
				? null
				: fun.syrarel.argonmod.util.Texts.clip(reason.trim(), 300);
		w.addedBy = actor.display();
		w.addedSource = actor.source();
		w.addedAt = System.currentTimeMillis();
		ModData.putWatched(w);
		fun.syrarel.argonmod.sync.Sync.watchList();
		// игрок в сети — сразу отмечаем начало слежки
		ServerPlayer online = Moderation.server().getPlayerList().getPlayer(target.uuid());
		if (online != null)
			record(online, "watch", "👁 Слежка включена (" + actor.display() + ")"
					+ (w.reason == null ? "" : ": " + w.reason) + " — игрок сейчас в сети");
		Moderation.notifyStaff("§e👁 " + target.name() + " добавлен в слежку (" + actor.display() + ")"
				+ (w.reason == null ? "" : ": §f" + w.reason));
		return new Result(true, target.name() + " добавлен в слежку. Действия пойдут в Discord и на сайт.");
	}

	public static Result remove(Actor actor, Target target) {
		// Taken off the watch list first, then the buffer is flushed so events collected so far
		// still reach the site.
		ModData.Watched w = ModData.removeWatched(target.uuid());
		if (w == null)
			return new Result(false, target.name() + " не под наблюдением.");
		// остаток событий — на сайт
		flushOne(target.uuid());
		fun.syrarel.argonmod.sync.Sync.watchList();
		Moderation.notifyStaff("§e👁 " + target.name() + " убран из слежки (" + actor.display() + ")");
		return new Result(true, target.name() + " убран из слежки.");
	}

	public static boolean watched(ServerPlayer player) {
		return ModData.isWatched(player.getUUID());
	}

	/** Событие с текущей позицией и измерением. */
	public static void record(ServerPlayer player, String type, String text) {
		record(player, type, text, player.blockPosition());
	}

	/** Событие, привязанное к конкретной позиции. */
	public static void record(ServerPlayer player, String type, String text, BlockPos pos) {
		Buffer b = buffers.computeIfAbsent(player.getUUID(), k -> new Buffer(player.getGameProfile().getName()));
		synchronized (b) {
			// защита памяти: при 900 событиях в буфере новые отбрасываются
			if (b.events.size() >= 900) return;
			JsonObject e = new JsonObject();
			e.addProperty("t", System.currentTimeMillis());
			e.addProperty("type", type);
			e.addProperty("text", fun.syrarel.argonmod.util.Texts.clip(text, 900));
			e.addProperty("dim", player.level().dimension().location().toString());
			e.addProperty("x", pos.getX());
			e.addProperty("y", pos.getY());
			e.addProperty("z", pos.getZ());
			b.events.add(e);
		}
	}

	/** Учёт одной постановки/поломки блока: копится в агрегат, а не
	 *  уходит отдельным событием. */
	public static void block(ServerPlayer player, String type, String blockId, BlockPos pos) {
		Buffer b = buffers.computeIfAbsent(player.getUUID(), k -> new Buffer(player.getGameProfile().getName()));
		synchronized (b) {
			String key = type + "|" + blockId;
			Agg agg = b.blocks.get(key);
			if (agg == null) {
				agg = new Agg(type, blockId, player.level().dimension().location().toString(), pos);
				b.blocks.put(key, agg);
			}
			agg.count++;
		}
	}

	/** Сброс буферов всех игроков на сайт. */
	public static void flushAll() {
		// Iterates over a copy of the keys, since flushOne removes entries from the map while the
		// loop runs.
		for (UUID uuid : List.copyOf(buffers.keySet()))
			flushOne(uuid);
	}

	/** Сброс буфера одного игрока: события и агрегаты блоков по времени,
	 *  не больше MAX_EVENTS_PER_FLUSH строк. */
	private static void flushOne(UUID uuid) {
		// The buffer leaves the map first, so later events for this player start a new buffer.
		Buffer b = buffers.remove(uuid);
		if (b == null)
			return;
		JsonArray arr = new JsonArray();
		synchronized (b) {
			// агрегированные строки встают в список событий по времени
			// первого действия и уезжают тем же пакетом, что остальные
			List<JsonObject> all = new ArrayList<>(b.events);
			for (Agg agg : b.blocks.values()) {
				JsonObject e = new JsonObject();
				e.addProperty("t", agg.firstAt);
				String verb = "break".equals(agg.type) ? "⛏ Сломал " : "🧱 Поставил ";
				e.addProperty("type", agg.type);
				// 12 placements of one block give "🧱 Поставил 12× " plus the block id. A single
				// action has no count.
				e.addProperty("text", verb + (agg.count > 1 ? agg.count + "× " : "") + agg.block);
				e.addProperty("dim", agg.dim);
				e.addProperty("x", agg.pos.getX());
				e.addProperty("y", agg.pos.getY());
				e.addProperty("z", agg.pos.getZ());
				all.add(e);
			}
			all.sort((x, y) -> Long.compare(x.get("t").getAsLong(), y.get("t").getAsLong()));
			// The earliest 300 are kept. With 350 entries, 300 are sent plus one info line for the
			// other 50, 301 in total.
			int dropped = Math.max(0, all.size() - MAX_EVENTS_PER_FLUSH);
			for (JsonObject e : all.subList(0, Math.min(all.size(), MAX_EVENTS_PER_FLUSH)))
				arr.add(e);
			if (dropped > 0) { // хвост за лимитом — отмечаем, сколько не влезло
				JsonObject e = new JsonObject();
				e.addProperty("t", System.currentTimeMillis());
				e.addProperty("type", "info");
				e.addProperty("text", "…и ещё " + dropped + " действий (слишком много за раз)");
				arr.add(e);
			}
		}
		// An empty buffer sends nothing, but it has still been removed from the map.
		if (!arr.isEmpty())
			fun.syrarel.argonmod.sync.Sync.watchEvents(uuid.toString(), b.name, arr);
	}
}
