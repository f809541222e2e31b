/*
 * Tests staff game-mode switching through the commands, how the survival and creative profiles are
 * swapped and saved across a restart, the limits of the creative sandbox, and the creative item
 * log sent to the site. Each test writes the permission data and config/argonmod.json, starts the
 * server and has Alex, Mod and Bob join before its checks. Extra settings go in as a JSON fragment
 * appended to the config. The creative-log test also runs a local site server and reads the batch
 * it receives.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.site.SiteStandIn;

/** G1–G6: staff game modes, the survival/creative profiles, sandbox limits, the creative log and the staff view. */
class ModesTest {
    /** Alex may switch himself into creative, Mod may give modes to others; Bob has no mode rights. */
    static final String LP = """
            {"groups": {"builder": {"nodes": {"argonmod.mode.creative": true}},
                        "moder": {"nodes": {"argonmod.mode.give": true}}},
             "users": {"Alex": {"groups": ["builder"]}, "Mod": {"groups": ["moder"]}, "Bob": {}}}
            """;
    /**
     * Every success message starts with this prefix; errors use the same prefix with §c in place
     * of §a.
     */
    static final String OK = "§6[§eArgon§6] §r§a";

    @TempDir Path dir;

    /** Writes the LuckPerms data and config/argonmod.json with the extra settings (JSON members) and starts the server. */
    ServerProcess start(int sitePort, String settings) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/luckperms-standin.json"), LP);
        Files.writeString(dir.resolve("config/argonmod.json"), "{\"apiUrl\": \"http://127.0.0.1:" + sitePort
                + "/panel/mc\", \"apiKey\": \"" + ServerProcess.API_KEY + "\"" + settings + "}");
        ServerProcess s = new ServerProcess(dir, sitePort);
        // Returns only once all three players have joined, so no test races their logins.
        for (String p : new String[] {"Alex", "Mod", "Bob"}) s.send("join " + p).await(p + " joined");
        return s;
    }

    @Test
    void g1GmForSelfAndOthers() throws Exception {
        try (ServerProcess s = start(1, "")) {
            // Alex's builder group lets him switch himself into creative, and the reply warns him
            // it has a separate inventory.
            s.send("Alex /gmc").await("[Alex] chat: " + OK + "Творческий режим — у него отдельный инвентарь");
            // Adventure mode is refused for him because he is not an operator.
            s.send("Alex /gm a").await("[Alex] chat: Режим приключения доступен только операторам.");
            // Alex has no right to set another player's mode, so the target argument is rejected.
            s.send("Alex /gm c Bob").await("[Alex] chat: Incorrect argument for command");
            // Mod gives Bob creative with the "normal" variant, which puts Bob in plain creative,
            // not the sandbox.
            s.send("Mod /gamemode creative Bob normal").await("[Bob] chat: " + OK + "Mod изменил ваш режим. Обычный творческий режим.");
            s.await("[Mod] chat: Режим игрока Bob: creative (обычный)");
            // @a: Alex leaves his sandbox, Mod is already in survival, Bob leaves plain creative
            s.send("Mod /gm s @a").await("[Alex] chat: " + OK + "Mod изменил ваш режим. Выживание");
            s.await("[Bob] chat: " + OK + "Mod изменил ваш режим. Выживание");
            // The console has no game mode of its own, so it must name a player.
            s.send("/gm c").await("[console] Укажите игрока.");
            s.send("/gm sp Bob").await("[Bob] chat: " + OK + "Консоль изменил ваш режим. Режим наблюдателя.");
            Path cfg = dir.resolve("config/argonmod.json");
            // start wrote no modes section, so this regex only matches if the server has written
            // one with enabled first; replaceFirst leaves the text unchanged otherwise. The reload
            // then has to turn switching off.
            Files.writeString(cfg, Files.readString(cfg).replaceFirst("(\"modes\": \\{\\s*\"enabled\": )true", "$1false"));
            s.send("/argonmod reload").await("Настройки перечитаны.");
            s.send("Alex /gmc").await("[Alex] chat: Переключение режимов отключено.");
        }
    }

    @Test
    void g2ProfilesSwapAndComeBackAfterStop() throws Exception {
        // The saved profile is named after Alex's offline-mode UUID, the same derivation the
        // server uses for logins.
        Path file = dir.resolve("config/argonmod/modes/"
                + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(java.nio.charset.StandardCharsets.UTF_8)) + ".dat");
        // With returnOnLogout false, Alex stays in creative until the next start restores him.
        try (ServerProcess s = start(1, ", \"modes\": {\"staffItem\": \"minecraft:diamond_sword\", \"returnOnLogout\": false}")) {
            // Sets up a survival state to check against: 5 diamonds, level 7 and position 10 70
            // 10.
            s.send("Alex give minecraft:diamond 5").send("Alex xp 7").send("Alex tp 10 70 10").send("Alex /gmc");
            // The creative inventory holds only the staff item, the survival profile is on disk
            // and the level reads 0.
            s.send("Alex inv").await("[Alex] slot 0: 1 minecraft:diamond_sword");
            s.await("[Alex] inv: 1 stacks");
            assertTrue(Files.exists(file));
            s.send("Alex xp").await("[Alex] xp: level 0");
            // Changes to the creative side (stone, a move to 50 70 50) must not leak into
            // survival, which comes back exactly as saved.
            s.send("Alex give minecraft:stone 3").send("Alex tp 50 70 50").send("Alex /gms");
            s.send("Alex inv").await("[Alex] slot 0: 5 minecraft:diamond");
            s.send("Alex xp").await("[Alex] xp: level 7");
            s.send("Alex pos").await("[Alex] pos: minecraft:overworld 10.00 70.00 10.00");
            // Going back to creative restores the creative inventory and position, so both sides
            // are kept.
            s.send("Alex /gmc").send("Alex inv").await("[Alex] slot 1: 3 minecraft:stone");
            s.send("Alex pos").await("[Alex] pos: minecraft:overworld 50.00 70.00 50.00");
            // death in the sandbox keeps the creative profile for the respawned player
            s.send("Alex die").send("Alex respawn").send("Alex inv").await("[Alex] slot 1: 3 minecraft:stone");
            // stop must report exit code 0, and the profile file stays for the second server
            // below.
            assertEquals(0, s.stop());
        }
        // A new server on the same directory finds Alex still in creative on disk and returns him
        // to survival with his inventory and position restored.
        try (ServerProcess s = new ServerProcess(dir, 1)) {
            s.send("join Alex").await("[Alex] chat: §6[§eArgon§6] §r§7Режим возвращён в выживание: инвентарь и место восстановлены.");
            s.send("Alex inv").await("[Alex] slot 0: 5 minecraft:diamond");
            s.send("Alex pos").await("[Alex] pos: minecraft:overworld 10.00 70.00 10.00");
        }
    }

    @Test
    void g3ModeChangeWithoutRightRefused() throws Exception {
        try (ServerProcess s = start(1, "")) {
            // Mod has only the right to give modes, not the creative-mode right himself.
            s.send("Mod /gm c").await("[Mod] chat: §6[§eArgon§6] §r§cРежим «творческий режим» недоступен для вашего ранга.");
            // Alex's builder rights cover creative only, so spectator is refused.
            s.send("Alex /gmc").send("Alex /gmsp").await("[Alex] chat: §6[§eArgon§6] §r§cРежим «наблюдатель» недоступен для вашего ранга.");
        }
    }

    @Test
    void g4SandboxLimits() throws Exception {
        try (ServerProcess s = start(1, "")) {
            s.send("setblock 5 64 5 minecraft:chest").send("setblock 6 64 6 minecraft:crafting_table");
            // The sandbox's staff item is not registered on this server, and the server reports
            // it.
            s.send("Alex /gmc").await("предмета simulated:creative_physics_staff нет на сервере");
            // Dropping items is cancelled, so all 3 diamonds stay in slot 0.
            s.send("Alex give minecraft:diamond 3").send("Alex toss 1").await("[Alex] toss: ItemTossEvent cancelled");
            s.send("Alex inv").await("[Alex] slot 0: 3 minecraft:diamond");
            // The second word of the spawn output is the entity id, and picking that item up is
            // blocked.
            String id = s.send("spawn minecraft:item 1 64 1 overworld minecraft:dirt 2").await("spawned").split(" ")[1];
            s.send("Alex pickup " + id).await("[Alex] pickup: nothing picked up");
            // With diamonds in hand, using the chest is refused as putting items into a container.
            s.send("Alex use 5 64 5").await("[Alex] actionbar: §cВ творческом режиме нельзя класть предметы в контейнеры.");
            // With the empty slot 1 selected, opening the chest is still refused and its menu is
            // closed; the crafting table next opens normally.
            s.send("Alex select 1").send("Alex open 5 64 5").await("[Alex] actionbar: §cВ творческом режиме контейнеры недоступны.");
            s.await("[Alex] use: minecraft:chest at 5 64 5, menu closed");
            s.send("Alex use 6 64 6").await("[Alex] use: minecraft:crafting_table at 6 64 6, menu minecraft:crafting open");
            // Placing stone is cancelled, and so are both interact events on the armor stand and
            // the use of the spawn egg below.
            s.send("Alex close").send("Alex select 0").send("Alex place 0 65 0 minecraft:stone").await("[Alex] place: EntityPlaceEvent cancelled");
            String stand = s.send("spawn minecraft:armor_stand 2 64 2").await("spawned").split(" ")[1];
            s.send("Alex interact " + stand).await("EntityInteractSpecific cancelled, EntityInteract cancelled");
            s.send("Alex give minecraft:pig_spawn_egg").send("Alex select 1").send("Alex useitem").await("[Alex] useitem: RightClickItem cancelled");
        }
    }

    @Test
    void g5CreativeLogReachesTheSite() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with port() for the apiUrl.
        SiteStandIn site = SiteStandIn.start(0, dir.resolve("site"), ServerProcess.API_KEY);
        try (ServerProcess s = start(site.port(), ", \"creative\": {\"flushSeconds\": 1}")) {
            // Diamonds: 5 in slot 36 and 3 in slot 37. Clearing slot 36 and taking 5 again in slot
            // 38 counts them once, so the total is 5 + 3 = 8, plus 64 stone.
            s.send("Alex /gmc").send("Alex creative 36 minecraft:diamond 5").send("Alex creative 37 minecraft:diamond 3");
            // put back and taken again: not counted twice
            s.send("Alex creative 36 empty").send("Alex creative 38 minecraft:diamond 5").send("Alex creative 39 minecraft:stone 64");
            s.await("Креатив: Alex взял 8× minecraft:diamond; 64× minecraft:stone;");
            // The test fails with the site's whole log if no creative batch arrives in time.
            String line = site.waitFor("ingest creative", 20_000);
            assertNotNull(line, String.join("\n", site.log()));
            // The JSON body starts at the first '{' of the logged line.
            JsonObject batch = JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
            assertEquals("Alex", batch.get("name").getAsString());
            // The group comes from the permission data, where Alex is a builder.
            assertEquals("builder", batch.get("group").getAsString());
            // Items come in the order first taken: diamond (8), then stone (64).
            assertEquals("minecraft:diamond", batch.getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString());
            assertEquals(8, batch.getAsJsonArray("items").get(0).getAsJsonObject().get("count").getAsInt());
            assertEquals(64, batch.getAsJsonArray("items").get(1).getAsJsonObject().get("count").getAsInt());
        } finally {
            // Runs even when the server fails, so the site's port is always released.
            site.stop();
        }
    }

    @Test
    void g6StaffSeeOpLevelAndKeepTheStaffItem() throws Exception {
        try (ServerProcess s = start(1, ", \"modes\": {\"staffItem\": \"minecraft:diamond_sword\"}")) {
            // a fresh connection is told the level again (the stand-in prints a change only)
            s.send("leave Alex").send("join Alex").await("[Alex] entity event: 26");
            // Clears slot 36 and puts the staff sword into slot 40.
            s.send("Alex /gmc").send("Alex creative 36 empty").send("Alex creative 40 minecraft:diamond_sword");
            // the pin runs once a second, so under load it may already have moved the sword back
            s.send("tick 1").send("Alex inv").awaitMatch(java.util.regex.Pattern.compile("\\[Alex\\] slot [04]: 1 minecraft:diamond_sword"));
            // After 20 ticks the sword must be back in slot 0 and be the only stack.
            s.send("tick 20").await("ticked 20");
            s.send("Alex inv").await("[Alex] slot 0: 1 minecraft:diamond_sword");
            s.await("[Alex] inv: 1 stacks");
        }
    }
}
