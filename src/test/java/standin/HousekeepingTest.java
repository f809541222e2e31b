/*
 * Each test starts SiteStandIn on a free port with its own files, writes argonmod.json pointing at
 * it, starts the server on that port and joins Steve, whose chat most checks read. setting queues
 * a site command and waits up to 20 seconds for its ack, so the new value is in force before the
 * test goes on. end stops the server before the site.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.site.SiteStandIn;

/** W5-W7: item cleanup, the mob cap and announcement markup, with the site stand-in up. */
class HousekeepingTest {

    @TempDir Path dir;
    SiteStandIn site;
    ServerProcess s;

    private void start(String config) throws Exception {
        site = SiteStandIn.start(0, dir.resolve("site"), ServerProcess.API_KEY);
        Files.createDirectories(dir.resolve("config"));
        // The config argument goes right after apiKey, so it must be empty or begin with a comma.
        Files.writeString(dir.resolve("config/argonmod.json"), "{\"apiUrl\": \"http://127.0.0.1:" + site.port()
                + "/panel/mc\", \"apiKey\": \"" + ServerProcess.API_KEY + "\"" + config + "}");
        s = new ServerProcess(dir, site.port());
        s.send("join Steve");
    }

    @AfterEach
    void end() throws Exception {
        if (s != null) s.close();
        if (site != null) site.stop();
    }

    private void setting(String key, String value) throws InterruptedException {
        // The id returned by queue is the number the matching ack line carries.
        long id = site.queue("setting", "-", Map.of("key", key, "value", value));
        assertNotNull(site.waitFor("ack #" + id + " ok", 20_000), "no ack for " + key);
    }

    @Test
    void w5CleanupWarnsThenRemovesWithStackedCounts() throws Exception {
        // Written before start: a 10-second interval, a warning 3 seconds before removal, and
        // arrows as the projectile type to clear.
        Files.createDirectories(dir.resolve("world/argonmod"));
        Files.writeString(dir.resolve("world/argonmod/settings.json"), "{\"item_cleanup_interval_seconds\": \"10\","
                + " \"item_cleanup_warn_points\": \"3\", \"item_cleanup_projectiles\": \"minecraft:arrow\"}");
        start("");
        // two stacks lying together merge (Stacked): one entity of 64 with 26 extra
        s.send("spawn minecraft:item 3 65 3 overworld minecraft:diamond 60").send("spawn minecraft:item 3 65 3 overworld minecraft:diamond 30");
        s.send("spawn minecraft:item 8 65 3 overworld minecraft:elytra 3");
        setting("item_cleanup_enabled", "true");
        s.await("[Steve] chat: §c§l[Очистка] §fУдаление предметов через 3 секунды!");
        // 93 is 60 + 30 diamonds plus 3 elytra; the 2 entities are the merged diamond stack and
        // the elytra.
        s.await("[ArgonMod] Автоочистка: предметов на земле 93 (сущностей 2), падающих сущностей 0 {}, застрявших снарядов 0");
        s.await("[Steve] chat: §a§l[Очистка] §fУдалено предметов на земле: 93");
        setting("item_cleanup_enabled", "false");
        // at once: a block falling for 30 ticks, an arrow beyond every player's simulation distance, one near
        s.send("spawn minecraft:falling_block 0 100 0").send("tick 30").send("spawn minecraft:arrow 1000 64 0").send("spawn minecraft:arrow 5 64 0");
        // The manual cleanup removes the falling block and only the far arrow; the near arrow and
        // Steve remain, so 2 entities are left.
        s.send("/argonmod cleanup");
        s.await("[Steve] chat: §a§l[Очистка] §fУдалено падающих сущностей: 1");
        s.await("[console] §6[§eArgon§6] §r§aУдалено предметов на земле: 0, падающих сущностей: 1, застрявших снарядов: 1");
        s.send("entities").await(" minecraft:arrow at 5.00 64.00 0.00");
        s.await("entities: 2");
    }

    @Test
    void w6MobCapRefusesAndCullsHostileAndNewestFirst() throws Exception {
        // Allows at most 4 mobs per chunk, checked every second.
        start(", \"mobCap\": {\"perChunk\": 4, \"checkSeconds\": 1}");
        // The five spawns land in chunk 0 0 at x 1 to 5. The cow at x 6 is then refused at a count
        // of 4, so the ender dragon does not count.
        for (String mob : new String[] {"zombie 1", "cow 2", "cow 3", "zombie 4", "ender_dragon 5"}) {
            s.send("spawn minecraft:" + mob + " 64 1").send("tick 1").await("spawned ");
        }
        s.send("spawn minecraft:cow 6 64 1").await("spawn cancelled: minecraft:cow");
        String zombie = s.send("entities").await(" minecraft:zombie at 1.00");
        // Moving zombie 1 onto a sub-level takes it out of the count, so the cow at x 7 spawns;
        // the cow at x 40 is in another chunk.
        s.send("sable " + zombie.split(" ")[1] + " ship").await("on sub-level ship");
        s.send("spawn minecraft:cow 7 64 1").await("spawned ");
        s.send("spawn minecraft:cow 40 64 1").await("spawned ");
        // With the cap lowered to 1, the reload culls chunk 0 0. Of cow 2, cow 3, zombie 4 and cow
        // 7, the hostile zombie goes first and then the newest cows, 7 and 3, which leaves cow 2.
        Files.writeString(dir.resolve("config/argonmod.json"), Files.readString(dir.resolve("config/argonmod.json"))
                .replace("\"perChunk\": 4", "\"perChunk\": 1"));
        s.send("/argonmod reload");
        s.await("[ArgonMod] Лимит мобов 1: чанк 0 0 (7 7) в minecraft:overworld — было 4, удалено {minecraft:cow=2, minecraft:zombie=1}");
        s.send("entities");
        s.await(" minecraft:zombie at 1.00 64.00 1.00");
        s.await(" minecraft:cow at 2.00 64.00 1.00");
        s.await(" minecraft:ender_dragon at 5.00");
        s.await(" minecraft:cow at 40.00");
        // Five entities remain: zombie 1, cow 2, the dragon, cow 40 and Steve.
        s.await("entities: 5");
    }

    @Test
    void w7BroadcastMarkup() throws Exception {
        start("");
        // One text with a colour code, a bracketed link, a hex colour, bold and a newline; chat
        // shows it without markup, split at the newline into two messages.
        site.queue("bcast", "-", Map.of("text", "&6Сайт: [наш сайт](https://argon.example) &#FF55FFрозовый &lжирный\nhttps://x.example/a."));
        s.await("[Steve] chat: Сайт: наш сайт розовый жирный");
        s.await("[Steve] chat: https://x.example/a.");
        // The bare address becomes an underlined link that opens it and shows it on hover, with
        // the trailing period kept out of the link.
        s.send("shown Steve");
        s.await("[Steve] shown: \"https://x.example/a\" Style{color=#55FFFF, bold=null, italic=null, underlined=true, strikethrough=null, "
                + "obfuscated=null, clickEvent=ClickEvent{OPEN_URL, https://x.example/a}, hoverEvent=HoverEvent{show_text, https://x.example/a}}");
        // The site gets the result with one player online.
        assertNotNull(site.waitFor("ok bcast: Отправлено (1 в сети).", 20_000));
    }
}
