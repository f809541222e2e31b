package standin;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player-action lines reach the mod: a jailed player's break, a sandbox player's creative drop and death. */
class ActionsTest {

    @TempDir Path dir;

    @Test
    void actionsPostTheEventsTheModHandles() throws Exception {
        try (ServerProcess server = new ServerProcess(dir, 1)) {
            server.send("join Admin").send("join Steve").send("op Admin 4").send("setblock 5 64 5 minecraft:stone");
            server.send("Admin /setjail cell").send("Admin /jail Steve").send("Steve break 5 64 5");
            server.await("[Steve] break: BreakEvent cancelled");
            server.send("Admin /unjail Steve").send("Steve break 5 64 5");
            server.await("[Steve] break: minecraft:stone at 5 64 5, drops 1 minecraft:stone");

            server.send("Admin /gm creative Steve sandbox").send("Steve give minecraft:diamond 3");
            server.send("Steve creative -1 minecraft:dirt");
            server.await("[Steve] actionbar: §cВ творческом режиме нельзя выбрасывать предметы.");
            // death in sandbox keeps the creative profile for the new player object
            server.send("Steve die").send("Steve respawn").send("Steve inv");
            server.await("[server] Steve was killed");
            server.await("[Steve] respawn: minecraft:overworld");
            server.await("[Steve] slot 0: 3 minecraft:diamond");
        }
    }
}
