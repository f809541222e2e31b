/*
 * Runs the same punishment checks against each permission backend the server can use, and checks
 * that its status output names that backend. The parameterised test writes one set of LuckPerms
 * data and runs it once with the LuckPerms mod and once with Bukkit and the LuckPerms plugin. It
 * checks the missing right, the term cap, the weight rule, exemption and success. The other test
 * uses op levels with no mods.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** P1: the permission backend (LuckPerms mod, Bukkit LuckPerms plugin, op levels) decides /ban, weights, exempt, term caps. */
class PermsTest {

    /** helper (10) may tempban up to 1d, admin (100) may ban, vip is exempt. */
    static final String LP_DATA = """
            {"groups": {
              "helper": {"weight": 10, "nodes": {"argonmod.tempban": true}, "meta": {"argonmod.max.tempban": "1d"}},
              "admin": {"weight": 100, "nodes": {"argonmod.ban": true, "argonmod.tempban": true}},
              "vip": {"nodes": {"argonmod.exempt": true}}},
             "users": {"Alex": {"groups": ["admin"]}, "Steve": {"groups": ["helper"]}, "Bob": {}, "Vip": {"groups": ["vip"]}}}
            """;
    /** true: the luckperms mod; false: no luckperms mod, Bukkit with the LuckPerms plugin. */
    static String[] backend(boolean mod) {
        // Without the mod, the mod list is limited to curios and corpse and Bukkit is turned on.
        return mod ? new String[0] : new String[] {"-Dstandin.mods=curios,corpse", "-Dstandin.bukkit=true"};
    }

    @TempDir Path dir;

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void luckPermsDecides(boolean mod) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/luckperms-standin.json"), LP_DATA);
        try (ServerProcess s = new ServerProcess(dir, 1, backend(mod))) {
            s.send("/argonmod status").await(mod ? "права: LuckPerms (NeoForge)" : "права: LuckPerms (Bukkit)");
            for (String p : new String[] {"Alex", "Steve", "Bob", "Vip"}) s.send("join " + p).await(p + " joined");
            // Bob has no nodes, so /ban does not exist for him at all.
            s.send("Bob /ban Steve x").await("[Bob] chat: Unknown or incomplete command");
            // Steve's cap is 1d, so a 2d ban is refused; 1h on Bob below is within the cap and
            // kicks him.
            s.send("Steve /tempban Bob 2d x").await("максимум на 1д");
            // Steve's weight of 10 is below Alex's 100.
            s.send("Steve /tempban Alex 1h x").await("[Steve] chat: §6[§eArgon§6] §r§cНельзя наказать игрока с такой же или более высокой");
            s.send("Steve /tempban Vip 1h x").await("Игрока Vip нельзя наказать (argonmod.exempt)");
            s.send("Steve /tempban Bob 1h x").await("[Bob] disconnect:");
            s.send("Alex /ban Steve x").await("[Steve] disconnect:");
            // Both backends must shut down with exit code 0.
            assertEquals(0, s.stop());
        }
    }

    @Test
    void opLevelsWithoutLuckPerms() throws Exception {
        // The empty mod list leaves LuckPerms out, so op levels decide.
        try (ServerProcess s = new ServerProcess(dir, 1, "-Dstandin.mods=")) {
            s.send("/argonmod status").await("права: уровни оператора (LuckPerms не найден)");
            s.send("op Alex 4").send("op Steve 3").send("op Bob 2");
            for (String p : new String[] {"Alex", "Steve", "Bob"}) s.send("join " + p).await(p + " joined");
            // Level 2 lacks /ban, level 3 cannot punish level 4, and level 3 can ban level 2.
            s.send("Bob /ban Steve x").await("[Bob] chat: Unknown or incomplete command");
            s.send("Steve /ban Alex x").await("[Steve] chat: §6[§eArgon§6] §r§cНельзя наказать игрока с такой же или более высокой");
            s.send("Steve /ban Bob x").await("[Bob] disconnect:");
            assertEquals(0, s.stop());
        }
    }
}
