/*
 * Seeds luckperms-standin.json from PermsTest.LP_DATA, starts SiteStandIn and a server with one of
 * two LuckPerms backends, and queues ten lp operations as Admin. It checks each ack in queue
 * order, then reads the saved data after the server stops to confirm the edits. For the mod
 * backend it also checks the action log. user and lpData read that saved JSON from disk.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.site.SiteStandIn;

/** P2: the site's lp command (LpAdmin) edits LuckPerms through either LuckPerms backend, logs each edit, acks it. */
class LpAdminTest {

    @org.junit.jupiter.api.io.TempDir Path dir;

    /** The user entry of a name in the saved stand-in data. */
    static JsonObject user(JsonObject lp, String name) {
        // Scans every user entry for a matching name and throws if none is found.
        return lp.getAsJsonObject("users").entrySet().stream().map(e -> e.getValue().getAsJsonObject())
                .filter(u -> u.has("name") && name.equals(u.get("name").getAsString())).findFirst().orElseThrow();
    }

    static JsonObject lpData(Path dir) throws Exception {
        // Reads the file on each call, so it sees what the server last wrote to disk.
        return JsonParser.parseString(Files.readString(dir.resolve("config/luckperms-standin.json"))).getAsJsonObject();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void siteEditsLuckPerms(boolean mod) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/luckperms-standin.json"), PermsTest.LP_DATA);
        SiteStandIn site = SiteStandIn.start(0, dir.resolve("site"), ServerProcess.API_KEY);
        // Single quotes become double quotes when queued. The list holds six edits, three ops that
        // must fail and staff_sync; the blank tempban value removes that meta key, as its ack
        // shows.
        String[] ops = {
            "{'op':'group_node_set','group':'helper','node':'argonmod.kick'}",
            "{'op':'group_node_remove','group':'helper','node':'argonmod.tempban'}",
            "{'op':'group_meta_set','group':'helper','key':'argonmod.max.tempmute','value':'2h'}",
            "{'op':'group_meta_set','group':'helper','key':'argonmod.max.tempban','value':' '}",
            "{'op':'user_group_add','group':'vip','nick':'Bob'}",
            "{'op':'user_group_remove','group':'vip','nick':'Vip'}",
            "{'op':'nope','group':'helper'}",
            "{'op':'group_node_set','group':'nogroup','node':'x'}",
            "{'op':'user_group_add','group':'vip','nick':'Ghost'}",
            "{'op':'staff_sync'}"};
        // staff.scope is not set in the seeded config
        try (ServerProcess s = new ServerProcess(dir, site.port(), PermsTest.backend(mod))) {
            // The site numbers these commands from 1 in queue order, so ack #i+1 belongs to
            // ops[i].
            for (String op : ops) site.queue("lp", "-", Map.of("payload", op.replace('\'', '"'), "actor", "Admin"));
            String[] acks = {"ok lp: Группа helper: argonmod.kick = true", "ok lp: Группа helper: убрано argonmod.tempban",
                "ok lp: Группа helper: мета argonmod.max.tempmute = 2h", "ok lp: Группа helper: мета argonmod.max.tempban убрана",
                "ok lp: Bob: добавлена группа vip", "ok lp: Vip: убрана группа vip",
                "failed lp: Неизвестная операция: nope", "failed lp: Группы «nogroup» нет в LuckPerms.",
                "failed lp: LuckPerms не знает игрока Ghost", "ok lp: Ошибка: не задан staff.scope"};
            for (int i = 0; i < acks.length; i++) {
                // The trailing space keeps "#1" from matching "#10".
                String line = site.waitFor("ack #" + (i + 1) + " ", 30_000);
                assertNotNull(line, "no ack #" + (i + 1));
                assertTrue(line.contains(acks[i]), line);
            }
            s.send("/argonmod staff").await("Не задан staff.scope");
            assertEquals(0, s.stop());
        } finally {
            site.stop();
        }
        // After the run, helper holds only the kick node and only the tempmute meta, so both
        // removals took effect; Bob has vip and Vip has lost it.
        JsonObject helper = lpData(dir).getAsJsonObject("groups").getAsJsonObject("helper");
        assertEquals("{\"argonmod.kick\":true}", helper.get("nodes").toString());
        assertEquals("{\"argonmod.max.tempmute\":\"2h\"}", helper.get("meta").toString());
        assertTrue(user(lpData(dir), "Bob").get("groups").toString().contains("vip"));
        assertFalse(user(lpData(dir), "Vip").get("groups").toString().contains("vip"));
        if (!mod) return; // BukkitLp keeps LpBridge's empty log(): no action-log entries through the Bukkit plugin
        String log = Files.readString(dir.resolve("config/luckperms-standin-actions.log"));
        // Six lines, one for each successful edit: the failed ops and staff_sync add none.
        assertEquals(6, log.lines().count(), log);
        for (String d : new String[] {"permission set argonmod.kick true", "permission unset argonmod.tempban",
                "meta set argonmod.max.tempmute 2h", "meta unset argonmod.max.tempban", "parent add vip", "parent remove vip"}) {
            // Each entry names the site with the actor Admin as its source.
            assertTrue(log.contains("\"sourceName\":\"Сайт: Admin\"") && log.contains("\"description\":\"" + d + "\""), d);
        }
    }
}
