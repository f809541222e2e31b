/*
 * Starts the site, writes a config with a 3-second watch flush, starts the server, and joins an
 * operator Admin plus Alex and Steve with fixed IPs. Tests drive watch commands and player actions
 * through console lines, then wait with seen for the matching text in the site's log. The detector
 * test expects each action of a watched player as an entry with a text and often a dimension and
 * position. The chat feed test expects join, chat, muted, private, to_site, death and leave
 * entries carrying the player's uuid and name.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.site.SiteStandIn;

/** W1-W4: watch list, watch detectors, chat feed and staff teleports, as the site stand-in receives them. */
class WatchTest {

    @TempDir Path dir;
    SiteStandIn site;
    ServerProcess s;

    @BeforeEach
    void start() throws Exception {
        site = SiteStandIn.start(0, dir.resolve("site"), ServerProcess.API_KEY);
        Files.createDirectories(dir.resolve("config"));
        // The config is written before the server starts, so ServerProcess keeps it instead of
        // seeding its own.
        Files.writeString(dir.resolve("config/argonmod.json"), "{\"apiUrl\": \"http://127.0.0.1:" + site.port()
                + "/panel/mc\", \"apiKey\": \"" + ServerProcess.API_KEY + "\", \"watch\": {\"flushSeconds\": 3}}");
        s = new ServerProcess(dir, site.port());
        // The IP given at join shows up later in the watched player's join entry.
        s.send("join Admin 10.0.0.1").send("op Admin 4").send("join Alex 10.0.0.3").send("join Steve 10.0.0.2");
    }

    @AfterEach
    void end() throws Exception {
        s.close();
        site.stop();
    }

    private String seen(String text) throws InterruptedException {
        // Each expectation waits up to 20 s, which leaves room for several 3-second flushes.
        String line = site.waitFor(text, 20_000);
        assertNotNull(line, "site never printed " + text);
        return line;
    }

    @Test
    void w1WatchAddRemoveListAndChecks() throws Exception {
        s.send("Admin /watch add Steve x-ray");
        // Adding posts a notice to staff and then a confirmation to the issuer.
        s.await("[Admin] chat: §6[§eArgon§6] §r§e👁 Steve добавлен в слежку (Admin): §fx-ray");
        s.await("[Admin] chat: §6[§eArgon§6] §r§aSteve добавлен в слежку.");
        // A duplicate add and removing a player who is not watched are both refused.
        s.send("Admin /watch add Steve").await("[Admin] chat: §6[§eArgon§6] §r§cSteve уже под наблюдением.");
        s.send("Admin /watch remove Alex").await("[Admin] chat: §6[§eArgon§6] §r§cAlex не под наблюдением.");
        // The Java literal "\\n" is a backslash followed by n, so the console line must carry the
        // line break in escaped form.
        s.send("Admin /watch list").await("[Admin] chat: §6Под наблюдением (1):\\n §a● §eSteve");
        seen("ingest watch_list {\"items\":[{\"uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\",\"name\":\"Steve\",\"reason\":\"x-ray\",\"addedBy\":\"Admin\"");
        // After Steve leaves, the list marks him with §8 instead of §a.
        s.send("leave Steve").send("Admin /watch list").await("§8● §eSteve");
        // offline: taken from the watch list itself; what was collected goes to the site at once
        s.send("/watch remove Steve").await("[Admin] chat: §6[§eArgon§6] §r§e👁 Steve убран из слежки (Консоль)");
        s.await("[console] §6[§eArgon§6] §r§aSteve убран из слежки.");
        seen("\"text\":\"👁 Слежка включена (Admin): x-ray — игрок сейчас в сети\"");
        seen("\"text\":\"🔴 Вышел с сервера\"");
        // The watch list sent after the removal is empty.
        seen("ingest watch_list {\"items\":[],");
        s.send("/watch list").await("[console] §6[§eArgon§6] §r§7Слежка ни за кем не ведётся.");
    }

    @Test
    void w2DetectorsFlushToTheSite() throws Exception {
        // Steve rejoins from a new IP after the watch starts, so the join entry reports 10.0.0.9.
        s.send("Admin /watch add Steve").send("leave Steve").send("join Steve 10.0.0.9");
        s.send("Steve dim nether 0 70 0").send("Admin /tp Steve 10 64 10").send("Steve say привет").send("Steve /msg Alex секрет");
        s.send("setblock 1 63 1 minecraft:stone").send("setblock 2 63 1 minecraft:stone");
        s.send("Steve break 1 63 1").send("Steve break 2 63 1").send("Steve place 3 64 3 minecraft:dirt").send("Steve place 4 64 3 minecraft:dirt");
        s.send("setblock 5 64 5 minecraft:chest").send("Steve give minecraft:diamond 10").send("Steve open 5 64 5");
        s.send("Steve click 54 0 shift").send("Steve close").send("Steve give minecraft:dirt 5").send("Steve toss 2");
        // The second space-separated word of the spawn reply is the entity id that pickup takes.
        String item = s.send("spawn minecraft:item 0 64 0 overworld minecraft:elytra").await("spawned ");
        s.send("Steve pickup " + item.split(" ")[1]).send("Admin /gamemode creative Steve");
        s.send("Steve attack Alex").send("Alex die Steve").send("Steve die").send("Steve respawn");
        seen("\"text\":\"🟢 Зашёл на сервер (Верхний мир, IP 10.0.0.9, режим survival)\"");
        seen("\"text\":\"🌀 Перешёл: Верхний мир → Ад\",\"dim\":\"minecraft:the_nether\",\"x\":0,\"y\":70,\"z\":0");
        seen("\"text\":\"✨ Телепорт командой → 10 64 10\"");
        seen("\"text\":\"💬 привет\"");
        seen("\"text\":\"⌨ /msg Alex секрет\"");
        // The two stone breaks at 1 63 1 and 2 63 1 must arrive as one "2×" entry carrying the
        // first position.
        seen("\"text\":\"⛏ Сломал 2× minecraft:stone\",\"dim\":\"minecraft:overworld\",\"x\":1,\"y\":63,\"z\":1");
        seen("\"text\":\"🧱 Поставил 2× minecraft:dirt\"");
        // The chest entry names the block opened at 5 64 5 and the 10 diamonds put in during that
        // visit.
        seen("\"text\":\"📦 block.minecraft.chest (5 64 5) — положил: 10× item.minecraft.diamond\"");
        // Two of the five dirt given to Steve are tossed.
        seen("\"text\":\"🫳 Выбросил 2× block.minecraft.dirt\"");
        seen("\"text\":\"🫴 Подобрал 1× item.minecraft.elytra\"");
        seen("\"text\":\"⚔ Бьёт игрока Alex\"");
        seen("\"text\":\"🗡 Убил игрока Alex\"");
        seen("\"text\":\"💀 Умер (genericKill)\"");
        // Admin changes Steve's game mode, and the entry is recorded under the watched player
        // Steve.
        seen("\"text\":\"🎮 Режим игры: survival → creative\"");
        // what is left at stop still goes out
        s.send("Steve say напоследок");
        assertEquals(0, s.stop());
        // Checked after the exit, so this last entry must have been sent during shutdown.
        seen("\"text\":\"💬 напоследок\"");
    }

    @Test
    void w3ChatFeed() throws Exception {
        // Alex is muted before he speaks, so his line arrives with type muted.
        s.send("Steve say привет всем").send("/mute Alex spam").send("Alex say тихо").send("Steve /msg Alex секрет тут");
        s.send("Steve /sr помогите").send("Steve die").send("leave Alex");
        seen("\"type\":\"join\",\"uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\",\"name\":\"Steve\",\"text\":\"зашёл на сервер\"");
        seen("\"type\":\"chat\",\"uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\",\"name\":\"Steve\",\"target\":\"Local\",\"text\":\"привет всем\"");
        seen("\"type\":\"muted\",\"uuid\":\"36532b5e-c442-3dbb-a24c-c7e55d0f979a\",\"name\":\"Alex\",\"target\":\"Local\",\"text\":\"тихо\"");
        seen("\"type\":\"private\",\"uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\",\"name\":\"Steve\",\"target\":\"Alex\",\"text\":\"секрет тут\"");
        seen("\"type\":\"to_site\",\"uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\",\"name\":\"Steve\",\"text\":\"помогите\"");
        seen("\"type\":\"death\",\"uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\",\"name\":\"Steve\",\"text\":\"Steve was killed\"");
        seen("\"type\":\"leave\",\"uuid\":\"36532b5e-c442-3dbb-a24c-c7e55d0f979a\",\"name\":\"Alex\",\"text\":\"вышел с сервера\"");
    }

    @Test
    void w4StaffTeleportWithPositionsBeforeAndAfter() throws Exception {
        s.send("Admin /tp 3 64 4");
        // The staff_tp entry records the command, the game mode, the positions before and after,
        // the distance and the players near the destination, exactly as listed.
        seen("ingest staff_tp {\"t\":");
        seen("\"name\":\"Admin\",\"gamemode\":\"survival\",\"command\":\"/tp 3 64 4\",\"moved\":true,"
                + "\"from\":{\"dim\":\"minecraft:overworld\",\"x\":0,\"y\":64,\"z\":0},"
                + "\"to\":{\"dim\":\"minecraft:overworld\",\"x\":3,\"y\":64,\"z\":4},\"distance\":4,\"near\":[\"Alex (4 бл.)\",\"Steve (4 бл.)\"]");
    }
}
