/*
 * Exercises voice through the site's console commands and the server's "voice" console commands.
 * Setup starts the site, then the server, waits for the site to log the voice hello, and connects
 * Alice and Bob to voice. Tests then start calls, group sessions and broadcasts from the site,
 * send audio in both directions, and follow the session states the site logs as id and state JSON.
 * Session ids count up from 1 within each site run, errors included, and the expected state lines
 * depend on that.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.site.SiteStandIn;

/** V1-V3: the voice chat plugin, site calls, groups and broadcast over the voice WebSocket, with both stand-ins running. */
class VoiceTest {

    @TempDir Path dir;
    SiteStandIn site;
    ServerProcess server;

    @BeforeEach
    void start() throws Exception {
        site = SiteStandIn.start(0, dir.resolve("site"), ServerProcess.API_KEY);
        server = new ServerProcess(dir, site.port());
        // Waits up to 15 s for the voice link's hello before issuing any voice command.
        seen("voice hello", 15_000);
        server.send("join Alice").send("join Bob").send("voice connect Alice").send("voice connect Bob");
        // Awaits only Bob, the last of the connects.
        server.await("Bob connected");
    }

    @AfterEach
    void end() throws Exception {
        // The server is closed before the site it talks to.
        server.close();
        site.stop();
    }

    /**
     * Returns the first matching site log line and fails with the whole log if none arrives within
     * ms.
     */
    private String seen(String text, long ms) throws InterruptedException {
        String line = site.waitFor(text, ms);
        assertNotNull(line, "site never printed " + text + "; got " + site.log());
        return line;
    }

    private void state(int id, String state) throws InterruptedException {
        // Matches the exact JSON fragment for one session id and state.
        seen("\"id\":" + id + ",\"state\":\"" + state + "\"", 5_000);
    }

    @Test
    void v1PluginGetsServerApiAndMicPassesWithoutSession() throws Exception {
        // The hello seen during setup must also carry voice true; 0 ms is passed as the wait.
        seen("voice hello {\"type\":\"hello\",\"voice\":true}", 0);
        server.send("voice mic Alice 20");
        // Mic audio reaches Bob while no site session exists.
        server.await("Bob hears 20 bytes from Alice");
    }

    @Test
    void v2CallAcceptAudioEndDenyAndChecks() throws Exception {
        // Accepting when no call is ringing is refused.
        server.send("Alice /call accept").await("[Alice] chat: Вам сейчас никто не звонит.");
        site.console("voice start call Alice");
        server.await("[Alice] chat: §6§l[Звонок] §fАдминистрация §7(администрация) §fзвонит вам. §a§l[Принять] §c§l[Отклонить]");
        state(1, "ringing");
        server.send("Alice /call accept").await("§aЗвонок принят.");
        state(1, "active");
        site.console("voice audio 30");
        server.await("Alice hears 30 bytes from channel");
        // During an active call, Alice's mic frame is taken by a plugin instead of reaching Bob,
        // and the site gets a frame for session 1 that is 33 bytes, 8 more than the 25 sent.
        server.send("voice mic Alice 25").await("Alice's frame of 25 bytes was taken by a plugin");
        seen("voice frame 33 bytes session=1 speaker=0", 5_000);
        server.send("Alice /call end").await("§7Звонок с Администрация завершён.");
        state(1, "ended");

        site.console("voice start call Alice");
        // The second call gets id 2.
        state(2, "ringing");
        server.send("Alice /call deny").await("§7Звонок отклонён.");
        state(2, "denied");

        // With Alice's voice disconnected, the call fails as error id 3; an offline nick fails as
        // id 4.
        server.send("voice disconnect Alice").await("Alice disconnected");
        site.console("voice start call Alice");
        seen("\"id\":3,\"state\":\"error\",\"message\":\"У игрока не подключён голосовой чат", 5_000);
        site.console("voice start call Nobody");
        seen("\"id\":4,\"state\":\"error\",\"message\":\"Игрок Nobody не в сети.\"", 5_000);
    }

    @Test
    void v3GroupBroadcastGroupsAndChecks() throws Exception {
        server.send("join Carl").send("voice connect Carl").send("voice group Alice g1 pw").send("voice group Carl g1");
        server.await("Carl joined group g1");
        site.console("voice groups");
        String groups = seen("\"name\":\"g1\",\"password\":true,\"members\":[\"Alice\",\"Carl\"]", 5_000);
        // Replaces the whole logged line with the 36-character id that precedes name g1.
        String group = groups.replaceAll(".*\"id\":\"([0-9a-f-]{36})\",\"name\":\"g1\".*", "$1");

        site.console("voice start group " + group);
        server.await("[Alice] chat: §d[Голосовой чат] §fАдминистрация §7(администрация) §fподключился к группе.");
        state(1, "active");
        site.console("voice audio 40");
        server.await("Carl hears 40 bytes from channel");
        server.send("voice mic Carl 15").await("Alice hears 15 bytes from Carl");
        // The site's frame is again 8 bytes larger than the 15 sent.
        seen("voice frame 23 bytes session=1", 5_000);
        // When the last members leave, the group dissolves and its session 1 ends with a message.
        server.send("voice leave Alice").send("voice leave Carl").await("group g1 dissolved");
        seen("\"id\":1,\"state\":\"ended\",\"message\":\"Группа распущена.\"", 5_000);

        site.console("voice start broadcast");
        state(2, "active");
        site.console("voice audio 10");
        server.await("Carl hears 10 bytes from channel");

        // A well-formed id with no matching group, a malformed id and an unknown mode each give an
        // error state with the next id.
        site.console("voice start group 123e4567-e89b-12d3-a456-426614174000");
        seen("\"id\":3,\"state\":\"error\",\"message\":\"Группа уже не существует.\"", 5_000);
        site.console("voice start group nonsense");
        seen("\"id\":4,\"state\":\"error\",\"message\":\"Некорректная группа.\"", 5_000);
        site.console("voice start conference");
        seen("\"id\":5,\"state\":\"error\",\"message\":\"Неизвестный режим.\"", 5_000);
    }

    @Test
    void linkLostEndsSessionsAndReconnects() throws Exception {
        site.console("voice start call Alice");
        state(1, "ringing");
        server.send("Alice /call accept").await("§aЗвонок принят.");
        // The port is kept so the new site can listen on the address the server already uses.
        int port = site.port();
        // Stopping the site drops the link, which must end Alice's call.
        site.stop();
        server.await("[Alice] chat: §7Звонок с Администрация завершён.");

        // A fresh site directory on the same port; the server reconnects on its own, and session
        // ids start again at 1.
        site = SiteStandIn.start(port, dir.resolve("site2"), ServerProcess.API_KEY);
        seen("voice hello", 15_000);
        site.console("voice start call Alice");
        state(1, "ringing");
    }
}
