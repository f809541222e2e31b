// Stand-in for the ArgonMod website (stubs/): the mod's HTTP API and voice WebSocket on 127.0.0.1, driven from its console.
//
// Start: java -cp <classes>:<classpath> standin.site.SiteStandIn [--port 6065] [--dir site-data] [--key <apiKey>]
// (the key defaults to standin.Start.API_KEY, the one the start seeds; port 0 = a free one)
// config/argonmod.json: "apiUrl": "http://127.0.0.1:<port>" (or ".../panel/mc"), "apiKey": "<apiKey>".
// One port serves both: a small router reads each connection's request head and passes it on, unchanged,
// to the JDK HttpServer (plain HTTP) or to a Java-WebSocket server (an Upgrade to /panel/ws/voice-mod),
// both bound to internal loopback ports. The JDK HttpServer cannot hand a connection over to a WebSocket.
// Data files in --dir: catalog.json ({"presets":[{id,skinKey,name}]}), staff-groups.json
// ({version, managed:[group], members:[{nick,group,roleName[,scope]}], removed:[nick]}); received.jsonl is written.
// Console: cmd <action> <target|-> [key=value ...] | list [kind] | pending | quit
//          voice start call <player> | voice start group <groupId> | voice start broadcast | voice start <mode> [arg]
//          voice stop [id] | voice groups | voice audio <n> [id]   (spaces in a value: key="a b" or key='a b')
package standin.site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public final class SiteStandIn {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String VOICE_PATH = "/panel/ws/voice-mod";
    private static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:\\s*websocket\\s*$");

    private final Path dir;
    private final String key;
    private final Object lock = new Object();
    private final Deque<JsonObject> queued = new ArrayDeque<>();          // not yet delivered
    private final Map<Long, JsonObject> waiting = new LinkedHashMap<>();  // delivered, no ack yet
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final List<JsonObject> voiceReceived = new CopyOnWriteArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private long nextId = 1;
    private int nextSession = 1, lastSession, nextReq = 1;
    private volatile boolean running;
    private volatile WebSocket voiceConn;
    private HttpServer http;
    private Voice voice;
    private ServerSocket front;

    public SiteStandIn(Path dir, String key) {
        this.dir = dir;
        this.key = key;
    }

    /** Starts a stand-in on port (0 = a free one) with its data folder and expected key. */
    public static SiteStandIn start(int port, Path dir, String key) throws Exception {
        SiteStandIn s = new SiteStandIn(dir, key);
        s.start(port);
        return s;
    }

    public int start(int port) throws Exception {
        Files.createDirectories(dir);
        running = true;
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "site-http")));
        http.start();
        voice = new Voice(new InetSocketAddress(lo, 0));
        voice.start();
        voice.started.await(10, TimeUnit.SECONDS);
        front = new ServerSocket(port, 50, lo);
        daemon(this::acceptLoop, "site-accept").start();
        out("site listening on 127.0.0.1:" + port());
        return port();
    }

    public void stop() {
        running = false;
        synchronized (lock) { lock.notifyAll(); }
        try { front.close(); } catch (Exception ignored) {}
        try { voice.stop(1000); } catch (Exception ignored) {}
        http.stop(0);
    }

    public int port() { return front.getLocalPort(); }

    /** Events received on /ingest, in order (all, or those of one kind). */
    public List<JsonObject> received() { return List.copyOf(received); }

    public List<JsonObject> received(String kind) {
        return received.stream().filter(e -> kind.equals(str(e, "kind"))).toList();
    }

    /** Every line this stand-in printed. */
    public List<String> log() { return List.copyOf(log); }

    /** Waits until a printed line contains part; returns it, or null after ms. */
    public String waitFor(String part, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (log) {
            while (true) {
                for (String l : log) if (l.contains(part)) return l;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    /**
     * Queues a command for the long poll and returns its id. reason, duration and jail are command
     * fields, actor and discordId make the actor, payload is taken as raw JSON; other fields go
     * into the payload JSON string.
     */
    public long queue(String action, String target, Map<String, String> fields) {
        JsonObject actor = new JsonObject();
        actor.addProperty("name", "operator");
        JsonObject payload = new JsonObject();
        String rawPayload = null;
        JsonObject c = new JsonObject();
        c.addProperty("action", action);
        if (target != null && !target.equals("-")) c.addProperty("target", target);
        for (Map.Entry<String, String> f : fields.entrySet()) {
            switch (f.getKey()) {
                case "reason", "duration", "jail" -> c.addProperty(f.getKey(), f.getValue());
                case "actor" -> actor.addProperty("name", f.getValue());
                case "discordId" -> actor.addProperty("discordId", f.getValue());
                case "payload" -> rawPayload = f.getValue();
                default -> payload.addProperty(f.getKey(), f.getValue());
            }
        }
        c.add("actor", actor);
        c.addProperty("payload", rawPayload != null ? rawPayload : GSON.toJson(payload));
        long id;
        synchronized (lock) {
            id = nextId++;
            c.addProperty("id", id);
            queued.add(c);
            out("queued #" + id + " " + GSON.toJson(c));
            lock.notifyAll();
        }
        return id;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        // apiUrl may end in /panel/mc (the mod's default form) or be the bare host.
        String path = ex.getRequestURI().getPath().replaceFirst("^/panel/mc(?=/)", "");
        try {
            if (!key.equals(ex.getRequestHeaders().getFirst("X-Mc-Key"))) {
                out("refused " + method + " " + path + ": bad X-Mc-Key (401)");
                reply(ex, 401, error("bad key"));
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String server = ex.getRequestHeaders().getFirst("X-Mc-Server");
            switch (method + " " + path) {
                case "POST /ingest" -> {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    reply(ex, 200, ingest(JsonParser.parseString(body).getAsJsonObject()));
                }
                case "GET /commands" -> {
                    int wait = Math.min(60, Integer.parseInt(q.getOrDefault("wait", "0")));
                    JsonArray cmds = take(wait);
                    if (!cmds.isEmpty()) {
                        out("delivered " + cmds.size() + " command(s) to server " + q.getOrDefault("server", server));
                    }
                    JsonObject o = new JsonObject();
                    o.add("commands", cmds);
                    o.addProperty("staffVersion", staffVersion());
                    reply(ex, 200, o);
                }
                case "GET /cosmetics/catalog" -> reply(ex, 200, catalog());
                case "GET /staff-groups" -> reply(ex, 200, staffGroups(q.get("scope")));
                default -> {
                    out("not found " + method + " " + path);
                    reply(ex, 404, error("not found"));
                }
            }
        } catch (Exception e) {
            out("error " + method + " " + path + ": " + e);
            try { reply(ex, 400, error(String.valueOf(e.getMessage()))); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    private JsonObject ingest(JsonObject body) throws IOException {
        JsonArray events = body.has("events") ? body.getAsJsonArray("events") : new JsonArray();
        out("batch of " + events.size() + " event(s) from server " + str(body, "server"));
        StringBuilder lines = new StringBuilder();
        for (JsonElement el : events) {
            JsonObject e = el.getAsJsonObject();
            String json = GSON.toJson(e);
            out("ingest " + str(e, "kind") + " " + json);
            lines.append(json).append('\n');
            received.add(e);
            if ("ack".equals(str(e, "kind"))) ack(e);
        }
        synchronized (this) {
            Files.writeString(dir.resolve("received.jsonl"), lines, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("accepted", events.size());
        return o;
    }

    private void ack(JsonObject e) {
        long id = e.get("id").getAsLong();
        JsonObject c;
        synchronized (lock) { c = waiting.remove(id); }
        String what = c == null ? "(no such command waiting)"
                : str(c, "action") + (c.has("target") ? " " + str(c, "target") : "");
        out("ack #" + id + " " + (e.get("ok").getAsBoolean() ? "ok" : "failed") + " " + what + ": " + str(e, "message"));
    }

    /** Holds up to wait seconds for a queued command; hands out everything queued, each once. */
    private JsonArray take(int wait) throws InterruptedException {
        long end = System.currentTimeMillis() + wait * 1000L;
        JsonArray out = new JsonArray();
        synchronized (lock) {
            while (queued.isEmpty() && running) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                lock.wait(left);
            }
            while (!queued.isEmpty()) {
                JsonObject c = queued.poll();
                waiting.put(c.get("id").getAsLong(), c);
                out.add(c);
            }
        }
        return out;
    }

    private JsonObject catalog() throws IOException {
        JsonElement f = readJson("catalog.json");
        JsonArray src = f.isJsonArray() ? f.getAsJsonArray() : arr(f.getAsJsonObject(), "presets");
        JsonArray presets = new JsonArray();
        for (JsonElement el : src) {
            JsonObject p = el.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("id", p.get("id"));
            o.add("skinKey", p.get("skinKey"));
            o.add("name", p.get("name"));
            presets.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("presets", presets);
        out("catalog " + presets.size() + " preset(s)");
        return o;
    }

    private JsonObject staffGroups(String scope) throws IOException {
        JsonObject f = readJson("staff-groups.json").getAsJsonObject();
        JsonArray members = new JsonArray();
        for (JsonElement el : arr(f, "members")) {
            JsonObject m = el.getAsJsonObject();
            // A member with a scope belongs to that scope only; one without belongs to every scope.
            String s = str(m, "scope");
            if (s != null && !s.equals(scope)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("nick", str(m, "nick"));
            o.addProperty("group", str(m, "group"));
            o.addProperty("roleName", m.has("roleName") ? str(m, "roleName") : str(m, "group"));
            members.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("version", staffVersion());
        o.add("managed", arr(f, "managed"));
        o.add("members", members);
        o.add("removed", arr(f, "removed"));
        out("staff-groups scope=" + scope + " version=" + str(o, "version") + " members=" + members.size());
        return o;
    }

    private String staffVersion() throws IOException {
        String v = str(readJson("staff-groups.json").getAsJsonObject(), "version");
        return v == null ? "" : v;
    }

    /** A data file as JSON; a missing one is an empty object. */
    private JsonElement readJson(String name) throws IOException {
        Path p = dir.resolve(name);
        if (!Files.exists(p)) return new JsonObject();
        return JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8));
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o;
    }

    private static void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    // ------------------------------------------------------------------ one port: the router

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = front.accept();
                daemon(() -> route(s), "site-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the request head, then pipes the connection to the HTTP or the WebSocket server. */
    private void route(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, tail = 0;
            while (tail != 0x0d0a0d0a && (b = in.read()) != -1) {
                head.write(b);
                tail = (tail << 8) | b;
            }
            if (head.size() == 0) return;
            boolean ws = UPGRADE.matcher(head.toString(StandardCharsets.ISO_8859_1)).find();
            int port = ws ? voice.getPort() : http.getAddress().getPort();
            try (Socket up = new Socket(InetAddress.getLoopbackAddress(), port)) {
                up.getOutputStream().write(head.toByteArray());
                Thread back = daemon(() -> {
                    pipe(up, client);
                    try { client.close(); } catch (IOException ignored) {}
                }, "site-pipe");
                back.start();
                pipe(in, up);
                up.shutdownOutput();
                back.join();
            }
        } catch (Exception ignored) {
            // the connection ends
        }
    }

    private static void pipe(Socket from, Socket to) {
        try { pipe(from.getInputStream(), to); } catch (IOException ignored) {}
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // closed
        }
    }

    // ------------------------------------------------------------------ voice WebSocket

    private final class Voice extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Voice(InetSocketAddress addr) {
            super(addr);
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                ClientHandshake req) throws InvalidDataException {
            String path = req.getResourceDescriptor().split("\\?")[0];
            if (!path.endsWith(VOICE_PATH)) {
                out("voice refused: path " + path);
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "not found");
            }
            if (!key.equals(req.getFieldValue("X-Mc-Key"))) {
                out("voice refused: bad X-Mc-Key");
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "bad key");
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, req);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake hs) {
            voiceConn = conn;
            out("voice connected server=" + hs.getFieldValue("X-Mc-Server"));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (voiceConn == conn) voiceConn = null;
            out("voice closed " + code + " " + reason);
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            try {
                JsonObject m = JsonParser.parseString(text).getAsJsonObject();
                voiceReceived.add(m);
                out("voice " + str(m, "type") + " " + GSON.toJson(m));
            } catch (Exception e) {
                out("voice bad text " + text);
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer b) {
            // From the mod: session int, speaker int, opus bytes.
            int n = b.remaining();
            out("voice frame " + n + " bytes" + (n >= 8
                    ? " session=" + b.getInt(b.position()) + " speaker=" + b.getInt(b.position() + 4) : ""));
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            out("voice error " + e);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private void voiceCommand(List<String> w) {
        WebSocket ws = voiceConn;
        String sub = w.isEmpty() ? "" : w.get(0);
        if (ws == null || !ws.isOpen()) {
            out("voice: no link connected");
            return;
        }
        JsonObject m = new JsonObject();
        m.addProperty("type", sub);
        switch (sub) {
            case "start" -> {
                if (w.size() < 2) { out("usage: voice start call <player> | group <groupId> | broadcast"); return; }
                String mode = w.get(1);
                int id;
                synchronized (lock) { id = nextSession++; lastSession = id; }
                m.addProperty("id", id);
                m.addProperty("mode", mode);
                if (w.size() > 2 && mode.equals("call")) m.addProperty("player", w.get(2));
                if (w.size() > 2 && mode.equals("group")) m.addProperty("group", w.get(2));
                if (w.size() > 3) m.addProperty("staff", String.join(" ", w.subList(3, w.size())));
            }
            case "stop" -> m.addProperty("id", w.size() > 1 ? Integer.parseInt(w.get(1)) : lastSession);
            case "groups" -> {
                synchronized (lock) { m.addProperty("req", nextReq++); }
            }
            case "audio" -> {
                // To the mod: session int, then opus bytes.
                int n = w.size() > 1 ? Integer.parseInt(w.get(1)) : 0;
                int session = w.size() > 2 ? Integer.parseInt(w.get(2)) : lastSession;
                ByteBuffer b = ByteBuffer.allocate(4 + n).putInt(session);
                for (int i = 0; i < n; i++) b.put((byte) i);
                ws.send(b.flip());
                out("voice sent frame " + (4 + n) + " bytes session=" + session);
                return;
            }
            default -> { out("usage: voice start|stop|groups|audio ..."); return; }
        }
        ws.send(GSON.toJson(m));
        out("voice sent " + GSON.toJson(m));
    }

    // ------------------------------------------------------------------ console

    /** Runs one operator line; false on quit. */
    public boolean console(String line) {
        List<String> w = words(line);
        if (w.isEmpty()) return true;
        try {
            switch (w.get(0)) {
                case "cmd" -> {
                    if (w.size() < 3) { out("usage: cmd <action> <target|-> [key=value ...]"); break; }
                    Map<String, String> fields = new LinkedHashMap<>();
                    for (String kv : w.subList(3, w.size())) {
                        int i = kv.indexOf('=');
                        if (i > 0) fields.put(kv.substring(0, i), kv.substring(i + 1));
                        else out("ignored (not key=value): " + kv);
                    }
                    queue(w.get(1), w.get(2), fields);
                }
                case "list" -> {
                    List<JsonObject> l = w.size() > 1 ? received(w.get(1)) : received();
                    for (JsonObject e : l) out("  " + str(e, "kind") + " " + GSON.toJson(e));
                    out(l.size() + " event(s)");
                }
                case "pending" -> {
                    synchronized (lock) {
                        for (JsonObject c : queued) out("  #" + c.get("id") + " queued " + GSON.toJson(c));
                        for (JsonObject c : waiting.values()) out("  #" + c.get("id") + " delivered, no ack yet " + GSON.toJson(c));
                        out(queued.size() + " queued, " + waiting.size() + " awaiting ack");
                    }
                }
                case "voice" -> voiceCommand(w.subList(1, w.size()));
                case "quit" -> { return false; }
                default -> out("commands: cmd, list [kind], pending, voice start|stop|groups|audio, quit");
            }
        } catch (Exception e) {
            out("error: " + e);
        }
        return true;
    }

    /**
     * Splits on spaces. A quote (" or ') at the start of a word or right after '=' keeps spaces up to
     * the same quote before a space or the end; other quotes are literal, so payload={"a":"b"} works.
     */
    private static List<String> words(String line) {
        List<String> w = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        boolean any = false;
        String t = line.trim();
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            boolean atEnd = i + 1 == t.length() || t.charAt(i + 1) == ' ';
            if (quote == 0 && (ch == '"' || ch == '\'') && (!any || cur.charAt(cur.length() - 1) == '=')) {
                quote = ch;
                any = true;
            } else if (quote != 0 && ch == quote && atEnd) {
                quote = 0;
            } else if (ch == ' ' && quote == 0) {
                if (any) w.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(ch);
                any = true;
            }
        }
        if (any) w.add(cur.toString());
        return w;
    }

    private void out(String s) {
        System.out.println(s);
        synchronized (log) {
            log.add(s);
            log.notifyAll();
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public static void main(String[] args) throws Exception {
        int port = 6065;
        String dir = "site-data", key = standin.Start.API_KEY;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--dir" -> dir = args[i + 1];
                case "--key" -> key = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        SiteStandIn site = start(port, Path.of(dir), key);
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (!site.console(line)) {
                site.stop();
                return;
            }
        }
        site.out("console closed; serving until stopped");
        new CountDownLatch(1).await();
    }
}
