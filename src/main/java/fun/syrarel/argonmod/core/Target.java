package fun.syrarel.argonmod.core;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Игрок, на которого направлена команда: UUID и ник.
 *  Ищется по UUID, среди игроков онлайн, в кэше имён; иначе для корректного
 *  ника — офлайн-UUID из ника. */
public record Target(UUID uuid, String name, boolean known) {

	/**
	 * Same nick format as in StaffSync.lookup: 2–16 letters, digits or underscores.
	 */
	private static final Pattern NICK = Pattern.compile("^[A-Za-z0-9_]{2,16}$");
	private static final Pattern UUID_RE = Pattern.compile(
			"^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

	/** Ключ хранения: UUID строкой. */
	public String key() {
		return uuid.toString();
	}

	/** Резолв ввода команды: UUID-строка / ник онлайн / кэш имён /
	 *  офлайн по нику допустимого формата. */
	public static Optional<Target> resolve(MinecraftServer server, String input) {
		if (input == null || input.isBlank())
			return Optional.empty();
		String text = input.trim();
		// A UUID string is tried first. It can't be mistaken for a nick, which is at most 16
		// chars.
		if (UUID_RE.matcher(text).matches()) {
			UUID uuid = UUID.fromString(text);
			ServerPlayer p = server.getPlayerList().getPlayer(uuid);
			if (p != null)
				return Optional.of(new Target(uuid, p.getGameProfile().getName(), true));
			var cache = server.getProfileCache();
			Optional<com.mojang.authlib.GameProfile> prof = cache == null ? Optional.empty() : cache.get(uuid);
			// known is false when the profile cache has no entry for the UUID. The name then falls
			// back to the UUID text itself.
			return Optional.of(new Target(uuid, prof.map(com.mojang.authlib.GameProfile::getName).orElse(text), prof.isPresent()));
		}
		ServerPlayer online = server.getPlayerList().getPlayerByName(text);
		if (online != null)
			return Optional.of(new Target(online.getUUID(), online.getGameProfile().getName(), true));
		// кэш имён (в т.ч. офлайн-игроки)
		NameCache.Entry cached = NameCache.find(text);
		if (cached != null)
			return Optional.of(new Target(cached.uuid(), cached.name(), true));
		if (!NICK.matcher(text).matches())
			return Optional.empty();
		// Offline-mode UUID derived from the nick, with known false since no such player was
		// found. Input that isn't a valid nick yields empty instead.
		return Optional.of(new Target(UUIDUtil.createOfflinePlayerUUID(text), text, false));
	}
}
