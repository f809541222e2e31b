/*
 * Keeps an in-memory list of chibik skin presets fetched from /cosmetics/catalog and turns
 * user-typed references into a preset. refresh builds a new list and publishes it with one write
 * to a volatile field, so readers on any thread see either the old snapshot or the new one.
 * refreshSafe swallows failures and leaves the previous list in place, and refreshInBackground
 * runs refreshSafe on its own daemon thread.
 */
package fun.syrarel.argonmod.plush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fun.syrarel.argonmod.sync.Sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CosmeticCatalog {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    public record Preset(long id, String skinKey, String name) {}

    private static volatile List<Preset> cache = List.of();

    private CosmeticCatalog() {}

    public static void refresh() throws Exception {
        JsonObject o = Sync.getJson("/cosmetics/catalog");
        JsonArray arr = o.getAsJsonArray("presets");
        List<Preset> list = new ArrayList<>();
        if (arr != null) {
            for (JsonElement el : arr) {
                JsonObject p = el.getAsJsonObject();
                // Missing or JSON-null fields default to an empty string or 0, and any entry whose
                // skinKey ends up blank is skipped.
                String key = p.has("skinKey") && !p.get("skinKey").isJsonNull() ? p.get("skinKey").getAsString() : "";
                String name = p.has("name") && !p.get("name").isJsonNull() ? p.get("name").getAsString() : "";
                long id = p.has("id") && !p.get("id").isJsonNull() ? p.get("id").getAsLong() : 0L;
                if (!key.isBlank()) list.add(new Preset(id, key, name));
            }
        }
        // The immutable copy is swapped in with a single write, so all() and resolve never see a
        // partly filled list.
        cache = List.copyOf(list);
    }

    public static void refreshSafe() {
        try {
            refresh();
        } catch (Exception e) {
            // Failures are logged only at debug level, and the cache keeps its previous contents.
            LOGGER.debug("[ArgonMod] Каталог чибиков не обновился: {}", e.getMessage());
        }
    }

    public static void refreshInBackground() {
        Thread t = new Thread(CosmeticCatalog::refreshSafe, "ArgonMod-CatalogRefresh");
        // As a daemon thread, a slow request will not keep the JVM running at shutdown.
        t.setDaemon(true);
        t.start();
    }

    public static List<Preset> all() {
        return cache;
    }

    public static Preset resolve(String ref) {
        if (ref == null || ref.isBlank()) return null;
        String r = ref.trim();
        // A 64-character hex string is taken as a raw skin key, lowercased and returned with id 0
        // and no name, without consulting the catalog.
        if (r.matches("^[0-9a-fA-F]{64}$"))
            return new Preset(0L, r.toLowerCase(Locale.ROOT), "");
        // Reading the field once means every loop below searches the same snapshot even if a
        // refresh swaps it mid-call.
        List<Preset> list = cache;
        // At most 18 digits always fits in a long, so parseLong cannot overflow here. The list
        // shows ids as "#id", so a leading '#' is accepted.
        if (r.matches("^#?[0-9]{1,18}$")) {
            long id = Long.parseLong(r.substring(r.startsWith("#") ? 1 : 0));
            for (Preset p : list) if (p.id() == id) return p;
            // A numeric reference that matches no id returns null rather than going on to the name
            // search; "#7" and "7" both look up id 7.
            return null;
        }
        for (Preset p : list) {
            // An exact case-insensitive name match wins before any partial match is tried.
            if (p.name().equalsIgnoreCase(r)) return p;
        }
        // A partial name match only counts when it is unambiguous
        Preset partial = null;
        for (Preset p : list) {
            if (p.name().toLowerCase(Locale.ROOT).contains(r.toLowerCase(Locale.ROOT))) {
                // If "ca" occurs in both "Cat" and "Cardinal", the second hit returns null.
                if (partial != null) return null;
                partial = p;
            }
        }
        return partial;
    }
}
