/*
 * Drives the mod end to end against a SiteStandIn that records what the server sends. Events the
 * mod posts are read with site.received(kind), actions are queued with site.queue and answered by
 * acks, and the site's own log lines are matched with waitFor or log. Each test starts the site
 * first, then a ServerProcess pointed at its port, and checks both sides: console output through
 * await, and events or log lines on the site. The site helper stores the current SiteStandIn in a
 * field, so the AfterEach hook stops whichever instance is running, including one restarted
 * mid-test.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.site.SiteStandIn;

/** L1–L4: the mod's website link (Sync, Remote, /sr, /argonmod, the cosmetic catalog) against the site stand-in. */
class SiteLinkTest {

    /**
     * JUnit supplies a fresh directory for each test; the site keeps its files under "site" and
     * the server runs under "srv".
     */
    @TempDir Path dir;
    SiteStandIn site;

    @AfterEach
    void stopSite() {
        // Null when a test failed before it started a site.
        if (site != null) site.stop();
    }

    private SiteStandIn site(int port) throws Exception {
        // Port 0 lets the site pick a free port; passing a remembered port restarts it on the
        // address the server's config already names.
        return site = SiteStandIn.start(port, dir.resolve("site"), ServerProcess.API_KEY);
    }

    /** Waits for an /ingest event of kind whose JSON contains text. */
    private JsonObject event(String kind, String text) throws InterruptedException {
        // Polls every 100 ms for up to 20 s and matches on the event's serialized JSON, so an
        // empty text accepts the first event of that kind.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (JsonObject e : site.received(kind)) if (e.toString().contains(text)) return e;
        }
        throw new AssertionError("no " + kind + " event with " + text + " in " + site.received());
    }

    /**
     * Builds an ordered map from alternating keys and values: f("duration", "10m", "reason",
     * "flood") gives {duration=10m, reason=flood}, and f() gives an empty map.
     */
    private static Map<String, String> f(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void l1EventsBatchedQueuedWhileSiteDownAndSentAfterRestart() throws Exception {
        // The port is kept so the site can come back on the same address later, which the seeded
        // config still points at.
        int port = site(0).port();
        Path srv = dir.resolve("srv");
        try (ServerProcess server = new ServerProcess(srv, port)) {
            // Any jails event shows that the initial sync reached the site.
            event("jails", "");
            server.send("join Alex").send("tick 600");  // 600 ticks: the 30-second status
            event("status", "\"name\":\"Alex\"");
            // Once the site is down the warn below cannot be delivered, so the mod must queue it.
            site.stop();
            server.send("/warn Alex while-down");
            server.await("Игрок Alex предупреждён");
            // Gives the mod time to try sending and fail, so the status then reports a non-empty
            // queue.
            Thread.sleep(3000);
            server.send("/argonmod status");
            // The pattern needs a queue size whose first digit is 1 to 9, so a queue of 0 fails.
            server.awaitMatch(Pattern.compile("связь с сайтом: очередь [1-9]"));
            assertEquals(0, server.stop());
        }
        // After a clean stop, the undelivered warn must be persisted in the world outbox file.
        assertTrue(Files.readString(srv.resolve("world/argonmod/outbox.json")).contains("while-down"));
        // The site restarts on the remembered port with the same site directory.
        site(port);
        // The same srv directory means the server reuses the config from the first run and reloads
        // the saved outbox.
        try (ServerProcess server = new ServerProcess(srv, port)) {
            event("punishment", "while-down");
            // the saved queue and the start's full sync go out together
            assertTrue(site.log().stream().anyMatch(l -> l.matches("batch of ([2-9]|\\d\\d+) event\\(s\\) from server main")),
                    String.join("\n", site.log()));
        }
    }

    @Test
    void l2RemoteActionsAreRunAndAcked() throws Exception {
        site(0);
        try (ServerProcess server = new ServerProcess(dir.resolve("srv"), site.port())) {
            // Alex is made an operator so that his /setjail creates the "cell" jail the jail
            // action below refers to.
            server.send("join Alex").send("join Steve").send("op Alex 4").send("Alex /setjail cell 5");
            server.await("Тюрьма «cell» сохранена");
            // A 64-character hex skin key for chibik_grant.
            String hex = "ab".repeat(32);
            Map<Long, String> expect = new LinkedHashMap<>();
            // Each row holds an action, a target nick ("-" when no player is targeted), fields,
            // and a text the ack message must contain. A leading "!" marks an ack that must report
            // failure, and the "!" is stripped before matching.
            Object[][] cmds = {
                    {"warn", "Steve", f("reason", "spam"), "предупреждён"},
                    {"mute", "Steve", f("duration", "10m", "reason", "flood"), "замучен, на 10м"},
                    {"unmute", "Steve", f(), "размучен"},
                    {"tempmute", "Steve", f("duration", "1h"), "замучен, на 1ч"},
                    {"jail", "Steve", f("duration", "5m", "jail", "cell"), "посажен в тюрьму"},
                    {"unjail", "Steve", f(), "выпущен из тюрьмы"},
                    {"watch_add", "Steve", f("reason", "sus"), "добавлен в слежку"},
                    {"watch_remove", "Steve", f(), "убран из слежки"},
                    {"ban", "Zed", f("reason", "perm"), "забанен, навсегда"},
                    {"unban", "Zed", f(), "разбанен"},
                    {"tempban", "Bob", f("duration", "1d"), "забанен, на 1д"},
                    {"say", "-", f("reason", "hi all"), "Отправлено всем"},
                    {"tell", "Steve", f("reason", "psst"), "Доставлено игроку Steve"},
                    {"announce", "-", f("reason", "news"), "Объявлено"},
                    {"bcast", "-", f("text", "Big news"), "Отправлено ("},
                    {"setting", "-", f("key", "item_cleanup_warn_points", "value", "30"), "сохранена"},
                    {"chibik_grant", "Steve", f("skin", hex, "count", "2"), "Выдан чибик"},
                    {"pet_grant", "Steve", f("skin", "aaaa"), "Питомец «aaaa» выдан"},
                    {"pet_set", "Steve", f("skin", "bbbb"), "Питомец «bbbb» выдан"},
                    {"pet_add", "Zed", f("skin", "cccc"), "появится при входе"},
                    {"pet_remove", "Steve", f("skin", "aaaa"), "снят у игрока"},
                    {"pet_revoke", "Steve", f(), "Все питомцы сняты"},
                    {"lp", "-", f("payload", "{\"op\":\"user_group_add\",\"nick\":\"Steve\",\"group\":\"helper\"}"),
                            "добавлена группа helper"},
                    {"ban", "bad nick!", f(), "!Некорректный ник игрока."},
                    {"frobnicate", "Steve", f(), "!Неизвестное действие: frobnicate"},
                    {"tempban", "Steve", f("duration", "xyz"), "!Не понял срок «xyz»"},
                    {"kick", "Steve", f("reason", "bye"), "кикнут"},
            };
            for (Object[] c : cmds) {
                @SuppressWarnings("unchecked") Map<String, String> fields = (Map<String, String>) c[2];
                // queue returns the id the site assigned, and the ack echoes it back; ids map to
                // expected texts in queue order.
                expect.put(site.queue((String) c[0], (String) c[1], fields), (String) c[3]);
            }
            Map<Long, JsonObject> acks = new HashMap<>();
            // Collects acks by id until every queued action has one or 20 s pass; a repeated ack
            // for the same id just overwrites the entry.
            for (long end = System.currentTimeMillis() + 20_000; acks.size() < expect.size()
                    && System.currentTimeMillis() < end; Thread.sleep(100)) {
                for (JsonObject a : site.received("ack")) acks.put(a.get("id").getAsLong(), a);
            }
            for (Map.Entry<Long, String> e : expect.entrySet()) {
                JsonObject a = acks.get(e.getKey());
                assertNotNull(a, "no ack for #" + e.getKey() + " (" + e.getValue() + ")");
                boolean fail = e.getValue().startsWith("!");
                // ok must be false exactly for "!" rows; the frobnicate row, for example, expects
                // ok=false and a message containing the text after the "!".
                assertEquals(!fail, a.get("ok").getAsBoolean(), a.toString());
                assertTrue(a.get("message").getAsString().contains(e.getValue().substring(fail ? 1 : 0)), a.toString());
            }
            // the effects, in the order the server thread ran them
            server.await("[Steve] chat: §c§l⚠ Предупреждение от operator");
            // Each await moves the output cursor, so these lines are awaited in print order.
            server.await("[Steve] chat: §c§lТы в тюрьме");
            server.await("[Steve] chat: §6[§eArgon§6] §r§aТы свободен");
            server.await("[server] §d[Сайт] operator§7: §fhi all");
            server.await("[Steve] chat: §d[Сайт → тебе] operator§7: §fpsst");
            server.await("[server] §6§l[operator] §enews");
            server.await("[server] Big news");
            server.await("[Steve] disconnect: §c§lВы были кикнуты с сервера");
            // Effects that do not show on the console are checked through site events: the tempban
            // on Bob and a watch_list entry naming Steve.
            event("punishment", "\"targetName\":\"Bob\"");
            event("watch_list", "\"name\":\"Steve\"");
            // The setting action must persist its key in the world settings file.
            assertTrue(Files.readString(dir.resolve("srv/world/argonmod/settings.json")).contains("item_cleanup_warn_points"));
        }
    }

    @Test
    void l3ArgonmodCommandsAndSiteReply() throws Exception {
        site(0);
        Path srv = dir.resolve("srv");
        try (ServerProcess server = new ServerProcess(srv, site.port())) {
            // The first status event shows that the initial full sync arrived; the sync command
            // must produce a second one.
            event("status", "");
            server.send("/argonmod sync");
            server.await("Полная синхронизация поставлена в очередь.");
            // Fails if no second status event arrives within 20 s.
            for (long end = System.currentTimeMillis() + 20_000; site.received("status").size() < 2; Thread.sleep(100)) {
                assertTrue(System.currentTimeMillis() < end, "no second full sync");
            }
            server.send("/argonmod status");
            server.awaitMatch(Pattern.compile("Сервер «main», права: .*связь с сайтом: очередь \\d+, последний успех \\d+ с назад"));
            Path cfg = srv.resolve("config/argonmod.json");
            // Editing the file on disk and reloading must switch the server id without a restart;
            // the replace relies on the saved config spelling "serverId": "main" with exactly that
            // spacing.
            Files.writeString(cfg, Files.readString(cfg).replace("\"serverId\": \"main\"", "\"serverId\": \"lobby\""));
            server.send("/argonmod reload");
            server.await("Настройки перечитаны.");
            server.send("/argonmod status");
            server.await("Сервер «lobby»");

            server.send("join Steve").send("Steve /sr need help");
            server.await("[Steve] chat: §d[Ты → сайт]§7: §fneed help");
            JsonObject e = event("chat", "\"type\":\"to_site\"");
            assertEquals("need help", e.get("text").getAsString());
            assertEquals("Steve", e.get("name").getAsString());
            // Events sent after the reload must be tagged with the new id lobby.
            assertNotNull(site.waitFor("event(s) from server lobby", 5000));
            // A second /sr straight after the first is refused as too frequent.
            server.send("Steve /sr again");
            server.await("[Steve] chat: §6[§eArgon§6] §r§cНе так часто.");
            // Muting Steve then blocks /sr altogether.
            server.send("/mute Steve flood").send("Steve /sr muted");
            server.await("В муте писать администрации на сайт нельзя");
            // Gives any wrongly sent message time to reach the site; only the first /sr may appear
            // as a to_site chat event.
            Thread.sleep(2500);
            assertEquals(1, site.received("chat").stream().filter(c -> c.toString().contains("to_site")).count());
        }
    }

    @Test
    void l4CatalogFetchedAndPresetsResolved() throws Exception {
        Files.createDirectories(dir.resolve("site"));
        // Four presets are written before the site starts, and one has a null skinKey; the list
        // below must show three, so that entry is left out.
        Files.writeString(dir.resolve("site/catalog.json"), "{\"presets\":["
                + "{\"id\":7,\"skinKey\":\"" + "a".repeat(64) + "\",\"name\":\"Red Fox\"},"
                + "{\"id\":8,\"skinKey\":\"" + "b".repeat(64) + "\",\"name\":\"Blue Fox\"},"
                + "{\"id\":9,\"skinKey\":\"" + "c".repeat(64) + "\",\"name\":\"Kitten\"},"
                + "{\"id\":10,\"skinKey\":null,\"name\":\"No skin\"}]}");
        site(0);
        try (ServerProcess server = new ServerProcess(dir.resolve("srv"), site.port())) {
            server.send("join Steve");
            // The site log reports that it served all 4 presets.
            assertNotNull(site.waitFor("catalog 4 preset(s)", 20_000));
            // the mod stores the answer just after the site sent it
            for (int i = 0; ; i++) {
                server.send("/argonadmin chibik list");
                // Retries the list at most six times, 300 ms apart, until its header reports three
                // presets.
                if (server.awaitMatch(Pattern.compile("Пресеты чибиков|Каталог пуст")).contains("(3):")) break;
                assertTrue(i < 5, "catalog never loaded");
                Thread.sleep(300);
            }
            // Pairs each give argument with the expected reply. Presets can be found by id, by a
            // case-insensitive name or part of one, by a quoted full name, or by a raw
            // 64-character key sent in upper case and answered in lower case. "fox", which both
            // fox presets contain, fails, and so do the unknown id 99 and the preset without a
            // skin.
            List<String[]> cases = List.of(
                    new String[] {"8", "Выдан чибик «Blue Fox»"},
                    new String[] {"kitten", "Выдан чибик «Kitten»"},
                    new String[] {"\"Red Fox\"", "Выдан чибик «Red Fox»"},
                    new String[] {"blue", "Выдан чибик «Blue Fox»"},
                    new String[] {"D".repeat(64), "Выдан чибик «" + "d".repeat(64) + "»"},
                    new String[] {"fox", "Чибик не найден в каталоге."},
                    new String[] {"99", "Чибик не найден в каталоге."},
                    new String[] {"No skin", "Чибик не найден в каталоге."});
            for (String[] c : cases) {
                server.send("/argonadmin chibik give Steve " + c[0]);
                // Successes are expected with colour code a and failures with c after the Argon
                // prefix.
                server.await("[console] §6[§eArgon§6] §r§" + (c[1].startsWith("Выдан") ? "a" : "c") + c[1]);
            }
        }
    }
}
