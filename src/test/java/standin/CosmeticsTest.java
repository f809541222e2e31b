/*
 * Each test serves a six-preset chibik catalog through SiteStandIn, starts a server pointed at its
 * port, drives the server with console lines and waits for matching output. start returns only
 * once the catalog shows in /argonadmin chibik list, so every test begins with the presets loaded.
 * The pet checks go through entities, which reads one listing, and through awaitRing, which
 * retries until the pets stand in a ring round Steve.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.site.SiteStandIn;

/** C1, C2 and C3: chibik blocks, presets and pets through the start, with the site stand-in serving the catalog. */
class CosmeticsTest {
    static final String KEY = "ab".repeat(32);
    /**
     * Group 1 is the kind of entity, Steve or a pet; groups 2 to 4 are the x, y and z tokens that
     * follow "at".
     */
    static final Pattern ENTITY = Pattern.compile("(minecraft:player Steve|argonmod:chibik_pet) at (\\S+) (\\S+) (\\S+)");

    @TempDir Path dir;
    SiteStandIn site;

    @BeforeEach
    void site() throws Exception {
        Files.createDirectories(dir.resolve("site"));
        // Presets are addressed by name ("Red Fox") or by id ("#2"). The first carries KEY, and
        // pet removal uses a short skin key ("c3").
        Files.writeString(dir.resolve("site/catalog.json"), "{\"presets\":[{\"id\":1,\"skinKey\":\"" + KEY + "\",\"name\":\"Red Fox\"},"
                + "{\"id\":2,\"skinKey\":\"b2\",\"name\":\"Blue Cat\"},{\"id\":3,\"skinKey\":\"c3\",\"name\":\"Owl\"},"
                + "{\"id\":4,\"skinKey\":\"d4\",\"name\":\"Bear\"},{\"id\":5,\"skinKey\":\"e5\",\"name\":\"Frog\"},"
                + "{\"id\":6,\"skinKey\":\"f6\",\"name\":\"Duck\"}]}");
        // Port 0 is passed here; the port actually used is read back through site.port() when a
        // server starts.
        site = SiteStandIn.start(0, dir.resolve("site"), ServerProcess.API_KEY);
    }

    @AfterEach
    void stopSite() {
        site.stop();
    }

    /** A placed chibik faces the player and keeps its owner (the block entity); broken, it drops the owner's item. */
    @Test
    void chibikBlockKeepsOwnerAndFacesThePlayer() throws Exception {
        try (ServerProcess server = start()) {
            // The stone at y 63 gives the chibik a block to rest on at y 64.
            server.send("join Steve").send("/argonadmin chibik give Steve \"Red Fox\"").send("setblock 5 63 5 minecraft:stone");
            // A yaw of 90 looks west, so the chibik, turned toward the player, faces EAST.
            server.send("Steve tp 0.5 64 0.5 90").send("Steve place 5 64 5").send("block 5 64 5").send("Steve inv");
            server.await("[Steve] place: argonmod:chibik at 5 64 5");
            server.await("block 5 64 5 in minecraft:overworld: Block{argonmod:chibik}{facing=EAST} with argonmod:chibik");
            // Placing used up the one chibik that was given.
            server.await("[Steve] inv: 0 stacks");
            server.send("Steve break 5 64 5").send("entities");
            // The drop keeps the owner: the item is named Red Fox, and it appears at the block's
            // centre, 5.50 64.50 5.50.
            server.await("[Steve] break: argonmod:chibik at 5 64 5, drops 1 argonmod:chibik Red Fox");
            server.awaitMatch(Pattern.compile("^entity \\d+ minecraft:item 1 argonmod:chibik Red Fox at 5.50 64.50 5.50"));
        }
    }

    @Test
    void chibikListAndGive() throws Exception {
        try (ServerProcess server = start()) {
            server.await("#2 — Blue Cat");
            server.send("join Steve").send("/argonadmin chibik give Steve \"Red Fox\"");
            server.await("Выдан чибик «Red Fox» игроку Steve.");
            server.send("/argonadmin chibik give Steve #2").await("Выдан чибик «Blue Cat» игроку Steve.");
            server.send("/argonadmin chibik give Steve Nope").await("Чибик не найден в каталоге.");
            server.send("/argonadmin chibik give Alex Owl").await("Игрок Alex не в сети");
            // A grant from the site is applied and acknowledged as the first queued action. On
            // timeout, the site log becomes the failure message.
            site.queue("chibik_grant", "Steve", Map.of("skin", KEY, "name", "Owl"));
            assertTrue(site.waitFor("ack #1 ok chibik_grant Steve", 20_000) != null, String.join("\n", site.log()));
        }
    }

    @Test
    void petsFollowTheirOwner() throws Exception {
        try (ServerProcess server = start()) {
            server.send("join Steve").send("Steve /pet on").await("У тебя нет питомца.");
            server.send("/argonadmin pet give Steve Owl").send("/argonadmin pet give Steve Bear");
            server.await("Питомец «Bear» выдан игроку Steve.");
            awaitRing(server, 2);
            server.send("/tp Steve 40 70 -40");
            // The ring is checked again at Steve's new spot, so the pets moved with him.
            assertTrue(awaitRing(server, 2).startsWith("minecraft:player Steve at 40.00 70.00 -40.00"));
            server.send("Steve /pet off").await("Питомцы убраны.");
            awaitRing(server, 0);
            server.send("Steve /pet on");
            awaitRing(server, 2);
            // Three more gives bring the pets to five, and a sixth give is refused at the limit of
            // 5.
            for (String p : List.of("Frog", "Duck", "#1")) server.send("/argonadmin pet give Steve " + p);
            server.send("/argonadmin pet give Steve Owl").await("уже максимум питомцев (5)");
            awaitRing(server, 5);
            // Removing skin c3 takes away the Owl, so the check after rejoining expects four pets.
            site.queue("pet_remove", "Steve", Map.of("skin", "c3"));
            assertTrue(site.waitFor("ack #1 ok pet_remove", 20_000) != null, String.join("\n", site.log()));
            server.send("leave Steve");
            // Allows up to 60 listings, about 250 ms apart, for the pets to disappear after
            // logout.
            for (int i = 0; !entities(server).isEmpty(); i++) assertTrue(i < 60, "pets left after logout");
            server.send("join Steve");
            awaitRing(server, 4);
        }
    }

    ServerProcess start(String... props) throws Exception {
        ServerProcess server = new ServerProcess(dir, site.port(), props);
        // The catalog loads in the background (a miss starts a reload), so the list is asked until it shows.
        for (int i = 0; ; i++) {
            // Asks up to 41 times, 250 ms apart; awaitMatch returns the line that matched.
            if (server.send("/argonadmin chibik list").awaitMatch(Pattern.compile("Пресеты чибиков|Каталог пуст")).contains("Пресеты")) return server;
            assertTrue(i < 40, "catalog never loaded");
            Thread.sleep(250);
        }
    }

    /** The entity lines of one `entities` answer (after a short wait, as the server ticks between asks). */
    static List<String> entities(ServerProcess server) throws InterruptedException {
        Thread.sleep(250);
        server.send("entities");
        List<String> lines = new ArrayList<>();
        // Collects "entity " lines until the "entities: " line that ends the listing.
        for (String line; !(line = server.awaitMatch(Pattern.compile("^entit(y |ies: )"))).startsWith("entities: "); ) lines.add(line);
        return lines;
    }

    /** Waits for n pets, each 1.2 blocks round Steve and 1.1 above his feet; returns Steve's part of the lines. */
    static String awaitRing(ServerProcess server, int n) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            List<double[]> pets = new ArrayList<>();
            double[] owner = null;
            String self = null;
            for (String line : entities(server)) {
                Matcher m = ENTITY.matcher(line);
                if (!m.find()) continue;
                double[] p = {Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))};
                // self keeps the whole matched text of Steve's line, which starts with
                // "minecraft:player Steve at".
                if (m.group(1).startsWith("minecraft:player")) { owner = p; self = m.group(); } else pets.add(p);
            }
            // A wrong pet count or a missing Steve line moves on to the next listing.
            if (owner == null || pets.size() != n) continue;
            boolean ring = true;
            for (double[] p : pets) {
                // Example: Steve at (40, 70, -40) and a pet at (41.2, 71.1, -40) give a horizontal
                // distance of 1.2 and a height of 1.1, both inside the tolerances of 0.1 and 0.15.
                ring &= Math.abs(Math.hypot(p[0] - owner[0], p[2] - owner[2]) - 1.2) < 0.1 && Math.abs(p[1] - owner[1] - 1.1) < 0.15;
            }
            if (ring) return self;
        }
        // Reached after 60 listings without a ring of n pets.
        throw new AssertionError("no ring of " + n + " pets");
    }
}
