package fun.syrarel.argonmod.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fun.syrarel.argonmod.util.McText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic broadcasts, stored in the "announcements" setting (a JSON array).
 * {@link #tick} broadcasts due enabled announcements (keeping a minimum gap
 * between broadcasts) and reschedules each by its interval.
 */
public final class Announcements {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");

    /** mod_settings key holding the JSON array of announcements. */
    public static final String KEY = "announcements";

    private static final int MAX_ITEMS = 20;
    private static final int MIN_INTERVAL = 60;      // seconds
    private static final int MAX_INTERVAL = 86_400;  // seconds (24h)
    private static final long MIN_GAP_MS = 10_000L;  // never two broadcasts
                                                     // within this gap, so bursts don't spam

    private record Item(String id, boolean enabled, String text, int interval, boolean onlyWithPlayers) {}

    /** Cache of the last-read raw JSON, so we don't re-parse it on every tick. */
    private static String rawCache;
    /**
     * Empty until the setting is first parsed.
     */
    private static List<Item> itemsCache = List.of();

    /** Next due time & the interval we last scheduled at, per announcement id. */
    private static final Map<String, Long> NEXT_AT = new HashMap<>();
    private static final Map<String, Integer> INTERVALS = new HashMap<>();
    private static long lastSentAt = 0;

    private Announcements() {}

    public static void tick(MinecraftServer server) {
        List<Item> items = items();
        // With no items, all schedules are dropped, so re-added items start a fresh interval.
        if (items.isEmpty()) { NEXT_AT.clear(); INTERVALS.clear(); return; }

        long now = System.currentTimeMillis();

        // Drop schedules for ids that were removed or disabled.
        NEXT_AT.keySet().removeIf(id -> items.stream().noneMatch(it -> it.id().equals(id) && it.enabled()));
        // Pruned after NEXT_AT so both maps keep the same key set.
        INTERVALS.keySet().removeIf(id -> !NEXT_AT.containsKey(id));

        for (Item item : items) {
            if (!item.enabled()) continue;
            // Seconds to milliseconds, e.g. 3600 → 3_600_000.
            long every = item.interval() * 1000L;
            Integer known = INTERVALS.get(item.id());
            Long due = NEXT_AT.get(item.id());

            if (due == null || known == null || known != item.interval()) {
                // New, or re-enabled, or interval changed: (re)schedule, don't fire immediately.
                NEXT_AT.put(item.id(), now + every);
                INTERVALS.put(item.id(), item.interval());
                continue;
            }
            if (now < due) continue; // not due yet

            if (item.onlyWithPlayers() && server.getPlayerCount() == 0) {
                NEXT_AT.put(item.id(), now + every); // skip idle slot, don't burst later
                continue;
            }
            // The item stays due and is retried next tick. Because lastSentAt is shared, at most
            // one item fires per 10 s window, even within one tick.
            if (now - lastSentAt < MIN_GAP_MS) continue; // gap violated — try again next tick

            broadcast(server, item.text());
            lastSentAt = now;
            NEXT_AT.put(item.id(), now + every);
        }
    }

    /** Broadcast immediately, bypassing the schedule. Returns the online player count. */
    public static int broadcast(MinecraftServer server, String text) {
        List<MutableComponent> lines = McText.lines(text);
        for (MutableComponent line : lines) {
            server.getPlayerList().broadcastSystemMessage(line, false);
        }
        LOGGER.info("[ArgonMod] Объявление: {}", lines.stream().map(Component::getString).reduce((a, b) -> a + " | " + b).orElse(""));
        return server.getPlayerCount();
    }

    private static List<Item> items() {
        String raw = ModData.setting(KEY, "");
        // A blank setting also resets the cache, so a later value is always parsed.
        if (raw == null || raw.isBlank()) { rawCache = raw; itemsCache = List.of(); return itemsCache; }
        // Compared by content, so an unchanged string skips parsing.
        if (raw.equals(rawCache)) return itemsCache;

        List<Item> parsed = new ArrayList<>();
        try {
            JsonElement root = JsonParser.parseString(raw);
            if (root.isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray()) {
                    // At most 20 accepted items. Invalid entries do not count toward the limit.
                    if (parsed.size() >= MAX_ITEMS) break;
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    String id = str(o, "id");
                    String text = str(o, "text");
                    if (id == null || id.isBlank() || text == null || text.isBlank()) continue;
                    // Defaults to 60 when intervalSeconds is missing or not numeric.
                    int interval = 60;
                    JsonElement iv = o.get("intervalSeconds");
                    if (iv != null && iv.isJsonPrimitive()) {
                        try { interval = iv.getAsInt(); } catch (NumberFormatException ignored) {}
                    }
                    // Clamped to 60..86400, e.g. 30 → 60 and 100000 → 86400.
                    interval = Math.max(MIN_INTERVAL, Math.min(MAX_INTERVAL, interval));
                    // enabled defaults to false. onlyWithPlayers defaults to true unless it is an
                    // explicit primitive false.
                    boolean enabled = o.has("enabled") && o.get("enabled").isJsonPrimitive() && o.get("enabled").getAsBoolean();
                    boolean only = !o.has("onlyWithPlayers") || !o.get("onlyWithPlayers").isJsonPrimitive()
                        || o.get("onlyWithPlayers").getAsBoolean();
                    parsed.add(new Item(id, enabled, text, interval, only));
                }
            }
        } catch (Exception e) {
            // Items parsed before the error are kept, and the raw string is still cached below, so
            // the same bad value is not re-parsed every tick.
            LOGGER.warn("[ArgonMod] Не разобрал настройку объявлений: {}", e.getMessage());
        }

        rawCache = raw;
        itemsCache = List.copyOf(parsed);
        return itemsCache;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Only primitives are read. Numbers and booleans come back as their string form.
        return (e != null && !e.isJsonNull() && e.isJsonPrimitive()) ? e.getAsString() : null;
    }
}
