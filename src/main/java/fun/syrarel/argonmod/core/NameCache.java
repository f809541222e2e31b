/*
 * Looks up player names, ignoring case, in the server's usercache.json, a JSON array of objects
 * with name and uuid fields. Both lookups call reloadIfChanged first, which rebuilds both maps
 * only when the file's modification time differs from the one last loaded. Both lookups are
 * synchronized, so a rebuild never interleaves with a lookup.
 */
package fun.syrarel.argonmod.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Read-only резолв ник -> UUID по серверному usercache.json. Файл перечитывается
 * только при изменении mtime.
 */
public final class NameCache {

    public record Entry(String name, UUID uuid) {}

    /**
     * A relative path, resolved against the server process's working directory.
     */
    private static final Path FILE = Path.of("usercache.json");
    private static Map<String, Entry> byName = Map.of();
    private static Map<String, List<Entry>> allByName = Map.of();
    private static long loadedMtime = -1;

    private NameCache() {}

    public static synchronized Entry find(String name) {
        reloadIfChanged();
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Все записи с этим ником (один ник может встречаться с разными UUID). */
    public static synchronized List<Entry> findAll(String name) {
        reloadIfChanged();
        return allByName.getOrDefault(name.toLowerCase(Locale.ROOT), List.of());
    }

    private static void reloadIfChanged() {
        try {
            // A missing file counts as mtime 0, which differs from the initial -1, so the first
            // call still installs empty maps.
            long mtime = Files.exists(FILE) ? Files.getLastModifiedTime(FILE).toMillis() : 0L;
            if (mtime == loadedMtime) return;
            Map<String, Entry> map = new HashMap<>();
            Map<String, List<Entry>> all = new HashMap<>();
            if (mtime > 0) {
                JsonElement root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
                for (JsonElement el : root.getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    String n = o.get("name").getAsString();
                    UUID id = UUID.fromString(o.get("uuid").getAsString());
                    // For duplicate names the last array element wins in byName, while allByName
                    // keeps every entry in file order.
                    map.put(n.toLowerCase(Locale.ROOT), new Entry(n, id));
                    all.computeIfAbsent(n.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(new Entry(n, id));
                }
            }
            byName = map;
            allByName = all;
            loadedMtime = mtime;
        } catch (Exception e) {
            // On any read or parse failure the previous maps stay in place and the mtime is reset,
            // so the next lookup tries again.
            loadedMtime = -1;
        }
    }
}
