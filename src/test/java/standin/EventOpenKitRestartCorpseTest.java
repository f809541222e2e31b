/*
 * Runs a real server process for each test and drives it with console lines, then checks its
 * output. The tests cover free and open events, the kit editor and kit rules inside an event, an
 * event that resumes over restarts, and deaths in an event when the Corpse mod is loaded. start
 * writes argonmod.json only when the temporary directory has none, so later starts in the same
 * test reuse it along with the saved world and config. startWithPlayers then puts an operator
 * Admin at 30 64 30 and Bob at 5 64 5 with five diamonds. Each check awaits an exact text that the
 * commands sent just before should produce.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E5-E8: free and open events, kits, a restart, deaths with the Corpse mod. */
class EventOpenKitRestartCorpseTest {

    /**
     * Fresh for each test, so every test begins with no config, world or kit files; the restart
     * test keeps the same directory across its three server runs.
     */
    @TempDir Path dir;

    private ServerProcess start(String mods) throws Exception {
        Path cfg = dir.resolve("config/argonmod.json");
        // The config is written once per directory, so a second start in the same test keeps it
        // unchanged.
        if (!Files.exists(cfg)) {
            Files.createDirectories(cfg.getParent());
            // jailed players may run /event, so that the event's own jail check is reached
            Files.writeString(cfg, "{\"apiUrl\": \"http://127.0.0.1:1/panel/mc\", \"apiKey\": \""
                    + ServerProcess.API_KEY + "\", \"jail\": {\"allowedCommands\": [\"event\"]}}");
        }
        // The second argument is 1, the same port as in apiUrl, where this test runs no site; the
        // mod list goes in as a system property.
        return new ServerProcess(dir, 1, "-Dstandin.mods=" + mods);
    }

    private ServerProcess startWithPlayers(String mods) throws Exception {
        ServerProcess server = start(mods);
        // Admin gets operator level 3 for the /event commands. Later pos and respawn checks
        // compare with these two positions: Bob returns to 5 64 5 after an event, and an event
        // Admin opens at 30 64 30 sends joiners there.
        server.send("join Admin").send("op Admin 3").send("join Bob").send("Bob give minecraft:diamond 5")
                .send("Bob tp 5 64 5").send("Admin tp 30 64 30");
        return server;
    }

    /** Makes kit "arena": a sword on hotbar 1 and an elytra as chest armour. */
    private static void makeKit(ServerProcess server) {
        // Each pair of clicks picks an item up from the player's part of the editor and puts it
        // down in a kit slot, first the sword and then the elytra.
        server.send("Admin give minecraft:diamond_sword").send("Admin give minecraft:elytra")
                .send("Admin /event kit edit arena").send("Admin click 81").send("Admin click 27")
                .send("Admin click 82").send("Admin click 39");
        // Awaiting this line makes sure the last click was handled before the caller goes on.
        server.await("[Admin] click: minecraft:generic_9x6 slot 39: 1 minecraft:elytra, carried: empty");
    }

    /**
     * Takes the number printed right after "spawned" in the next spawn report, which callers pass
     * to pickup and interact as the entity's id; the test fails if that report is for another
     * type.
     */
    private static int spawned(ServerProcess server, String type) {
        Matcher m = Pattern.compile("spawned (\\d+) " + type).matcher(server.await("spawned "));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    void freeAndOpenEvents() throws Exception {
        try (ServerProcess server = startWithPlayers("corpse,sable")) {
            // A one-second free event: the bossbar shows 00:01, and the event ends only once the
            // wall clock has passed that second and more ticks run.
            server.send("/event free 1s Прятки").send("tick 20");
            server.await("[Admin] bossbar: Прятки — осталось 00:01");
            // Sleeping just over one second lets the timer run out before the next batch of 20
            // ticks.
            Thread.sleep(1100);
            server.send("tick 20");
            server.await("[server] [Ивент] Ивент «Прятки» завершён!");

            // Sets up the refusals checked below: Carl in creative, Dan jailed for ten minutes at
            // Admin's jail point, and later Bob on a sub-level.
            server.send("Admin /setjail main").send("join Carl").send("join Dan").send("/jail Dan 10m test")
                    .send("Carl tp 7 64 7").send("/gamemode creative Carl");
            // An open event starts with entry closed, so Bob's first join is refused until entry
            // opens for the event's 2 minutes.
            server.send("Admin /event open 2m Арена").send("Bob /event join");
            server.await("[Bob] chat: §6[§eArgon§6] §r§cВход на ивент закрыт.");
            server.send("Admin /event entry open");
            server.await("[Bob] chat: Вход открыт ещё 02:00");
            server.send("Carl /event join").send("Dan /event join").send("Bob sublevel ship").send("Bob /event join");
            server.await("[Carl] chat: §6[§eArgon§6] §r§cВыйди из творческого режима, чтобы попасть на ивент.");
            server.await("[Dan] chat: §6[§eArgon§6] §r§cИз тюрьмы на ивент нельзя.");
            server.await("[Bob] chat: §6[§eArgon§6] §r§cСойди с летательного аппарата");
            // Clicking the teleport part of the entry message runs /event join, and Bob lands at
            // 30 64 30, where Admin stood when he opened the event.
            server.send("Bob sublevel off").send("click Bob Телепорт").send("Bob pos");
            server.await("[Bob] click: /event join");
            server.await("[Bob] pos: minecraft:overworld 30.00 64.00 30.00");
            // /event move makes Admin's new spot 40 64 40 the join point, so Carl, now in
            // survival, lands there.
            server.send("/gamemode survival Carl").send("Admin tp 40 64 40").send("Admin /event move")
                    .send("Carl /event join").send("Carl pos");
            server.await("[Carl] pos: minecraft:overworld 40.00 64.00 40.00");

            // PvP starts off in an event, so the hit is refused with an action bar; after /event
            // pvp the same 1 point lands and health reads 19.0.
            server.send("Carl hurt 1 Bob");
            server.await("[Bob] actionbar: §cPvP на ивенте выключено.");
            server.send("Admin /event pvp").send("Carl hurt 1 Bob");
            server.await("[Carl] hurt: health 19.0");
            // Kicking sends Carl back to 7 64 7, where he stood before he joined.
            server.send("Admin /event close").send("Admin /event reopen").send("Admin /event kick Carl").send("Carl pos");
            server.await("[server] [Ивент] Вход на ивент «Арена» закрыт.");
            server.await("[Carl] chat: [Ивент] Тебя убрали с ивента «Арена».");
            server.await("[Carl] pos: minecraft:overworld 7.00 64.00 7.00");
            // Stopping returns Bob to his spot from before he joined and gives back his own
            // inventory, with the diamonds in slot 0.
            server.send("Admin /event stop").send("Bob pos").send("Bob inv");
            server.await("[Bob] pos: minecraft:overworld 5.00 64.00 5.00");
            server.await("[Bob] slot 0: 5 minecraft:diamond");

            // elimination: the one who dies goes back, the last one left wins
            server.send("Admin /event open Финал").send("Admin /event entry open").send("Admin /event elimination on")
                    .send("Bob /event join").send("Carl /event join").send("Carl die").send("Carl respawn");
            // With two players in, Carl's death leaves one, and that player is announced as
            // winner; Carl then respawns at his pre-event spot.
            server.await("[server] [Ивент] Carl выбывает. Осталось: 1");
            server.await("[server] Победитель: Bob");
            server.await("[Carl] respawn: minecraft:overworld 7.00 64.00 7.00");
        }
    }

    @Test
    void kitEditorAndKitRules() throws Exception {
        try (ServerProcess server = startWithPlayers("")) {
            // The kit editor is still open after makeKit, so the stone clicks below act on the
            // same menu.
            makeKit(server);
            // shift-click puts the stone in; filler panes can be neither taken nor covered
            server.send("Admin give minecraft:stone 16").send("Admin click 81 0 shift").send("Admin click 45").send("Admin click 0").send("Admin click 53");
            // The click on slot 45 took nothing. Click 0 then picks up the stone that the
            // shift-click put there, and at slot 53 the pane stays while the 16 stone remain on
            // the cursor.
            server.await("[Admin] click: minecraft:generic_9x6 slot 45: 1 minecraft:gray_stained_glass_pane  , carried: empty");
            server.await("[Admin] click: minecraft:generic_9x6 slot 53: 1 minecraft:gray_stained_glass_pane  , carried: 16 minecraft:stone");
            // Putting the stone back and closing saves the kit: the sword, the elytra and the
            // stone make 3 items, stored as arena.dat.
            server.send("Admin click 0").send("Admin close");
            server.await("[Admin] chat: §6[§eArgon§6] §r§aНабор «arena» сохранён: предметов 3.");
            assertTrue(Files.exists(dir.resolve("config/argonmod/event_kits/arena.dat")));
            server.send("Admin /event kit show arena").send("Admin /event kit list");
            server.await("stone ×16 (инвентарь)");
            server.await("diamond_sword ×1 (хотбар 1)");
            server.await("elytra ×1 (броня)");
            server.await("Наборы: arena");
            // Both are refused: bad.name by the name rule, and nope because no kit of that name
            // exists.
            server.send("Admin /event kit edit bad.name").send("Admin /event kit use nope");
            server.await("Имя набора — до 24 символов");
            server.await("Набора «nope» нет. Создай: /event kit edit nope");

            // With arena set as the event kit, joining replaces Bob's inventory with it: the sword
            // goes in slot 0 and the elytra in armour slot 38.
            server.send("Admin /event kit use arena").send("Admin /event open Арена").send("Admin /event entry open")
                    .send("Bob /event join").send("Bob inv");
            server.await("[Bob] slot 0: 1 minecraft:diamond_sword");
            server.await("[Bob] slot 38: 1 minecraft:elytra");
            // Every action from here to the death is blocked for a player in a kit event: tossing,
            // picking up the spawned dirt, opening the chest and interacting with the item frame.
            server.send("Bob toss").send("Bob inv");
            server.await("[Bob] toss: ItemTossEvent cancelled");
            server.await("[Bob] slot 0: 1 minecraft:diamond_sword");
            server.send("spawn minecraft:item 30 64 30 minecraft:dirt");
            server.send("Bob pickup " + spawned(server, "minecraft:item"));
            server.await("[Bob] pickup: nothing picked up");
            server.send("setblock 31 64 30 minecraft:chest").send("Bob open 31 64 30");
            server.await("[Bob] use: RightClickBlock cancelled");
            server.send("spawn minecraft:item_frame 30 64 31");
            server.send("Bob interact " + spawned(server, "minecraft:item_frame"));
            server.await("EntityInteract cancelled");
            // nothing of the kit drops: Admin, Bob, the dirt and the frame
            server.send("Bob die").send("entities");
            server.await("[Bob] die: dead");
            server.await("entities: 4");
            // After respawn the kit is given again; once arena is deleted, show finds no such kit.
            server.send("Bob respawn").send("Bob inv").send("Admin /event kit delete arena").send("Admin /event kit show arena");
            server.await("[Bob] slot 0: 1 minecraft:diamond_sword");
            server.await("Набор удалён.");
            server.await("Набора «arena» нет.");
        }
    }

    @Test
    void eventResumesAfterRestartAndOldStateIsCleanedUp() throws Exception {
        // Bob's stored pre-event inventory is keyed by the offline-mode UUID of the name Bob.
        Path bobInv = dir.resolve("config/argonmod/event_inv/"
                + UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)) + ".dat");
        // This copy of the stored file, taken while Bob is in the event, is put back later as the
        // leftover that a crash would leave.
        Path saved = dir.resolve("bob.dat");
        try (ServerProcess server = startWithPlayers("corpse")) {
            makeKit(server);
            // Carl joins the event and then leaves the game while still in it; the third run deals
            // with him when he comes back.
            server.send("Admin close").send("Admin /event kit use arena").send("Admin /event open Арена")
                    .send("Admin /event entry open").send("Bob click 36").send("Bob click 1 1").send("Bob /event join")
                    .send("join Carl").send("Carl tp 7 64 7")
                    .send("Carl /event join").send("leave Carl");
            server.await("[Bob] chat: [Ивент] Ты на ивенте «Арена»");
            server.await("[server] Carl left the game");
            // The copy is made while the server is still running, so the file holds the inventory
            // Bob had when he joined, with his diamonds.
            Files.copy(bobInv, saved);
        }
        // Second run: the event resumes from the saved state, so Bob's join hands out the kit
        // again. Leaving returns his diamonds and his spot, and the dirt he then gets is what the
        // third run must wipe.
        try (ServerProcess server = start("corpse")) {
            server.send("join Bob");
            server.await("[Bob] chat: [Ивент] Ты всё ещё на ивенте «Арена»: набор выдан снова.");
            server.send("Bob /event leave").send("Bob inv").send("Bob pos").send("Bob give minecraft:dirt");
            server.await("[Bob] slot 0: 5 minecraft:diamond");
            server.await("[Bob] pos: minecraft:overworld 5.00 64.00 5.00");
        }
        // 13 hours later, after a crash that left Bob's stored inventory behind
        Path state = dir.resolve("world/argonmod/event.json");
        // 780 × 60,000 ms is 13 hours, so moving createdAt that far back makes the next start
        // treat the event as over.
        Files.writeString(state, Files.readString(state).replaceFirst("\"createdAt\": \\d+",
                "\"createdAt\": " + (System.currentTimeMillis() - 780 * 60_000L)));
        // Putting the old copy back gives Bob a stored inventory again, although he is no longer
        // in an event.
        Files.copy(saved, bobInv);
        try (ServerProcess server = start("corpse")) {
            server.send("join Bob");
            server.await("[Bob] chat: [Ивент] Тебе возвращены твои вещи.");
            server.send("join Carl").send("Carl pos").send("Bob inv");
            // Carl left during the event in the first run, so on joining now he is sent back to 7
            // 64 7.
            server.await("[Carl] chat: [Ивент] Ивент закончился, пока тебя не было, — ты возвращён на прежнее место.");
            server.await("[Carl] pos: minecraft:overworld 7.00 64.00 7.00");
            // The restore replaces what Bob held: the dirt from the second run is gone, and one
            // stack remains, the 5 diamonds.
            server.await("[Bob] slot 0: 5 minecraft:diamond");
            server.await("[Bob] inv: 1 stacks");
        }
        // Once nothing is left to settle, the state file holds the JSON null.
        assertEquals("null", Files.readString(state).trim());
    }

    /** E8 and what it rests on: a death in an event leaves no corpse; the dead get items and place back later. */
    @Test
    void deathsInAnEventWithTheCorpseMod() throws Exception {
        try (ServerProcess server = startWithPlayers("corpse")) {
            // Dan never joins the event, so his death shows what the Corpse mod does outside one.
            server.send("join Carl").send("Carl give minecraft:dirt 3").send("Carl tp 7 64 7").send("join Dan")
                    .send("Dan give minecraft:stone 2");
            // Bob's death in the event removes the Corpse mod's death record, and no corpse
            // spawns. He respawns at the event point 30 64 30 with both his diamonds and the extra
            // elytra.
            server.send("Admin /event open Арена").send("Admin /event entry open").send("Bob /event join")
                    .send("Carl /event join").send("Bob extradrop minecraft:elytra").send("Bob die");
            server.await("[corpse] death record of Bob removed");
            server.await("[corpse] corpse of Bob did not spawn");
            server.send("Bob respawn").send("Bob inv").send("Bob pos");
            server.await("[Bob] slot 0: 5 minecraft:diamond");
            server.await("[Bob] slot 1: 1 minecraft:elytra");
            server.await("[Bob] pos: minecraft:overworld 30.00 64.00 30.00");
            // dead when kicked, dead when the event ends: both come back at respawn
            server.send("Carl die").send("Admin /event kick Carl").send("Bob die").send("Admin /event finish")
                    .send("Carl respawn").send("Carl inv").send("Bob respawn").send("Bob inv");
            // Each player gets his own pre-event spot and items: Carl, dead when kicked, comes
            // back at 7 64 7 with his dirt, and Bob, dead when the event finished, at 5 64 5 with
            // his diamonds.
            server.await("[Carl] respawn: minecraft:overworld 7.00 64.00 7.00");
            server.await("[Carl] slot 0: 3 minecraft:dirt");
            server.await("[Bob] respawn: minecraft:overworld 5.00 64.00 5.00");
            server.await("[Bob] slot 0: 5 minecraft:diamond");
            // Dan was never in the event, so a corpse is made holding his one stack of stone.
            server.send("Dan die");
            server.await("[corpse] corpse of Dan with 1 items");
        }
    }
}
