/*
 * Launches standin.Start as a child JVM that uses the test class path, writes console lines to its
 * stdin and reads its merged stdout and stderr on a daemon thread into a shared list. await and
 * awaitMatch scan that list from a cursor that moves past each matched line, so a test must await
 * lines in the order the server prints them. The constructor blocks until "Server started"
 * appears. stop and close send "stop" and then wait for the exit code.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Runs the stand-in server through its start (standin.Start) in a child JVM and talks to it in console lines. */
public final class ServerProcess implements AutoCloseable {

    /**
     * The seeded config stores this as apiKey, and the tests pass it to SiteStandIn.start, so the
     * server and the site use the same key.
     */
    public static final String API_KEY = "test-key-0123456789abcdef0123456789";

    private final Process process;
    private final PrintWriter in;
    /**
     * Holds every output line so far, appended by the reader thread; it is also the monitor that
     * the reader and the waiters synchronize, wait and notify on.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the first line not yet consumed by an await; lines before it are never matched
     * again.
     */
    private int read;

    /** Starts the server in dir; config/argonmod.json is seeded with sitePort unless it exists. */
    public ServerProcess(Path dir, int sitePort, String... properties) throws IOException {
        Path cfg = dir.resolve("config/argonmod.json");
        if (!Files.exists(cfg)) {
            Files.createDirectories(cfg.getParent());
            // Seeding only when the file is absent lets a test write its own config first, or
            // reuse a directory so a second start reads what the first one saved.
            Files.writeString(cfg, "{\"apiUrl\": \"http://127.0.0.1:" + sitePort + "/panel/mc\", \"apiKey\": \""
                    + API_KEY + "\"}");
        }
        // The child runs the same java binary as the test JVM; properties come before -cp, so they
        // act as JVM options.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(List.of(properties));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Start"));
        // Merging stderr into stdout makes log output and stack traces visible to await and to the
        // echo.
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    // Each line is echoed with a "  | " prefix into the test's own output before
                    // it is stored and the waiters are woken.
                    System.out.println("  | " + line);
                    synchronized (lines) { lines.add(line); lines.notifyAll(); }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread cannot keep the test JVM alive when a child hangs.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the server is ready; it throws AssertionError after 20 s, or earlier if the
        // process dies first.
        await("Server started");
    }

    /** Sends one console line. */
    public ServerProcess send(String line) {
        in.println(line);
        return this;
    }

    /** Waits for the next output line (after the last one awaited) that contains text; fails after 20 s. */
    public String await(String text) {
        return awaitMatch(Pattern.compile(Pattern.quote(text)));
    }

    public String awaitMatch(Pattern pattern) {
        long end = System.currentTimeMillis() + 20_000;
        synchronized (lines) {
            while (true) {
                // On a match the cursor jumps just past it, so any unmatched lines in between are
                // skipped by later awaits too. With lines [a, b, c] and read 0, awaiting "c" sets
                // read to 3, and a later await for "b" fails.
                for (int i = read; i < lines.size(); i++) {
                    if (pattern.matcher(lines.get(i)).find()) {
                        read = i + 1;
                        return lines.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                // Fails early once the child has exited and every stored line has been scanned,
                // because no more output can arrive.
                if (left <= 0 || !process.isAlive() && read >= lines.size()) {
                    throw new AssertionError("no output matching " + pattern + "; got:\n" + String.join("\n", lines.subList(read, lines.size())));
                }
                // The wait lasts at most 200 ms at a time, so the loop notices process exit even
                // when no new line arrives.
                try { lines.wait(Math.min(left, 200)); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
    }

    /** Sends stop and waits for the process to end. */
    public int stop() throws InterruptedException {
        send("stop");
        // The server gets 30 s to shut down before it is killed; tests compare the returned exit
        // code with 0.
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        return process.exitValue();
    }

    @Override
    public void close() throws InterruptedException {
        // Stops only a live process, so close after an explicit stop does nothing.
        if (process.isAlive()) stop();
    }
}
