/*
 * Seeds LuckPerms data and a site staff-groups file, starts the site, and starts a server
 * configured with staff mode apply and scope smp. It checks that /argonmod staff previews changes
 * without touching the data, that /argonmod staff apply writes them, and that a new staff version
 * in the site's answer triggers another apply. The test runs twice, and PermsTest.backend(mod)
 * picks the backend for each boolean.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.site.SiteStandIn;

/** P3: /argonmod staff [apply] and a new staffVersion bring site-managed LuckPerms groups in line with the site. */
class StaffSyncTest {

    @TempDir Path dir;

    /**
     * Returns a user's groups as JSON array text, such as ["helper"].
     */
    static String groups(JsonObject lp, String name) {
        return LpAdminTest.user(lp, name).get("groups").toString();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void staffGroupsFollowTheSite(boolean mod) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.createDirectories(dir.resolve("site"));
        Files.writeString(dir.resolve("config/luckperms-standin.json"), PermsTest.LP_DATA);
        // Version v1 manages helper and admin and lists Alex as removed. Ghost is missing from the
        // LuckPerms data, and Vip's entry has scope policy instead of a role name, so the smp run
        // leaves Vip with only vip.
        String staff = """
                {"version": "v1", "managed": ["helper", "admin"], "removed": ["Alex"], "members": [
                 {"nick": "Bob", "group": "helper", "roleName": "Хелпер"}, {"nick": "Steve", "group": "admin", "roleName": "Админ"},
                 {"nick": "Ghost", "group": "helper", "roleName": "Хелпер"}, {"nick": "Vip", "group": "admin", "scope": "policy"}]}
                """;
        Files.writeString(dir.resolve("site/staff-groups.json"), staff);
        SiteStandIn site = SiteStandIn.start(0, dir.resolve("site"), ServerProcess.API_KEY);
        // The config is written after the site starts, once its port is known; ServerProcess does
        // not overwrite an existing config.
        Files.writeString(dir.resolve("config/argonmod.json"), "{\"apiUrl\": \"http://127.0.0.1:" + site.port()
                + "/panel/mc\", \"apiKey\": \"" + ServerProcess.API_KEY + "\", \"staff\": {\"mode\": \"apply\", \"scope\": \"smp\"}}");
        try (ServerProcess s = new ServerProcess(dir, site.port(), PermsTest.backend(mod))) {
            s.send("/argonmod staff").await("[console] §7Должности → LuckPerms, ПРЕДПРОСМОТР (smp): 3 изменений");
            s.await("§7 Bob [Хелпер] +helper");
            s.await("§7 Steve [Админ] +admin -helper");
            s.await("§7 Alex [снят с должности] -admin");
            s.await("§7 ! Ghost (Хелпер): ник не найден в LuckPerms");
            // The preview must leave the LuckPerms file byte-for-byte as seeded.
            assertEquals(PermsTest.LP_DATA, Files.readString(dir.resolve("config/luckperms-standin.json")));
            s.send("/argonmod staff apply").await("[console] §7Должности → LuckPerms (smp): 3 изменений");
            // Apply reports the same 3 changes and again warns about Ghost.
            s.await("§7 ! Ghost");
            JsonObject lp = LpAdminTest.lpData(dir);
            assertEquals("[\"helper\"]", groups(lp, "Bob"));
            assertEquals("[\"admin\"]", groups(lp, "Steve"));
            assertEquals("[]", groups(lp, "Alex"));
            assertEquals("[\"vip\"]", groups(lp, "Vip"));
            // The preview listed four group changes across three players, and with the mod backend
            // the actions log must hold four lines.
            if (mod) assertEquals(4, Files.readString(dir.resolve("config/luckperms-standin-actions.log")).lines().count());
            // The site must receive a report that names mode apply and scope smp.
            assertNotNull(site.waitFor("\"mode\":\"apply\",\"scope\":\"smp\"", 20_000));

            // a new version in the poll answer starts a run in the configured mode (apply); a queued command wakes the poll
            Files.writeString(dir.resolve("site/staff-groups.json"), staff.replace("v1", "v2").replace("\"scope\": \"policy\"", "\"roleName\": \"Админ\""));
            site.queue("lp", "-", Map.of("payload", "{\"op\":\"group_node_set\",\"group\":\"vip\",\"node\":\"argonmod.exempt\"}"));
            s.await("Vip [Админ] +admin");
            assertNotNull(site.waitFor("Vip [Админ] +admin", 20_000));
            // Vip keeps vip and gains admin, in that order.
            assertEquals("[\"vip\",\"admin\"]", groups(LpAdminTest.lpData(dir), "Vip"));
            assertEquals(0, s.stop());
        } finally {
            // The site is stopped even if the server failed to start.
            site.stop();
        }
    }
}
