/*
 * Each test writes the mod's config with the events settings under test and starts a server in the
 * temporary folder. It then plays joins, commands, hits and deaths through console lines and
 * awaits the resulting chat, title, bossbar and state lines in order. Hunts are followed to every
 * outcome, battles through kit, health, placement and return, and bets through odds, payout, draw
 * refund and a payout kept over a restart. Gear, positions and health taken or changed by an event
 * are checked again after it ends.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E1-E4, server events through the start: /event help and status, hunts, battles and duels, bets. */
class EventHuntBattleBetTest {

    /**
     * Admin's chat line with the Argon prefix and green text (§a), used to match confirmations.
     */
    private static final String OK = "[Admin] chat: §6[§eArgon§6] §r§a";
    /**
     * The same prefix with red text (§c); the recipient's tag is put in front of it at each use.
     */
    private static final String ERR = "chat: §6[§eArgon§6] §r§c";

    @TempDir Path dir;

    /** Plain op levels; the events section of config/argonmod.json set to the given JSON members. */
    private ServerProcess start(String events) throws IOException {
        // Written before the server starts, so the mod reads it at startup; the given members go
        // inside the "events" object.
        Path cfg = dir.resolve("config/argonmod.json");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "{\"apiUrl\": \"http://127.0.0.1:1/panel/mc\", \"apiKey\": \"" + ServerProcess.API_KEY
                + "\", \"events\": {" + events + "}}");
        return new ServerProcess(dir, 1, "-Dstandin.mods=");
    }

    @Test
    void e1HelpStatusWhoAndAliases() throws Exception {
        try (ServerProcess s = start("")) {
            // Op level 2 gives Admin the admin commands.
            s.send("join Admin").send("join Steve").send("op Admin 2");
            s.send("Steve /event").send("Steve /event status");
            s.await("[Steve] chat: §6[§eArgon§6] §r§7Ивенты. Для игроков: /event join");
            // Steve's next chat line must not mention the admin-only hunt command.
            assertFalse(s.awaitMatch(Pattern.compile("^\\[Steve\\] chat: ")).contains("/event hunt"));
            s.send("Admin /event").send("Admin /event status");
            s.await("[Admin] chat: §6[§eArgon§6] §r§7/event hunt <игрок>");
            s.await("[Admin] chat: §6[§eArgon§6] §r§7/event bet [red|blue <алмазы>|cancel]");
            s.await("[Admin] chat: Сейчас ивента нет.");
            // /ev and /battle reach the same event as /event. The limit of 4 shows up in the
            // status below.
            s.send("Admin /battle new").send("Admin /battle limit 4").send("Admin /ev entry open").send("Steve /ev join");
            s.await(OK + "Битва создана");
            s.await("[Steve] chat: [Битва] Ты в списке участников (1)");
            // ● marks an online entry; after Steve leaves, he is listed with ○.
            s.send("Admin /ev who").await("[Admin] chat: ● Steve");
            s.send("leave Steve").send("Admin /event who").await("[Admin] chat: ○ Steve");
            s.send("Admin /ev status");
            s.await("[Admin] chat: Ивент «Битва»: дуэль/битва, ведёт Admin");
            s.await("[Admin] chat: Набор игроков: открыт, в списке: 1 из 4");
            s.await("[Admin] chat: Точки: красные не заданы | синие не заданы");
        }
    }

    @Test
    void e2HuntGearGlowingBarsAndOutcomes() throws Exception {
        // A one-second grace, so a target who logs out is given up almost at once.
        try (ServerProcess s = start("\"offlineGraceSeconds\": 1")) {
            s.send("join Admin").send("join Steve").send("join Alex").send("op Admin 2");
            s.send("Steve give minecraft:elytra").send("Steve give minecraft:diamond 3");
            // "5x" is not a duration, so the hunt is refused before anything changes.
            s.send("Admin /event hunt Steve 5x").await("[Admin] " + ERR + "Не понял срок подготовки «5x»");
            // Durations are written like "11s". The reward Пирог is replaced later by /event
            // reward, and the end of the hunt announces the new one.
            s.send("Admin /event hunt Steve 11s 2s Пирог");
            // The elytra counts as flight gear and is taken. The file that holds it, named by
            // Steve's UUID, is checked below.
            s.await("[Steve] chat: [Охота] На время охоты у тебя сняты предметы для полёта (1)");
            s.await("[server] [Охота] Всем внимание! Охота на Steve!");
            s.await("[Alex] title: ОХОТА");
            // The offline-mode UUID: a name-based UUID of "OfflinePlayer:" plus the name.
            UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
            assertTrue(Files.exists(dir.resolve("config/argonmod/event_gear/" + steve + ".dat")));
            // Only one event runs at a time; the running hunt is named after its target.
            s.send("Admin /event hunt Alex").await("[Admin] " + ERR + "Уже идёт ивент «Steve»");
            // Only the diamonds are left.
            s.send("Steve inv").await("[Steve] inv: 1 stacks");
            // The target glows while hunted.
            s.send("Steve state").await("[Steve] state: health 20.0/20.0, effect.minecraft.glowing");
            s.await("[Alex] bossbar: Подготовка: Steve — охота через");
            s.await("[server] [Охота] До начала охоты на Steve осталось");
            s.send("Admin /event extend 5x").await("[Admin] " + ERR + "Не понял срок «5x»");
            // A negative extension shortens the wait. The teleport sets the position that the
            // hunters' bossbar shows.
            s.send("Admin /event extend -9s").send("Admin /event reward Торт").send("Steve tp 10 70 -5");
            s.await("[server] [Ивент] Награда: Торт");
            s.await("[server] [Охота] Охота на Steve началась!");
            s.await("[Alex] bossbar: Steve | ХП 20/20 | 10 70 -5 (Верхний мир)");
            // Outlasting the hunt is the target's win.
            s.await("[server] [Охота] Steve выжил! Победа цели.");
            s.await("[server] Награда: Торт");
            s.await("[Steve] chat: [Охота] Тебе возвращены снятые на время охоты предметы.");
            s.send("Steve inv").await("[Steve] slot 0: 1 minecraft:elytra");
            // The $ anchor shows that the glowing effect is gone.
            s.send("Steve state").awaitMatch(Pattern.compile("\\[Steve\\] state: health 20.0/20.0$"));

            // died, with the killer; the gear comes back at respawn
            s.send("Admin /event hunt Alex 0").send("Admin /event target Steve");
            // Hunting Alex with zero preparation and then switching the target announces Steve as
            // the new target.
            s.await("[server] [Охота] Новая цель охоты — Steve!");
            // The death names the killer and ends the hunt.
            s.send("Steve die Alex").await("[server] [Охота] Steve побеждён игроком Alex! Охота завершена.");
            s.send("Steve respawn").await("[Steve] chat: [Охота] Тебе возвращены снятые на время охоты предметы.");
            // The elytra and the diamonds give two stacks again.
            s.send("Steve inv").await("[Steve] inv: 2 stacks");

            // offline too long; the gear comes back at login
            s.send("Admin /event hunt Steve 0").send("leave Steve");
            // Past the one-second grace the hunt is cancelled, and the gear waits until login.
            s.await("[server] [Охота] Steve не вернулся в игру — охота отменена.");
            s.send("join Steve").await("[Steve] chat: [Ивент] Тебе возвращены снятые на время охоты предметы.");

            // finish takes a comma-separated list of winners.
            s.send("Admin /event hunt Alex 0").send("Admin /event finish Steve, Admin");
            s.await("[server] Победители: Steve, Admin");
            s.send("Admin /event hunt Alex 0").send("Admin /event stop дождь");
            s.await("[server] [Ивент] Ивент «Alex» отменён: дождь");
        }
    }

    @Test
    void e3BattleKitHealthPlacementPvpAndReturn() throws Exception {
        // Battle health is 30 here, against the 20 seen outside the battle.
        try (ServerProcess s = start("\"equalHealth\": 30")) {
            for (String p : new String[] {"Admin", "Steve", "Alex", "Bob", "Carl"}) s.send("join " + p);
            s.send("op Admin 2").send("Admin give minecraft:diamond_sword").send("Admin /event kit edit arena");
            // The shift-click moves the sword into the kit, which is saved when the editor closes.
            s.send("Admin click 81 0 shift").send("Admin close").await(OK + "Набор «arena» сохранён: предметов 1.");
            // Steve's place and items before the battle, checked again after he is sent back.
            s.send("Steve give minecraft:dirt 5").send("Steve tp 100 70 100");
            s.send("Admin /battle new Кубок").send("Admin /battle start");
            // With no entries yet, starting is refused.
            s.await("[Admin] " + ERR + "Нужно минимум двое в сети");
            s.send("Admin /battle kit arena").send("Admin /event entry open").await("[server] [Битва] Набор игроков!");
            s.send("click Steve Присоединиться").await("[Steve] click: /event join");
            // Carl leaves and joins again, still giving four entries, so a limit of 3 is refused
            // until Carl is removed.
            s.send("Alex /event join").send("Bob /event join").send("Carl /event join").send("Carl /event leave");
            s.await("[Carl] chat: [Ивент] Ты покинул ивент.");
            s.send("Carl /event join").send("Admin /battle limit 3").await("[Admin] " + ERR + "В списке уже 4 игроков");
            s.send("Admin /battle remove Carl").await("[server] [Ивент] Carl удалён с ивента. Осталось: 3");
            // The first name is the one hurt, by the second. Before the battle starts, Steve takes
            // no damage and stays at 20.
            s.send("Steve hurt 2 Alex").await("[Steve] hurt: no damage, health 20.0");
            s.send("Admin /battle add red Steve").send("Admin /battle add red Alex").send("Admin /battle add blue Bob");
            s.send("Admin /battle start").await("[Admin] " + ERR + "Сначала задай места появления команд");
            s.send("Admin tp 10 64 0").send("Admin /battle point red").send("Admin tp -10 64 0").send("Admin /battle point blue");
            // Red is Steve and Alex; blue is Bob alone.
            s.send("Admin /battle start").await("[server] [Битва] Начинается! Красные: Steve, Alex — Синие: Bob");
            // Teammates are spread along x around their point: 10 + 1.5 = 11.5 and 10 - 1.5 = 8.5.
            // Bob, alone, stands on the blue point at -10.
            s.send("Steve pos").await("[Steve] pos: minecraft:overworld 11.50 64.00 0.00");
            s.send("Alex pos").await("[Alex] pos: minecraft:overworld 8.50 64.00 0.00");
            s.send("Bob pos").await("[Bob] pos: minecraft:overworld -10.00 64.00 0.00");
            // The kit is handed out, with the sword in slot 9.
            s.send("Steve inv").await("[Steve] slot 9: 1 minecraft:diamond_sword");
            s.send("Steve state").await("[Steve] state: health 30.0/30.0");
            // Alex, hit by his teammate Steve, takes no damage.
            s.send("Alex hurt 3 Steve").await("[Alex] hurt: no damage, health 30.0");
            // Carl, outside the battle at 20, takes the 3 and drops to 17.
            s.send("Carl hurt 3 Steve").await("[Carl] hurt: health 17.0");
            // Bob, an opponent at 30, loses 25 and is left with 5.
            s.send("Bob hurt 25 Steve").await("[Bob] hurt: health 5.0");
            // Bob was blue's only fighter, so red wins.
            s.send("Bob die Steve").await("[server] [Битва] Bob выбывает.");
            s.await("[server] [Битва] Побеждают Красные: Steve, Alex!");
            s.await("[server] Награда победившей команде: Кубок");
            s.await("[Steve] chat: [Битва] Бой окончен — ты возвращён на прежнее место. Твои вещи на месте.");
            // Steve is back where he stood before the battle, with the dirt and normal health.
            s.send("Steve pos").await("[Steve] pos: minecraft:overworld 100.00 70.00 100.00");
            s.send("Steve inv").await("[Steve] slot 0: 5 minecraft:dirt");
            s.send("Steve state").awaitMatch(Pattern.compile("\\[Steve\\] state: health 20.0/20.0$"));
            // Bob, who died, gets his return message when he respawns.
            s.send("Bob respawn").await("[Bob] chat: [Ивент] Ты выбыл с ивента — возвращён на прежнее место.");
        }
    }

    @Test
    void e4BetsDiamondsPayoutDrawAndOfflinePayout() throws Exception {
        // 10 percent of the bank is kept as a fee.
        String events = "\"betFeePercent\": 10, \"offlineGraceSeconds\": 1";
        try (ServerProcess s = start(events)) {
            for (String p : new String[] {"Admin", "Steve", "Alex", "Dan", "Eve", "Fay"}) s.send("join " + p);
            // Eve holds 2 blocks and 1 diamond, worth 2 × 9 + 1 = 19 diamonds.
            s.send("op Admin 2").send("Dan give minecraft:diamond 20").send("Eve give minecraft:diamond_block 2");
            s.send("Eve give minecraft:diamond 1").send("Fay give minecraft:diamond 5");
            // Both team points are set at Admin's spot.
            s.send("Admin /event duel Меч").send("Admin /battle point red").send("Admin /battle point blue");
            s.send("Admin /event entry open").send("Steve /event join").send("Alex /event join");
            s.await("[server] [Дуэль] Участники набраны: Steve vs Alex.");
            s.send("Steve /event bet red 5").await("[Steve] " + ERR + "Участники боя не могут делать ставки.");
            s.send("Dan /event bet red 10").send("Eve /event bet blue 12");
            // Bank 10 + 12 = 22, less 10%, is 19.8: red gets 19.8 / 10 = ×1.98 and blue 19.8 / 12
            // = ×1.65.
            s.await("[server] [Ставки] Eve ставит 12 алм. на синих. Красные ×1.98 (10) | Синие ×1.65 (12)");
            // 1 diamond and 2 blocks taken for 12, 7 back
            s.send("Eve inv").await("[Eve] slot 0: 7 minecraft:diamond");
            s.await("[Eve] inv: 1 stacks");
            // Fay has only 5 diamonds.
            s.send("Fay /event bet blue 50").await("[Fay] " + ERR + "Не хватает алмазов: у тебя 5");
            s.send("Fay /event bet blue 5").send("Fay /event bet cancel");
            // Cancelling refunds the full 5.
            s.await("[Fay] chat: [Ставки] Ставка отменена, алмазы возвращены: 5");
            // Fay's 3 make blue 15 and the bank 25. 25 less 10% is 22.5, so red gets ×2.25 and
            // blue 22.5 / 15 = ×1.50.
            s.send("Fay /event bet blue 3").send("Dan /event bet");
            s.await("[Dan] chat: Ставки: Красные ×2.25 (10) | Синие ×1.50 (15) | банк 25 алм.");
            // 10 × 2.25 = 22.5, shown as about 22.
            s.await("[Dan] chat: Твоя ставка: 10 алм. на красных, при победе получишь ≈ 22");
            // Fay is offline at payout time, and bets close once the battle starts.
            s.send("leave Fay").send("Admin /battle start").send("Dan /event bet red 1");
            s.await("[Dan] " + ERR + "Ставки принимаются только до старта битвы");
            // blue wins: bank 25 less 10% = 22; Eve 12*22/15 = 17, Fay (offline) 3*22/15 = 4
            s.send("Steve die Alex").await("[server] [Ставки] Выплачено 21 алм. 2 победившим игрокам (банк 25).");
            // Eve had 7 and gets 17, making 24: 15 diamonds plus one block of 9.
            s.send("Eve inv").await("[Eve] slot 0: 15 minecraft:diamond");
            s.await("[Eve] slot 1: 1 minecraft:diamond_block");

            // a draw (both duelists gone) refunds
            s.send("Steve respawn").send("Admin /event duel").send("Admin /battle point red").send("Admin /battle point blue");
            s.send("Admin /event entry open").send("Steve /event join").send("Alex /event join");
            s.send("Dan /event bet red 5").send("Admin /battle start").send("leave Steve").send("leave Alex");
            // Both duelists leaving makes a draw.
            s.await("[server] [Дуэль] Ничья — никого не осталось.");
            s.await("[server] [Ставки] Ставки возвращены игрокам.");
            // Dan's 5 come back: 20 - 10 - 5 + 5 = 10.
            s.send("Dan inv").await("[Dan] slot 0: 10 minecraft:diamond");
        }
        // A second server in the same folder and config. Fay, who was offline at payout, is paid
        // at her first login.
        try (ServerProcess s = start(events)) {
            s.send("join Fay").await("[Fay] chat: [Ставки] Тебе выплачено 4 алм. за прошедшую битву.");
            // Fay had 5 and bet 3, so 2 + 4 = 6.
            s.send("Fay inv").await("[Fay] slot 0: 6 minecraft:diamond");
        }
    }
}
