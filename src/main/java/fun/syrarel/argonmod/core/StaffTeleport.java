/*
 * Records teleport commands typed by players with argonmod.notify: command() stores the trimmed
 * command text and the position before it per player UUID, and tick() drains that map on the next
 * server tick, reads the player's new position and sends a staff_tp event with both positions, the
 * distance and nearby players. A second teleport command before that tick replaces the first
 * pending one. Players who went offline before the tick are dropped without an event.
 */
package fun.syrarel.argonmod.core;

import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Журнал телепортов персонала (creative.staffTeleports): команда телепорта
 *  запоминается вместе с позицией до неё, а на следующем тике уходит событие
 *  staff_tp с позицией после. Учитываются только игроки с правом
 *  argonmod.notify. */
public final class StaffTeleport {

	/** Корневые имена команд телепорта. */
	private static final Set<String> TP_COMMANDS = Set.of("tp", "teleport", "tphere", "tpo", "tpohere", "tppos");

	private record Pos(ResourceKey<Level> dim, double x, double y, double z) {
	}

	private record Pending(String command, Pos from) {
	}

	/**
	 * One entry per player UUID: put replaces an unsent command, so only the last teleport before
	 * a tick is reported.
	 */
	private static final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

	private StaffTeleport() {
	}

	private static Pos pos(ServerPlayer p) {
		return new Pos(p.level().dimension(), p.getX(), p.getY(), p.getZ());
	}

	/** Введённая команда: если это телепорт от персонала — запоминаем её и
	 *  текущую позицию. Префикс пространства имён (minecraft:tp) отбрасывается. */
	public static void command(ServerPlayer p, String input) {
		if (!ModConfig.get().creative.staffTeleports)
			return;
		// The root is the first whitespace-separated token, lowercased; for "/Minecraft:TP Steve"
		// it becomes "minecraft:tp" and then "tp" once the namespace before the colon is cut off.
		String line = input.replaceFirst("^/", "").trim();
		String root = line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
		int colon = root.indexOf(':');
		if (colon >= 0)
			root = root.substring(colon + 1);
		if (!TP_COMMANDS.contains(root) || !Perms.has(p, "argonmod.notify"))
			return;
		// The stored text gets its slash back and is capped at 200 characters plus an ellipsis.
		pending.put(p.getUUID(), new Pending("/" + (line.length() > 200 ? line.substring(0, 200) + "…" : line), pos(p)));
	}

	/** Тик сервера: отправляем отложенные команды уже с новыми координатами. */
	public static void tick(MinecraftServer server) {
		if (pending.isEmpty())
			return;
		Iterator<Map.Entry<UUID, Pending>> it = pending.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Pending> e = it.next();
			// The entry is removed before reporting, so each pending command is reported at most
			// once.
			it.remove();
			ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
			if (p != null)
				report(p, e.getValue());
		}
	}

	private static JsonObject json(Pos p) {
		JsonObject o = new JsonObject();
		o.addProperty("dim", p.dim().location().toString());
		// Math.floor keeps block coordinates correct for negatives: x = -0.5 gives -1, while a
		// plain int cast would give 0.
		o.addProperty("x", (int) Math.floor(p.x()));
		o.addProperty("y", (int) Math.floor(p.y()));
		o.addProperty("z", (int) Math.floor(p.z()));
		return o;
	}

	private static void report(ServerPlayer p, Pending cmd) {
		Pos to = pos(p);
		Pos from = cmd.from();
		// The player counts as moved on a dimension change or when the summed per-axis shift
		// exceeds one block; from (0,64,0) to (1,64,0.5) sums to 1.5, so moved is true.
		boolean moved = !from.dim().equals(to.dim())
				|| Math.abs(from.x() - to.x()) + Math.abs(from.y() - to.y()) + Math.abs(from.z() - to.z()) > 1;
		JsonObject o = new JsonObject();
		o.addProperty("t", System.currentTimeMillis());
		o.addProperty("uuid", p.getUUID().toString());
		o.addProperty("name", p.getGameProfile().getName());
		o.addProperty("gamemode", p.gameMode.getGameModeForPlayer().getName());
		o.addProperty("command", cmd.command());
		o.addProperty("moved", moved);
		o.add("from", json(from));
		o.add("to", json(to));
		// Straight-line distance is only meaningful within one dimension, so it is skipped for
		// cross-dimension teleports.
		if (moved && from.dim().equals(to.dim()))
			o.addProperty("distance", (int) Math.round(Math.sqrt(p.distanceToSqr(from.x(), from.y(), from.z()))));
		// игроки рядом (до 48 блоков), не больше пяти
		com.google.gson.JsonArray near = new com.google.gson.JsonArray();
		for (ServerPlayer other : p.serverLevel().players()) {
			// 2304.0 is 48 squared, so the check needs no square root; the five names kept follow
			// the level's player order, not nearness.
			if (other == p || !(other.distanceToSqr(p) <= 2304.0))
				continue;
			near.add(other.getGameProfile().getName() + " (" + (int) Math.sqrt(other.distanceToSqr(p)) + " бл.)");
			if (near.size() >= 5)
				break;
		}
		o.add("near", near);
		fun.syrarel.argonmod.sync.Sync.event("staff_tp", o);
	}
}
