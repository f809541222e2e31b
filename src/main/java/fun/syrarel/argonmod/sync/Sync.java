/*
 * Queues outgoing events in memory as JSON, drains them in batches to /ingest, and long-polls
 * /commands to run the commands it receives on the server thread. Queued events are reloaded from
 * outbox.json when the server starts and written back when it stops. A single-thread scheduler
 * sends the queue every 2 s, and a separate daemon thread runs the long poll. Both paths share the
 * failure counter and the nextSendAt deadline set by fail, so an error on either side pauses both.
 * start must run before anything that reads server, such as status or outboxFile.
 */
package fun.syrarel.argonmod.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fun.syrarel.argonmod.core.JsonFile;
import fun.syrarel.argonmod.core.ModConfig;
import fun.syrarel.argonmod.core.ModData;
import fun.syrarel.argonmod.core.Perms;
import fun.syrarel.argonmod.core.Punishment;
import fun.syrarel.argonmod.core.StaffSync;
import fun.syrarel.argonmod.plush.CosmeticCatalog;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Двунаправленная связь с сайтом:
 *  • исходящие события (статус/наказания/чат/креатив) копятся в очереди и пачками улетают на /ingest (с повтором при ошибках);
 *  • входящие команды прилетают из долгого опроса /commands и выполняются в основном потоке сервера.
 */
public final class Sync {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Cap on queued events; push drops the oldest ones once the queue goes past it.
     */
    private static final int MAX_QUEUE = 20_000;
    /**
     * Maximum number of events in one /ingest POST.
     */
    private static final int BATCH = 200;

    /**
     * Filled by push from any thread and drained by send on the sync thread; the deque is
     * concurrent, so no extra locking is needed.
     */
    private static final ConcurrentLinkedDeque<JsonObject> outbox = new ConcurrentLinkedDeque<>();
    /**
     * Number of consecutive failed requests; ok resets it, and fail uses it as the backoff
     * exponent.
     */
    private static final AtomicInteger failures = new AtomicInteger();

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    private static ScheduledExecutorService exec;
    private static Thread poller;
    private static volatile boolean running;
    private static MinecraftServer server;
    /**
     * Epoch milliseconds before which neither safeSend nor pollLoop contacts the site.
     */
    private static volatile long nextSendAt;
    private static volatile String lastError;
    /**
     * Zero means no request has succeeded since start, which describe shows as a dash.
     */
    private static volatile long lastOkAt;

    private Sync() {}

    /**
     * Checked on every call rather than cached, so the background threads pick up config changes
     * on their next cycle.
     */
    public static boolean enabled() {
        ModConfig c = ModConfig.get();
        return c.apiUrl != null && !c.apiUrl.isBlank() && c.apiKey != null && c.apiKey.length() >= 32;
    }

    /** Короткий статус синхронизации. */
    public static String describe() {
        if (!enabled()) {
            return "выключена (нет apiUrl/apiKey в config/argonmod.json)";
        }
        // Integer division, so a success 12 500 ms ago shows as "12 с назад".
        String ago = lastOkAt == 0 ? "—" : ((System.currentTimeMillis() - lastOkAt) / 1000) + " с назад";
        return "очередь " + outbox.size() + ", последний успех " + ago
                + (lastError == null ? "" : ", ошибка: " + lastError);
    }

    /**
     * Reads server, so it only works after start has set it.
     */
    private static Path outboxFile() {
        return server.getWorldPath(LevelResource.ROOT).resolve("argonmod").resolve("outbox.json");
    }

    public static void start(MinecraftServer s) {
        server = s;
        // Restores events that were still unsent at the last stop, falling back to an empty list.
        List<JsonObject> saved = JsonFile.read(outboxFile(), new TypeToken<List<JsonObject>>() {}.getType(), List.of());
        outbox.addAll(saved);

        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ArgonMod-Sync");
            t.setDaemon(true);
            return t;
        });
        // Queues a full snapshot before the send schedule starts, so the first batches carry the
        // current state.
        fullSync();
        // The fixed delay counts from the end of the previous run, so a slow send pushes the next
        // one back instead of piling up runs.
        exec.scheduleWithFixedDelay(Sync::safeSend, 2, 2, TimeUnit.SECONDS);
        exec.scheduleWithFixedDelay(CosmeticCatalog::refreshSafe, 5, 180, TimeUnit.SECONDS);

        // Must be set before the poller starts, otherwise pollLoop would see false and exit at
        // once.
        running = true;
        poller = new Thread(Sync::pollLoop, "ArgonMod-Poll");
        poller.setDaemon(true);
        poller.start();

        // The threads start even when sync is disabled; they idle and re-check enabled each cycle.
        if (!enabled()) {
            LOGGER.warn("[ArgonMod] Синхронизация с сайтом выключена: заполни apiUrl и apiKey (≥32 символов) в config/argonmod.json и сделай /argonmod reload");
        }
    }

    public static void stop() {
        // Stops both background threads first, then makes one last synchronous send on the
        // caller's thread. Whatever is still queued is saved for the next start, and a failed send
        // does not prevent the save.
        running = false;
        if (poller != null) { poller.interrupt(); poller = null; }
        if (exec != null) { exec.shutdownNow(); exec = null; }
        try { if (enabled()) send(); } catch (Exception ignored) {}
        JsonFile.writeAsync(outboxFile(), new ArrayList<>(outbox));
        JsonFile.flush();
    }

    // --------------------------------------------------------- события для отправки

    private static void push(String kind, JsonObject data) {
        // While sync is disabled, events are dropped rather than queued.
        if (!enabled()) return;
        // kind and at are written into the caller's object itself.
        data.addProperty("kind", kind);
        data.addProperty("at", System.currentTimeMillis());
        outbox.addLast(data);
        // Trims from the head, so with 20 001 queued events the oldest one is discarded.
        while (outbox.size() > MAX_QUEUE) {
            outbox.pollFirst();
        }
    }

    public static void event(String kind, JsonObject data) { push(kind, data); }

    /** Прямой GET поверх того же ключа и адреса. */
    public static JsonObject getJson(String path) throws Exception {
        // A non-2xx status throws with the body clipped to 200 characters. This call does not
        // touch the shared backoff state.
        HttpResponse<String> res = HTTP.send(request(path).GET().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (res.statusCode() / 100 != 2) {
            throw new IllegalStateException("HTTP " + res.statusCode() + " " + clip(res.body()));
        }
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    public static void punishment(Punishment p) {
        JsonObject o = new JsonObject();
        // The punishment is serialized by reflection, so every Gson-visible field goes out except
        // the one removed next.
        JsonObject data = GSON.toJsonTree(p).getAsJsonObject();
        data.remove("ip"); // IP наружу не уходит
        o.add("data", data);
        push("punishment", o);
    }

    public static void watchList() {
        JsonObject o = new JsonObject();
        o.add("items", GSON.toJsonTree(ModData.watchedAll()));
        push("watch_list", o);
    }

    public static void jails() {
        JsonObject o = new JsonObject();
        o.add("items", GSON.toJsonTree(ModData.jails()));
        push("jails", o);
    }

    public static void watchEvents(String uuid, String name, JsonArray events) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid);
        o.addProperty("name", name);
        o.add("events", events);
        push("watch_events", o);
    }

    public static void creative(JsonObject batch) {
        push("creative", batch);
    }

    /** Сообщение внутриигрового чата — срочно: сразу в очередь и пульс отправки. */
    public static void chat(JsonObject line) {
        push("chat", line);
        // Copied to a local so that a concurrent stop nulling the field cannot cause a null
        // dereference.
        ScheduledExecutorService e = exec;
        if (e != null && enabled()) {
            // Schedules an extra send on the sync thread, which still respects backoff. Rejection
            // after shutdown is swallowed, and the line then waits in the queue.
            try { e.execute(Sync::safeSend); } catch (Exception ignored) {}
        }
    }

    /**
     * Reports the outcome of a remote command back to the site, matched by its id.
     */
    public static void ack(long id, boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("ok", ok);
        o.addProperty("message", message);
        push("ack", o);
    }

    /** Полная выгрузка состояния. */
    public static void fullSync() {
        List<Punishment> all = ModData.all();
        // Splits into events of 300 items each; for example, 650 punishments become three events
        // of 300, 300 and 50.
        for (int i = 0; i < all.size(); i += 300) {
            JsonObject o = new JsonObject();
            JsonArray items = GSON.toJsonTree(all.subList(i, Math.min(all.size(), i + 300))).getAsJsonArray();
            items.forEach(el -> el.getAsJsonObject().remove("ip"));
            o.add("items", items);
            push("punishments_bulk", o);
        }
        watchList();
        jails();
        // status reads the live server, so fullSync can only run after start.
        status();
    }

    public static void status() {
        JsonObject o = new JsonObject();
        JsonArray online = new JsonArray();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            JsonObject j = new JsonObject();
            j.addProperty("uuid", p.getStringUUID());
            j.addProperty("name", p.getGameProfile().getName());
            j.addProperty("group", Perms.group(p));
            j.addProperty("gamemode", p.gameMode.getGameModeForPlayer().getName());
            j.addProperty("dim", p.level().dimension().location().toString());
            j.addProperty("x", p.getBlockX());
            j.addProperty("y", p.getBlockY());
            j.addProperty("z", p.getBlockZ());
            online.add(j);
        }
        o.add("online", online);

        JsonObject staff = new JsonObject();
        staff.addProperty("mode", StaffSync.mode());
        staff.addProperty("scope", StaffSync.scope());
        o.add("staff", staff);
        o.addProperty("perms", Perms.backend());

        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        // The tick time is floored at 50 ms, so TPS never exceeds 20; an 80 ms average gives 12.5
        // and a 30 ms average gives 20.
        o.addProperty("tps", Math.min(20.0, 1000.0 / Math.max(50.0, mspt)));
        // Rounds to two decimals: 12.3456 becomes Math.round(1234.56) / 100, which is 12.35.
        o.addProperty("mspt", Math.round(mspt * 100) / 100.0);
        o.addProperty("maxPlayers", server.getMaxPlayers());
        o.addProperty("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        Runtime rt = Runtime.getRuntime();
        // Converted to MiB by dividing by 1 048 576.
        o.addProperty("memUsed", (rt.totalMemory() - rt.freeMemory()) / 1048576L);
        o.addProperty("memMax", rt.maxMemory() / 1048576L);
        int chunks = 0, entities = 0;
        for (ServerLevel level : server.getAllLevels()) {
            chunks += level.getChunkSource().getLoadedChunksCount();
            // Entities are counted by iterating, since only the total is needed.
            for (Entity ignored : level.getAllEntities()) entities++;
        }
        o.addProperty("chunks", chunks);
        o.addProperty("entities", entities);
        o.addProperty("version", server.getServerVersion());
        push("status", o);
    }

    // --------------------------------------------------------- транспорт

    private static synchronized void safeSend() {
        try {
            // Skips the send while the backoff deadline is in the future. Exceptions such as
            // timeouts are counted through fail, just like bad statuses.
            if (!enabled() || System.currentTimeMillis() < nextSendAt) return;
            send();
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    private static void send() throws Exception {
        // Sends one batch after another until the queue is empty or a request fails. Events pushed
        // during a send join a later batch.
        while (!outbox.isEmpty()) {
            List<JsonObject> batch = new ArrayList<>(BATCH);
            JsonArray arr = new JsonArray();
            // Takes up to 200 events from the head, in queue order, without removing them yet.
            for (JsonObject o : outbox) {
                if (batch.size() >= BATCH) {
                    break;
                }
                batch.add(o);
                arr.add(o);
            }
            JsonObject body = new JsonObject();
            body.addProperty("server", ModConfig.get().serverId);
            body.add("events", arr);

            HttpResponse<String> res = HTTP.send(
                    request("/ingest").header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                            .build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // On a bad status the batch stays queued and is retried after the backoff.
            if (res.statusCode() / 100 != 2) {
                fail("HTTP " + res.statusCode() + " " + clip(res.body()));
                return;
            }
            // Events are removed only after a 2xx response, so a crash or exception mid-send loses
            // nothing.
            for (JsonObject o : batch) {
                outbox.remove(o);
            }
            ok();
        }
    }

    private static void pollLoop() {
        while (running) {
            try {
                // Waits 2 s while sync is disabled or backing off, instead of spinning.
                if (!enabled() || System.currentTimeMillis() < nextSendAt) {
                    Thread.sleep(2000);
                    continue;
                }
                poll();
            } catch (InterruptedException e) {
                // The interrupt sent by stop ends the thread, whether it arrives during the sleep
                // or during the request.
                return;
            } catch (Exception e) {
                // Other errors count as failures, and the next loop then waits out the backoff.
                fail(e.getMessage());
            }
        }
    }

    private static void poll() throws Exception {
        // This local variable shadows the field, which is why the command dispatch below names
        // Sync.server explicitly.
        String server = URLEncoder.encode(ModConfig.get().serverId, StandardCharsets.UTF_8);
        String staff = StaffSync.enabled()
                ? "&staff=" + URLEncoder.encode(StaffSync.scope(), StandardCharsets.UTF_8) : "";
        // Asks the site to hold the request for up to 25 s. The 40 s timeout replaces the default
        // 15 s so the long poll is not cut short.
        HttpResponse<String> res = HTTP.send(
                request("/commands?wait=25&server=" + server + staff)
                        .timeout(Duration.ofSeconds(40)).GET().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (res.statusCode() / 100 != 2) {
            fail("HTTP " + res.statusCode() + " " + clip(res.body()));
            // This pause is added on top of the backoff that fail sets.
            Thread.sleep(2000);
            return;
        }
        ok();
        JsonElement root = JsonParser.parseString(res.body());
        // A body without a commands array is ignored entirely, including any staffVersion it
        // carries.
        if (!root.isJsonObject() || !root.getAsJsonObject().has("commands")) {
            return;
        }
        if (root.getAsJsonObject().has("staffVersion")) {
            StaffSync.onVersion(root.getAsJsonObject().get("staffVersion").getAsString());
        }
        // Команды выполняются на игровом потоке сервера.
        for (JsonElement el : root.getAsJsonObject().getAsJsonArray("commands")) {
            JsonObject cmd = el.getAsJsonObject();
            // Each command is queued onto the game thread, and poll returns without waiting for
            // the commands to run.
            Sync.server.execute(() -> Remote.run(cmd));
        }
    }

    private static HttpRequest.Builder request(String path) {
        ModConfig c = ModConfig.get();
        // Every request carries the key and server id headers and defaults to a 15 s timeout.
        return HttpRequest.newBuilder(URI.create(c.apiUrl + path))
                .timeout(Duration.ofSeconds(15))
                .header("X-Mc-Key", c.apiKey)
                .header("X-Mc-Server", c.serverId);
    }

    private static void ok() {
        failures.set(0);
        lastError = null;
        lastOkAt = System.currentTimeMillis();
    }

    private static void fail(String message) {
        int n = failures.incrementAndGet();
        lastError = message;
        // The delay doubles per failure and is capped at 60 s: one failure gives 4 s, then 8, 16
        // and 32 s; from the fifth failure on, 64 s is capped to 60 s.
        long delay = Math.min(60_000, 2000L * (1L << Math.min(5, n)));
        nextSendAt = System.currentTimeMillis() + delay;
        // Logs the first failure and every 20th after that, so a long outage does not flood the
        // log.
        if (n == 1 || n % 20 == 0) {
            LOGGER.warn("[ArgonMod] Сайт недоступен ({}), очередь {} — повтор через {} с",
                    message, outbox.size(), delay / 1000);
        }
    }

    private static String clip(String s) {
        // Null becomes an empty string, and longer text is cut to its first 200 characters.
        return s == null ? "" : s.length() > 200 ? s.substring(0, 200) : s;
    }
}
