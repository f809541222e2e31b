/*
 * Checks, with the seeded apiUrl pointing at port 1 and no site running, that the mod starts and
 * answers status. It also checks that the mod saves config and punishment state at stop and reads
 * them back at the next start, and that it leaves an unparsable config file untouched.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S1, S2: the mod starts on the stand-in server, its state is saved at stop and read back at the next start. */
class StartTest {

    @TempDir Path dir;

    @Test
    void startsAndAnswersStatus() throws Exception {
        try (ServerProcess server = new ServerProcess(dir, 1)) {
            server.send("/argonmod status");
            // The first console line is taken as the status reply.
            String status = server.await("[console]");
            assertTrue(status.contains("Сервер «main», права: "), status);
            assertEquals(0, server.stop());
        }
    }

    @Test
    void stopSavesAndSecondStartReadsBack() throws Exception {
        try (ServerProcess server = new ServerProcess(dir, 1)) {
            server.send("/ban Alex griefing");
            server.await("Alex");
            assertEquals(0, server.stop());
        }
        // The seeded config had no pollSeconds, so the mod rewrote the file with its full settings
        // at stop.
        assertTrue(Files.readString(dir.resolve("config/argonmod.json")).contains("\"pollSeconds\""));
        assertTrue(Files.readString(dir.resolve("world/argonmod/punishments.json")).contains("griefing"));
        assertTrue(Files.exists(dir.resolve("world/argonmod/outbox.json")));
        // This start uses the same directory, so the ban saved by the first run must appear in
        // /banlist.
        try (ServerProcess server = new ServerProcess(dir, 1)) {
            server.send("/banlist");
            server.await("Alex");
        }
        // a config that does not parse is left as it was written
        String broken = "{\"apiKey\": \"" + ServerProcess.API_KEY + "\",";
        Files.writeString(dir.resolve("config/argonmod.json"), broken);
        try (ServerProcess server = new ServerProcess(dir, 1)) {
            // Starting and stopping with the broken file must still exit with code 0.
            assertEquals(0, server.stop());
        }
        assertEquals(broken, Files.readString(dir.resolve("config/argonmod.json")));
    }
}
