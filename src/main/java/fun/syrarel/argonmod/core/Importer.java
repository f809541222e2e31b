/*
 * Reads legacy punishment data once per call to run: NeoEssentials bans, mutes and jails from the
 * neoessentials/store folder, then the vanilla banned-players.json, turning each entry into a
 * Punishment or Jail that is stored through the ModData raw adders. Bans are read first because
 * the set of their in-force target UUIDs filters the vanilla list. A missing file, or a root of
 * the wrong JSON type, skips only that section. A single try covers all four sections, so an
 * exception stops the sections after it, yet the counts gathered so far are still logged.
 */
package fun.syrarel.argonmod.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Импорт наказаний и тюрем из NeoEssentials и ванильного banned-players.json.
 */
final class Importer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");

    /** Причина в ванильном банлисте после префикса «Reason: ». */
    private static final Pattern VANILLA_REASON =
            Pattern.compile("Reason: (.+)");
    /** Формат дат ванильного banned-players.json. */
    private static final DateTimeFormatter VANILLA_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    private Importer() {}

    static void run(MinecraftServer server) {
        Path store = Path.of("neoessentials", "store");
        int bans = 0;
        int mutes = 0;
        int jails = 0;
        int vanilla = 0;
        // Holds UUIDs as strings, so a vanilla entry is filtered out only if its uuid text matches
        // the NeoEssentials playerId text exactly.
        Set<String> activeBanned = new HashSet<>();
        String serverId = ModConfig.get().serverId;
        try {
            // Баны NeoEssentials; действующие запоминаются, чтобы не дублировать их ванильными.
            JsonObject root = readObject(store.resolve("player_bans.json"));
            if (root != null) for (var e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Punishment p = base(Punishment.Type.BAN, serverId);
                p.targetUuid = str(o, "playerId");
                p.targetName = str(o, "playerName");
                p.actorName = str(o, "bannedBy");
                p.reason = str(o, "reason");
                p.createdAt = num(o, "banTime");
                p.expiresAt = num(o, "expireTime");
                // A missing active field counts as inactive.
                p.active = o.has("active") && o.get("active").getAsBoolean();
                p.removedAt = num(o, "unbannedAt");
                p.removedBy = str(o, "unbannedBy");
                // Entries without playerId are dropped after all fields are read, so they are
                // neither stored nor counted.
                if (p.targetUuid == null) continue;
                // Whether a ban is in force is judged against the current clock at import time,
                // not against the ban's own dates alone.
                if (p.inForce(System.currentTimeMillis())) activeBanned.add(p.targetUuid);
                ModData.addRaw(p);
                bans++;
            }

            // NeoEssentials mutes store only a name; the UUID comes from the name cache
            // or is the offline UUID for that name.
            root = readObject(store.resolve("mutes.json"));
            if (root != null) for (var e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                String name = str(o, "target");
                if (name == null) continue;
                Punishment p = base(Punishment.Type.MUTE, serverId);
                p.targetName = name;
                // uuidOf never yields null: a name missing from the cache gets the offline-mode
                // UUID derived from the name.
                p.targetUuid = uuidOf(server, name).toString();
                p.actorName = str(o, "mutedBy");
                p.reason = str(o, "reason");
                p.createdAt = num(o, "muteTime");
                p.expiresAt = num(o, "expireTime");
                p.active = o.has("active") && o.get("active").getAsBoolean();
                p.removedAt = num(o, "unmutedAt");
                p.removedBy = str(o, "unmutedBy");
                ModData.addRaw(p);
                mutes++;
            }

            // Тюрьмы NeoEssentials: точка — центр, радиус берётся по углам, если они заданы.
            root = readObject(store.resolve("jail_locations.json"));
            if (root != null) for (var e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                JsonObject pos = o.getAsJsonObject("position");
                ModData.Jail j = new ModData.Jail();
                j.name = e.getKey();
                j.dim = o.has("dimension") ? o.get("dimension").getAsString() : "minecraft:overworld";
                // Adding 0.5 puts the point at the centre of the block on x and z; y stays at the
                // block's floor.
                j.x = pos.get("x").getAsInt() + 0.5;
                j.y = pos.get("y").getAsInt();
                j.z = pos.get("z").getAsInt() + 0.5;
                // The configured radius applies only when the entry does not have both corners.
                j.radius = ModConfig.get().jail.defaultRadius;
                if (o.has("corner1") && o.has("corner2")) {
                    JsonObject a = o.getAsJsonObject("corner1");
                    JsonObject b = o.getAsJsonObject("corner2");
                    int dx = Math.abs(a.get("x").getAsInt() - b.get("x").getAsInt());
                    int dz = Math.abs(a.get("z").getAsInt() - b.get("z").getAsInt());
                    // Half the larger horizontal span plus one, never below 2. Corners at x 10 and
                    // 20 and z 0 and 4 give dx 10 and dz 4, so the radius is 10/2+1 = 6. Equal
                    // corners give 0/2+1 = 1, which is raised to 2.
                    j.radius = Math.max(2, Math.max(dx, dz) / 2 + 1);
                }
                j.createdBy = str(o, "createdBy");
                j.createdAt = num(o, "createdTime");
                ModData.putJailRaw(j);
                jails++;
            }

            // Vanilla ban list only for players that are not under an active NeoEssentials ban.
            JsonArray list = readArray(Path.of("banned-players.json"));
            if (list != null) for (JsonElement el : list) {
                JsonObject o = el.getAsJsonObject();
                String uuid = str(o, "uuid");
                // Skipping players with an in-force NeoEssentials ban keeps the same ban from
                // being stored twice.
                if (uuid == null || activeBanned.contains(uuid)) continue;
                Punishment p = base(Punishment.Type.BAN, serverId);
                p.importedFrom = "vanilla";
                p.targetUuid = uuid;
                p.targetName = str(o, "name");
                p.actorName = str(o, "source");
                String reason = str(o, "reason");
                var m = reason == null ? null : VANILLA_REASON.matcher(reason);
                // Without the prefix, the whole reason string is kept as it is, untrimmed.
                p.reason = m != null && m.find() ? m.group(1).trim() : reason;
                p.createdAt = vanillaDate(str(o, "created"));
                String expires = str(o, "expires");
                // A missing expiry and "forever" both become 0, and so does an expiry date that
                // fails to parse.
                p.expiresAt = expires != null && !"forever".equals(expires) ? vanillaDate(expires) : 0L;
                // Vanilla entries are always marked active, whatever their expiry.
                p.active = true;
                ModData.addRaw(p);
                vanilla++;
            }
        } catch (Exception e) {
            LOGGER.error("[ArgonMod] Ошибка импорта старых наказаний", e);
        }
        LOGGER.info("[ArgonMod] Импорт: банов {}, мутов {}, тюрем {}, ванильных банов {}",
                bans, mutes, jails, vanilla);
    }

    private static Punishment base(Punishment.Type type, String serverId) {
        Punishment p = new Punishment();
        // Every record gets a fresh id. importedFrom defaults to NeoEssentials, and the vanilla
        // branch overwrites it afterwards.
        p.id = ModData.newId();
        p.type = type;
        p.actorSource = "game";
        p.server = serverId;
        p.importedFrom = "neoessentials";
        return p;
    }

    static UUID uuidOf(MinecraftServer server, String name) {
        // The name cache is tried first so that online-mode players keep their real UUID.
        NameCache.Entry cached = NameCache.find(name);
        return cached != null
                ? cached.uuid()
                : UUIDUtil.createOfflinePlayerUUID(name);
    }

    /** Дата ванильного банлиста в миллисекунды, 0 если не разобрана. */
    private static long vanillaDate(String text) {
        if (text == null) return 0L;
        try {
            // Any parse failure falls through to 0 rather than aborting the import.
            return ZonedDateTime.parse(text, VANILLA_DATE).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }
    private static JsonObject readObject(Path path) throws Exception {
        if (!Files.exists(path)) return null;
        JsonElement el = JsonParser.parseString(
                Files.readString(path, StandardCharsets.UTF_8));
        // A root that is not an object is treated like a missing file; read and JSON syntax errors
        // propagate to run's catch.
        return el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static JsonArray readArray(Path path) throws Exception {
        if (!Files.exists(path)) return null;
        JsonElement el = JsonParser.parseString(
                Files.readString(path, StandardCharsets.UTF_8));
        return el.isJsonArray() ? el.getAsJsonArray() : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or a JSON null gives null; a number is returned as its text.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or a JSON null gives 0, which is also what callers store for an unset
        // time.
        return e == null || e.isJsonNull() ? 0L : e.getAsLong();
    }
}
