/*
 * Drives a server process through text commands and checks its output lines to test the moderation
 * commands: bans by name and IP, mutes, kicks, warnings, jails, history and lookups, and the
 * refusals of each. A line with no player prefix runs as the console, and a line starting with a
 * player name runs as that player. Each test starts its own process in a fresh temporary
 * directory, so punishments never carry over between tests. Files the server reads at start, such
 * as jail lists, a user cache or permission data, are written before the process starts.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M1–M12: moderation commands run from the console and by op players on the stand-in server. */
class ModerationTest {

    /** Offline-mode UUID of "Bob" (the stand-in's logins are offline-mode). */
    static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";

    /**
     * Fresh per test; M2 splits it into one subdirectory per run so the two servers do not share
     * state.
     */
    @TempDir Path dir;

    /**
     * Every test here passes 1 as the second constructor argument; any extra strings go on as the
     * process properties.
     */
    private ServerProcess start(String... properties) throws IOException {
        return new ServerProcess(dir, 1, properties);
    }

    /**
     * Creates the parent directories first, so nested paths such as world/argonmod/jails.json can
     * be written before the server has made any of them.
     */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Checks each part against the one output line and stops at the first one missing; the message
     * prints the whole line and the missing part, which makes a changed message text easy to see.
     */
    private static void has(String line, String... parts) {
        for (String part : parts) assertTrue(line.contains(part), line + "\n  lacks: " + part);
    }

    @Test
    void m1BanAndTempbanKickTheTargetAndTellStaff() throws Exception {
        try (ServerProcess s = start()) {
            // Alice gets op level 3 so her /ban is allowed; the three players have different
            // addresses, so only Bob is hit by his ban.
            s.send("join Alice 10.0.0.1").send("join Bob 10.0.0.2").send("join Carl 10.0.0.3").send("op Alice 3");
            s.send("Alice /ban Bob griefing");
            // Bob's disconnect screen must carry the reason, the issuer (Alice) and the permanent
            // term, all in one line.
            has(s.await("[Bob] disconnect:"), "Вы заблокированы", "Причина: §fgriefing", "Выдал: §fAlice", "навсегда");
            s.await("[Alice] chat: §8[ID ");
            s.await("[Alice] chat: §6[§eArgon§6] §r§aИгрок Bob забанен, навсегда.");
            // No player prefix, so this runs from the console, and the issuer shown on Carl's
            // screen is the console's name, not a player's.
            s.send("/tempban Carl 1h spam");
            // A timed ban shows an end point after the word for "until" instead of the permanent
            // wording, and the console's confirmation gives the term as 1ч.
            has(s.await("[Carl] disconnect:"), "Причина: §fspam", "Выдал: §fКонсоль", "Срок: §fдо ");
            s.await("[console] §6[§eArgon§6] §r§aИгрок Carl забанен, на 1ч.");
        }
    }

    /** The ban screen comes first from PlayerListMixin (no join at all), and from GameEvents.login without it. */
    @Test
    void m2BannedLoginRefusedByUuidAndIp() throws Exception {
        // Runs the same checks with the mixins on and off, each in its own subdirectory so the
        // second server starts without the first one's bans.
        for (String mixins : new String[] {"true", "false"}) {
            Path run = dir.resolve(mixins);
            try (ServerProcess s = new ServerProcess(run, 1, "-Dstandin.mixins=" + mixins)) {
                // Bob is seen once before the ban and is offline when it is issued, so the refusal
                // at his next login comes from the stored ban, not from a kick.
                s.send("join Bob 10.0.0.2").send("leave Bob").send("/ban Bob cheats");
                s.await("Игрок Bob забанен");
                s.send("/banip 10.0.0.9 proxy");
                s.await("IP 10.0.0.9 забанен");
                for (String[] login : new String[][] {{"Bob", "10.0.0.5", "cheats"}, {"Carl", "10.0.0.9", "proxy"}}) {
                    s.send("join " + login[0] + " " + login[1]);
                    // Waits for whichever comes first, the join announcement or the disconnect, so
                    // the returned line shows which path refused the login.
                    String first = s.awaitMatch(Pattern.compile(login[0] + " joined the game|\\[" + login[0] + "\\] disconnect"));
                    if (mixins.equals("true")) {
                        has(first, "[" + login[0] + "] disconnect: §c§lВы заблокированы", "Причина: §f" + login[2]);
                    } else {
                        has(first, login[0] + " joined the game");
                        has(s.await("[" + login[0] + "] disconnect:"), "Вы заблокированы", "Причина: §f" + login[2]);
                    }
                }
            }
        }
    }

    @Test
    void m3UnbanAndPardonLetTheNextLoginIn() throws Exception {
        try (ServerProcess s = start()) {
            // Bob has never joined, so the ban is recorded against a player who is not online.
            s.send("/ban Bob x");
            s.await("Игрок Bob забанен");
            // After the unban with a reason, the join below must be let through.
            s.send("/unban Bob appeal");
            s.await("[console] §6[§eArgon§6] §r§aИгрок Bob разбанен.");
            s.send("join Bob 10.0.0.2");
            s.await("Bob joined the game");
            // Bob leaves first, so Alice's ban only records the ban and does not kick him; /pardon
            // then lifts it as /unban did.
            s.send("leave Bob").send("join Alice 10.0.0.1").send("op Alice 3").send("Alice /ban Bob again");
            s.await("[Alice] chat: §6[§eArgon§6] §r§aИгрок Bob забанен");
            s.send("Alice /pardon Bob sorry");
            s.await("[Alice] chat: §6[§eArgon§6] §r§aИгрок Bob разбанен.");
            s.send("join Bob 10.0.0.2");
            s.await("Bob joined the game");
        }
    }

    @Test
    void m4BanIpKicksEveryAccountOnTheAddress() throws Exception {
        try (ServerProcess s = start()) {
            s.send("join Alice 10.0.0.1").send("op Alice 3").send("join Bob 10.0.0.2").send("join Carl 10.0.0.2")
                    .send("join Dan 10.0.0.3");
            // Given a player name, the IP ban uses that player's address and kicks every account
            // online from it; the confirmation names the address, the player and the 1д term.
            s.send("Alice /ban-ip Bob 1d alts");
            has(s.await("[Bob] disconnect:"), "Причина: §falts");
            has(s.await("[Carl] disconnect:"), "Причина: §falts");
            s.await("[Alice] chat: §6[§eArgon§6] §r§aIP 10.0.0.2 (Bob) забанен, на 1д.");
            s.send("/tempbanip Dan 2h proxy");
            has(s.await("[Dan] disconnect:"), "Причина: §fproxy");
            s.await("IP 10.0.0.3 (Dan) забанен, на 2ч.");
            // Bans a raw address with no term and no reason; Eve, never seen before, is refused at
            // login from it.
            s.send("/banip 10.9.9.9").send("join Eve 10.9.9.9");
            s.await("IP 10.9.9.9 забанен, навсегда.");
            s.await("[Eve] disconnect: §c§lВы заблокированы");
        }
    }

    @Test
    void m5UnbanIpAndPardonIp() throws Exception {
        try (ServerProcess s = start()) {
            // Bob is offline when banned, so /banip Bob has to use the address from his earlier
            // login.
            s.send("join Alice 10.0.0.1").send("op Alice 3").send("join Bob 10.0.0.2").send("leave Bob").send("/banip Bob");
            s.await("IP 10.0.0.2 (Bob) забанен");
            // The unban is given the raw address, and the confirmation still names Bob as its
            // owner.
            s.send("/unbanip 10.0.0.2 mistake");
            s.await("[console] §6[§eArgon§6] §r§aIP 10.0.0.2 (Bob) разбанен.");
            // Bob's login must now succeed. He then leaves and his address is banned again, so
            // /pardon-ip has an active ban to lift.
            s.send("join Bob 10.0.0.2").send("leave Bob").send("/banip Bob");
            s.await("Bob joined the game");
            s.await("IP 10.0.0.2 (Bob) забанен");
            s.send("Alice /pardon-ip Bob sorry");
            s.await("[Alice] chat: §6[§eArgon§6] §r§aIP 10.0.0.2 (Bob) разбанен.");
            s.send("join Bob 10.0.0.2");
            s.await("Bob joined the game");
        }
    }

    @Test
    void m6MuteCancelsChatAndBlockedCommands() throws Exception {
        try (ServerProcess s = start()) {
            // Op level 2 is enough for /mute here, while the ban tests use level 3.
            s.send("join Alice 10.0.0.1").send("op Alice 2").send("join Bob 10.0.0.2").send("Alice /mute Bob flood");
            // The expected text contains a backslash and an n, so a multi-line message must appear
            // on one output line with its line break written as those two characters.
            s.await("[Bob] chat: §cУ тебя мут навсегда.\\n§7Причина: §fflood");
            s.await("[Alice] chat: §6[§eArgon§6] §r§aИгрок Bob замучен, навсегда.");
            // Matches either Bob's chat reaching the server or the mute notice, so each check ends
            // on the first of the two instead of waiting for a line that might never come.
            Pattern chatOrMute = Pattern.compile("<Bob> hi|\\[Bob\\] chat: §cУ тебя мут");
            s.send("Bob say hi");
            has(s.awaitMatch(chatOrMute), "У тебя мут");
            // A private message is refused by the mute just like public chat.
            s.send("Bob /msg Alice hi");
            has(s.awaitMatch(Pattern.compile("whispers to you: hi|\\[Bob\\] chat: §cУ тебя мут")), "У тебя мут");
            // The mute outlives a reconnect, and Bob is reminded of it when he joins.
            s.send("leave Bob").send("join Bob 10.0.0.2");
            s.await("Bob joined the game");
            s.await("[Bob] chat: §cУ тебя мут навсегда.");
            s.send("/unmute Bob");
            s.await("[Bob] chat: §6[§eArgon§6] §r§aМут снят");
            s.send("Bob say hi");
            // With the mute lifted, the same pattern must now match the chat line.
            has(s.awaitMatch(chatOrMute), "<Bob> hi");
            // A timed mute gives 1h back as 1ч in the confirmation.
            s.send("/tempmute Bob 1h caps");
            s.await("[console] §6[§eArgon§6] §r§aИгрок Bob замучен, на 1ч.");
        }
    }

    @Test
    void m7KickAndWarn() throws Exception {
        try (ServerProcess s = start()) {
            // A console kick names the console as the one who kicked.
            s.send("join Alice 10.0.0.1").send("op Alice 2").send("join Bob 10.0.0.2").send("/kick Bob bye");
            has(s.await("[Bob] disconnect:"), "Вы были кикнуты", "Причина: §fbye", "Кикнул: §fКонсоль");
            s.await("[console] §6[§eArgon§6] §r§aИгрок Bob кикнут.");
            // A kick is not a ban, so Bob's next login succeeds and he can be warned.
            s.send("join Bob 10.0.0.2").send("Alice /warn Bob be nice");
            s.await("[Bob] chat: §c§l⚠ Предупреждение от Alice\\n§7Причина: §fbe nice");
            s.await("[Alice] chat: §6[§eArgon§6] §r§aИгрок Bob предупреждён.");
        }
    }

    @Test
    void m8JailTeleportsKeepsInsideRefusesCommandsAndReturns() throws Exception {
        // The jail is in the nether at 10.5 70 -4.5 with radius 4, written before start so the
        // server loads it.
        write(dir.resolve("world/argonmod/jails.json"), "{\"pit\": {\"name\": \"pit\", \"dim\": \"minecraft:the_nether\","
                + " \"x\": 10.5, \"y\": 70.0, \"z\": -4.5, \"radius\": 4}}");
        try (ServerProcess s = start()) {
            // Puts Bob at 3 64 7 in the overworld, the spot the /unjail below must return him to.
            s.send("join Alice 10.0.0.1").send("op Alice 2").send("join Bob 10.0.0.2").send("Alice /tp Bob 3 64 7");
            // @pit picks the jail by name, 1h is the term and "stole" is the reason; Bob's
            // position is then read back.
            s.send("/jail Bob 1h @pit stole").send("Bob pos");
            s.await("[Bob] chat: §c§lТы в тюрьме до ");
            s.await("[Bob] pos: minecraft:the_nether 10.50 70.00 -4.50");
            // the console's /tp moves within the overworld, Alice's within the nether (where she follows Bob)
            s.send("/tp Bob 10.5 70 -4.5");
            // The target point matches the jail's numbers but lies in the overworld, so the move
            // would take Bob out of the jail and is refused.
            s.await("[Bob] actionbar: §cИз тюрьмы не сбежать.");
            // Alice first joins Bob in the nether, then moves him by ~10 on x; 10 blocks is
            // outside radius 4, so this move is refused too.
            s.send("Alice /tp Alice Bob").send("Alice /tp Bob ~10 ~ ~");
            s.await("[Bob] actionbar: §cИз тюрьмы не сбежать.");
            // After both refused moves, Bob is still at the jail point.
            s.send("Bob pos");
            s.await("[Bob] pos: minecraft:the_nether 10.50 70.00 -4.50");
            // /me is refused while jailed, but the /msg below still gets through to Alice.
            s.send("Bob /me hi");
            s.await("[Bob] chat: §6[§eArgon§6] §r§cВ тюрьме команды недоступны.");
            s.send("Bob /msg Alice let me out");
            s.await("[Alice] chat: Bob whispers to you: let me out");
            // /unjail frees Bob and puts him back at 3 64 7 in the overworld, where he stood
            // before the jail.
            s.send("/unjail Bob").send("Bob pos");
            s.await("[Bob] chat: §6[§eArgon§6] §r§aТы свободен.");
            s.await("[Bob] pos: minecraft:overworld 3.00 64.00 7.00");
            // released while offline: back at the next login
            s.send("/jail Bob 1h").send("leave Bob").send("/unjail Bob").send("join Bob 10.0.0.2").send("Bob pos");
            s.await("Игрок Bob выпущен из тюрьмы.");
            s.await("Bob joined the game");
            s.await("[Bob] chat: §6[§eArgon§6] §r§aТы свободен.");
            s.await("[Bob] pos: minecraft:overworld 3.00 64.00 7.00");
        }
    }

    /** GameEvents.jail*: each block and entity action of a jailed player is refused; after /unjail they work. */
    @Test
    void m8JailedPlayerCannotTouchBlocksOrEntities() throws Exception {
        try (ServerProcess s = start()) {
            // The chest at 5 64 5 is the block Bob tries to break and use.
            s.send("join Alice 10.0.0.1").send("op Alice 3").send("join Bob 10.0.0.2").send("setblock 5 64 5 minecraft:chest");
            // The entity id is the second space-separated word of the spawn output line.
            String cow = s.send("spawn minecraft:cow 8 64 8").await("spawned ").split(" ")[1];
            // /setjail saves a jail at Alice's spot, so /jail Bob works without a term or a jail
            // name; the dirt gives Bob an item to place and use.
            s.send("Alice /setjail cell").send("Alice /jail Bob").send("Bob give minecraft:dirt");
            s.await("Игрок Bob посажен в тюрьму");
            s.send("Bob break 5 64 5").await("[Bob] break: BreakEvent cancelled");
            s.send("Bob place 5 65 5").await("[Bob] place: RightClickBlock cancelled");
            s.send("Bob use 5 64 5").await("[Bob] use: RightClickBlock cancelled");
            s.send("Bob useitem").await("[Bob] useitem: RightClickItem cancelled");
            s.send("Bob interact " + cow).await("[Bob] interact: " + cow + " minecraft:cow, EntityInteract cancelled");
            // The attack event is not reported as cancelled, but the cow's health stays at 20.0.
            s.send("Bob attack " + cow).await("[Bob] attack: " + cow + " minecraft:cow health 20.0 -> 20.0");
            // After /unjail the same attack takes the cow from 20.0 to 19.0, and the chest can be
            // broken.
            s.send("Alice /unjail Bob").send("Bob attack " + cow).send("Bob break 5 64 5");
            s.await("[Bob] attack: " + cow + " minecraft:cow health 20.0 -> 19.0");
            s.await("[Bob] break: minecraft:chest at 5 64 5");
        }
    }

    @Test
    void m9SetjailDeljailJails() throws Exception {
        try (ServerProcess s = start()) {
            // The jail is saved at Alice's spot, 100 70 100, with radius 3.
            s.send("join Alice 10.0.0.1").send("op Alice 3").send("Alice /tp 100 70 100").send("Alice /setjail Cell 3");
            s.await("[Alice] chat: §6[§eArgon§6] §r§aТюрьма «Cell» сохранена здесь, радиус 3.");
            s.send("/jails");
            // The list shows the dimension, whole-number coordinates and the radius.
            s.await("[console] §7Тюрьмы:\\n §eCell §7— minecraft:overworld 100 70 100, радиус 3");
            // Deleting "cell" removes the jail saved as "Cell", and the confirmation echoes the
            // name as typed.
            s.send("Alice /deljail cell").send("/jails");
            s.await("[Alice] chat: §6[§eArgon§6] §r§aТюрьма «cell» удалена.");
            s.await("[console] §6[§eArgon§6] §r§7Тюрем нет.");
        }
    }

    @Test
    void m10HistoryCheckBanlist() throws Exception {
        try (ServerProcess s = start()) {
            // Bob never joins, so all three punishments are made against an offline name.
            s.send("/warn Bob first").send("/mute Bob spam").send("/ban Bob cheats").send("/history Bob");
            // The history header shows the count (3) and page 1/1, with the ban and mute marked as
            // active and the warning listing its issuer.
            has(s.await("[console] §6История Bob §7(3, стр. 1/1):"), "§eбан навсегда §cдействует", "§fcheats",
                    "§eмут навсегда §cдействует", "§eпредупреждение ", "§ffirst §8— Консоль");
            // The /check header is the name followed by Bob's offline-mode UUID, then the ban,
            // mute and jail lines and the total of 3.
            s.send("/check Bob");
            has(s.await("[console] §6Bob §8" + BOB), "бан: §cнавсегда §fcheats", "мут: §cнавсегда §fspam",
                    "тюрьма: §aнет", "всего наказаний: §f3");
            // The revoked mute stays in the history, now marked as lifted and naming the console
            // as the one who lifted it.
            s.send("/unmute Bob").send("/history Bob");
            has(s.await("История Bob"), "мут навсегда §7снято", "(снял Консоль)");
            s.send("/banlist");
            has(s.await("[console] §6Активные баны (1):"), "§cBob §7навсегда §fcheats");
        }
    }

    @Test
    void m11TimedPunishmentsEndByThemselves() throws Exception {
        try (ServerProcess s = start()) {
            // The jail is at 50 64 50, so Bob's position after his release shows whether he went
            // back to his own spot.
            s.send("join Alice 10.0.0.1").send("op Alice 3").send("Alice /tp 50 64 50").send("Alice /setjail cell");
            // All three terms are one second long, and Carl is banned without ever having joined.
            s.send("join Bob 10.0.0.2").send("/tempmute Bob 1s x").send("/jail Bob 1s y").send("/tempban Carl 1s z");
            s.await("Игрок Carl забанен, на 1с.");
            // The mute and the jail end by themselves without /unmute or /unjail, and Bob is told
            // of each.
            s.await("[Bob] chat: §6[§eArgon§6] §r§aМут снят");
            s.await("[Bob] chat: §6[§eArgon§6] §r§aТы свободен.");
            s.send("Bob pos").send("join Carl 10.0.0.3").send("/banlist");
            // Bob is back at 0.50 64.00 0.50, where he stood before the jail, not at the jail's
            // point.
            s.await("[Bob] pos: minecraft:overworld 0.50 64.00 0.50");
            s.await("Carl joined the game");
            // The expired ban no longer blocks Carl and has left the list of active bans.
            s.await("[console] §6Активные баны (0):");
        }
    }

    @Test
    void m12TargetsByNameUuidUsercacheAndOfflineNick() throws Exception {
        // Max's UUID is not the one his name would derive, so finding it proves the lookup read
        // usercache.json.
        String max = "0f9e7d6c-1111-4222-8333-444455556666";
        write(dir.resolve("usercache.json"), "[{\"name\": \"Max\", \"uuid\": \"" + max + "\", \"expiresOn\": \"2099-01-01 00:00:00 +0000\"}]");
        try (ServerProcess s = start()) {
            // The name is written in capitals and still resolves to Bob.
            s.send("join Bob 10.0.0.2").send("/check BOB");
            s.await("[console] §6Bob §8" + BOB);
            // Bob's login must have added his UUID to usercache.json on disk.
            assertTrue(Files.readString(dir.resolve("usercache.json")).contains(BOB));
            // With Bob offline, the bare UUID string still resolves to him.
            s.send("leave Bob").send("/check " + BOB);
            s.await("[console] §6Bob §8" + BOB);
            s.send("/check max");
            s.await("[console] §6Max §8" + max);
            // Zed has never been seen, yet the ban is accepted.
            s.send("/ban Zed x").send("/check Zed");
            s.await("Игрок Zed забанен, навсегда. ID: ");
            // The expected UUID is the name-based UUID of "OfflinePlayer:Zed", the same
            // offline-mode derivation that gives the BOB constant.
            s.await("[console] §6Zed §8" + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Zed".getBytes()));
        }
    }

    /** The checks the punish, revoke and lookup paths rest on; weights from the LuckPerms stand-in. */
    @Test
    void punishmentChecks() throws Exception {
        // The mod group (weight 50) has the ban, tempban and mute nodes, and admin (weight 100)
        // has none; Mod is in mod and Boss is in admin.
        write(dir.resolve("config/luckperms-standin.json"), "{\"groups\": {\"mod\": {\"weight\": 50, \"nodes\":"
                + " {\"argonmod.ban\": true, \"argonmod.tempban\": true, \"argonmod.mute\": true}}, \"admin\": {\"weight\": 100}},"
                + " \"users\": {\"Mod\": {\"groups\": [\"mod\"]}, \"Boss\": {\"groups\": [\"admin\"]}}}");
        try (ServerProcess s = start()) {
            s.send("join Mod 10.0.0.1").send("join Boss 10.0.0.2");
            // "5x" is not a valid term, so the command is refused before Pal is looked up.
            s.send("Mod /tempban Pal 5x");
            s.await("[Mod] chat: §6[§eArgon§6] §r§cНе понял срок «5x».");
            s.send("Mod /ban Mod");
            s.await("[Mod] chat: §6[§eArgon§6] §r§cНельзя наказать самого себя.");
            // Mod's mute on the online Boss and ban on the offline Boss are both refused by
            // weight, so the same message is awaited twice.
            s.send("Mod /mute Boss").send("leave Boss").send("Mod /ban Boss");
            s.await("[Mod] chat: §6[§eArgon§6] §r§cНельзя наказать игрока с такой же или более высокой группой.");
            s.await("[Mod] chat: §6[§eArgon§6] §r§cНельзя наказать игрока с такой же или более высокой группой.");
            // A kick needs the target online, unlike a ban.
            s.send("/kick Boss");
            s.await("[console] §6[§eArgon§6] §r§cИгрок Boss не в сети.");
            // Lifting a ban that does not exist is refused with the kind of punishment named.
            s.send("/unban Pal");
            s.await("[console] §6[§eArgon§6] §r§cУ игрока Pal нет действующего наказания «бан».");
            // Unlike Zed in M12, which is accepted as an unseen name, "a-b" is refused as not
            // found.
            s.send("/ban a-b");
            s.await("[console] §6[§eArgon§6] §r§cНе найден игрок «a-b».");
        }
    }

    @Test
    void ipAndJailChecks() throws Exception {
        try (ServerProcess s = start()) {
            s.send("join Alice 10.0.0.1").send("op Alice 3").send("Alice /banip 10.0.0.1");
            s.await("[Alice] chat: §6[§eArgon§6] §r§cЭто твой собственный IP");
            // Frank has never joined, so he has no address to ban.
            s.send("/banip Frank");
            s.await("[console] §6[§eArgon§6] §r§cIP игрока Frank неизвестен");
            // The bad term is refused even though Alice is online and has a known address.
            s.send("/tempbanip Alice 5x r");
            s.await("[console] §6[§eArgon§6] §r§cНе понял срок «5x»");
            s.send("/unbanip 10.1.1.1");
            s.await("[console] §6[§eArgon§6] §r§cДля IP 10.1.1.1 нет действующего бана по IP.");
            // No jail exists yet, so /jail fails before the target is checked.
            s.send("/jail Pal");
            s.await("[console] §6[§eArgon§6] §r§cНе создано ни одной тюрьмы.");
            // A jail is saved at the sender's in-game spot, so the console cannot place one.
            s.send("/setjail cell");
            s.await("[console] §6[§eArgon§6] §r§cТюрьму ставят, стоя на месте в игре.");
            // A jail now exists, but @nope names none of them.
            s.send("Alice /setjail cell").send("/jail Pal 1h @nope");
            s.await("[console] §6[§eArgon§6] §r§cТюрьма «nope» не найдена.");
            s.send("/deljail nope");
            s.await("[console] §6[§eArgon§6] §r§cТюрьмы «nope» нет.");
        }
    }
}
