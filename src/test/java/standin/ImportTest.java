/*
 * Writes NeoEssentials store files, a vanilla banned-players.json and a usercache.json into a new
 * server directory. It then starts the server twice and after each start checks the bans, Max's
 * mute, the imported jail and Bob being refused. Passing the same checks on the second start shows
 * the imported data is kept and the ban count stays at 2.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.ModerationTest.write;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S3: the first start turns NeoEssentials' store and vanilla banned-players.json into punishments and jails. */
class ImportTest {

    @TempDir Path dir;

    @Test
    void firstStartImportsNeoEssentialsAndVanillaBans() throws Exception {
        String max = "0f9e7d6c-1111-4222-8333-444455556666";
        // The mute names only Max, so usercache.json is what ties that name to the UUID that
        // /check prints.
        write(dir.resolve("usercache.json"), "[{\"name\": \"Max\", \"uuid\": \"" + max + "\"}]");
        Path store = dir.resolve("neoessentials/store");
        write(store.resolve("player_bans.json"), "{\"b1\": {\"playerId\": \"" + ModerationTest.BOB + "\", \"playerName\": \"Bob\","
                + " \"bannedBy\": \"OldAdmin\", \"reason\": \"xray\", \"banTime\": 1700000000000, \"expireTime\": 0, \"active\": true}}");
        write(store.resolve("mutes.json"), "{\"m1\": {\"target\": \"Max\", \"mutedBy\": \"OldMod\", \"reason\": \"caps\","
                + " \"muteTime\": 1700000000000, \"expireTime\": 0, \"active\": true}}");
        write(store.resolve("jail_locations.json"), "{\"pit\": {\"dimension\": \"minecraft:the_nether\", \"position\":"
                + " {\"x\": 10, \"y\": 70, \"z\": -5}, \"corner1\": {\"x\": 0, \"y\": 60, \"z\": 0}, \"corner2\": {\"x\": 10, \"y\": 80, \"z\": 4}}}");
        // Bob is banned in both sources, yet the list counts 2 bans; Carl's "Reason: " prefix is
        // dropped in the listing.
        write(dir.resolve("banned-players.json"), "[{\"uuid\": \"" + ModerationTest.BOB + "\", \"name\": \"Bob\", \"reason\": \"dup\"},"
                + " {\"uuid\": \"4c774fe1-d8fa-3d9c-b834-984c5ca731bb\", \"name\": \"Carl\", \"source\": \"Console\","
                + " \"created\": \"2024-01-01 10:00:00 +0000\", \"expires\": \"forever\", \"reason\": \"Reason: hacks\"}]");
        for (int run = 0; run < 2; run++) {  // the second start keeps what the first imported, without a second import
            try (ServerProcess s = new ServerProcess(dir, 1)) {
                s.send("/banlist");
                String bans = s.await("[console] §6Активные баны (2):");
                assertTrue(bans.contains("§cBob §7навсегда §fxray") && bans.contains("§cCarl §7навсегда §fhacks"), bans);
                s.send("/check Max");
                assertTrue(s.await("[console] §6Max §8" + max).contains("мут: §cнавсегда §fcaps"));
                s.send("/jails");
                s.await("§epit §7— minecraft:the_nether 10 70 -4, радиус 6");
                s.send("join Bob 10.0.0.2");
                // The disconnect message names OldAdmin, the issuer in the NeoEssentials ban, and
                // the ban list shows its reason xray rather than the vanilla dup.
                assertTrue(s.await("[Bob] disconnect:").contains("Выдал: §fOldAdmin"));
                // The server must exit with code 0, and the second run starts on the same
                // directory.
                assertEquals(0, s.stop());
            }
        }
    }
}
