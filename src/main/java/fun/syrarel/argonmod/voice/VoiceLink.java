/*
 * Keeps one outbound WebSocket from the game server to the site's voice endpoint, switched on and
 * off by start and stop. One scheduled task reconnects every few seconds while no socket is open,
 * and another sends keep-alive pings. A drain loop sends queued text and audio one message at a
 * time. Incoming text goes to VoiceManager as JSON signals and incoming binary as session-tagged
 * Opus. The socket field doubles as the connected flag: onOpen sets it, and stop or lost clears
 * it.
 */
package fun.syrarel.argonmod.voice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fun.syrarel.argonmod.core.ModConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Outbound MC-server -> site voice WebSocket. */
public final class VoiceLink {
  private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
  private static final Gson GSON = new Gson();
  /**
   * Upper bound on audio frames waiting in the outbox; text messages are not counted.
   */
  private static final int MAX_PENDING = 200;
  private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
  private static final LinkedBlockingQueue<Object> outbox = new LinkedBlockingQueue<>();
  private static final AtomicInteger pendingAudio = new AtomicInteger();
  private static ScheduledExecutorService exec;
  private static volatile WebSocket socket;
  private static volatile boolean running;
  private static volatile boolean connecting;

  private VoiceLink() {}

  public static synchronized void start() {
    ModConfig c = ModConfig.get();
    // Repeated starts are ignored while running. A missing URL or a key shorter than 32 characters
    // leaves the link off.
    if (running || c.apiUrl == null || c.apiUrl.isBlank() || c.apiKey == null || c.apiKey.length() < 32) return;
    running = true;
    // Two threads: drain blocks one of them for good, so the reconnect and ping tasks share the
    // other.
    exec = Executors.newScheduledThreadPool(2, r -> {
      Thread t = new Thread(r, "ArgonMod-Voice");
      t.setDaemon(true);
      return t;
    });
    exec.scheduleWithFixedDelay(VoiceLink::connectIfNeeded, 1, 5, TimeUnit.SECONDS);
    exec.scheduleWithFixedDelay(() -> sendText(json("ping")), 25, 25, TimeUnit.SECONDS);
    exec.execute(VoiceLink::drain);
  }

  public static synchronized void stop() {
    running = false;
    WebSocket ws = socket;
    socket = null;
    // socket is cleared first, so the onClose that follows looks stale to lost, and onLinkLost is
    // not called.
    if (ws != null) ws.sendClose(1000, "stop");
    // shutdownNow interrupts the thread blocked in outbox.take, which ends drain.
    if (exec != null) { exec.shutdownNow(); exec = null; }
    outbox.clear();
  }

  public static boolean connected() { return socket != null; }

  public static JsonObject json(String type) {
    JsonObject o = new JsonObject();
    o.addProperty("type", type);
    return o;
  }

  public static void sendText(JsonObject message) {
    // Messages sent while disconnected are dropped, not kept for a later connection.
    if (socket != null) outbox.offer(GSON.toJson(message));
  }

  public static void sendAudio(int session, int speaker, byte[] opus) {
    // New frames are dropped once more than MAX_PENDING are queued; frames already queued stay.
    if (socket == null || pendingAudio.get() > MAX_PENDING) return;
    ByteBuffer b = ByteBuffer.allocate(8 + opus.length);
    // The layout is two big-endian ints followed by the Opus bytes, so 60 Opus bytes make a
    // 68-byte frame; flip readies the buffer for reading.
    b.putInt(session).putInt(speaker).put(opus).flip();
    pendingAudio.incrementAndGet();
    outbox.offer(b);
  }

  private static void drain() {
    while (running) {
      try {
        Object item = outbox.take();
        WebSocket ws = socket;
        if (item instanceof ByteBuffer b) {
          pendingAudio.decrementAndGet();
          // join waits for each send to finish, because the JDK WebSocket rejects a new send while
          // one is pending. The counter drops even when a frame is discarded for lack of a socket.
          if (ws != null) ws.sendBinary(b, true).join();
        } else if (ws != null) {
          ws.sendText((String) item, true).join();
        }
      } catch (InterruptedException e) {
        return;
      } catch (Exception e) {
        LOGGER.debug("[ArgonMod] Voice send failed: {}", e.getMessage());
      }
    }
  }

  private static void connectIfNeeded() {
    if (!running || socket != null || connecting) return;
    connecting = true;
    ModConfig c = ModConfig.get();
    // A URL ending in /panel/mc, with or without a slash, loses that suffix and any trailing
    // slashes. Replacing the leading http turns http into ws and https into wss.
    String base = c.apiUrl.replaceAll("/panel/mc/?$", "").replaceAll("/+$", "");
    URI uri = URI.create(base.replaceFirst("^http", "ws") + "/panel/ws/voice-mod");
    HTTP.newWebSocketBuilder()
        .header("X-Mc-Key", c.apiKey)
        .header("X-Mc-Server", c.serverId)
        .connectTimeout(Duration.ofSeconds(5))
        .buildAsync(uri, new Listener())
        .whenComplete((ws, error) -> {
          // Cleared on success and on failure, so the next scheduled check can retry; socket
          // itself is set in onOpen, not here.
          connecting = false;
          if (error != null) LOGGER.debug("[ArgonMod] Voice link: {}", error.getMessage());
        });
  }

  private static final class Listener implements WebSocket.Listener {
    private final StringBuilder text = new StringBuilder();
    private ByteBuffer binary = ByteBuffer.allocate(0);

    @Override public void onOpen(WebSocket ws) {
      socket = ws;
      LOGGER.info("[ArgonMod] Голосовой канал с сайтом подключён");
      JsonObject hello = json("hello");
      hello.addProperty("voice", VoiceManager.bridgeReady());
      ws.sendText(GSON.toJson(hello), true);
      // Each request(1) asks for one more message; without it the listener stops receiving.
      ws.request(1);
    }

    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
      // Fragments accumulate until the last one arrives; malformed JSON is logged and dropped
      // without closing the link.
      text.append(data);
      if (last) {
        String s = text.toString();
        text.setLength(0);
        try { VoiceManager.onSignal(JsonParser.parseString(s).getAsJsonObject()); } catch (Exception e) { LOGGER.warn("[ArgonMod] Voice signal error: {}", e.getMessage()); }
      }
      ws.request(1);
      return null;
    }

    @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
      // Each fragment copies everything gathered so far into a new buffer.
      ByteBuffer joined = ByteBuffer.allocate(binary.remaining() + data.remaining());
      joined.put(binary).put(data).flip();
      binary = joined;
      if (last) {
        ByteBuffer b = binary;
        binary = ByteBuffer.allocate(0);
        // Messages of four bytes or fewer carry no audio and are dropped. The first int is the
        // session id and the rest is Opus.
        if (b.remaining() > 4) {
          int session = b.getInt();
          byte[] opus = new byte[b.remaining()];
          b.get(opus);
          VoiceManager.onAudioFromSite(session, opus);
        }
      }
      ws.request(1);
      return null;
    }

    @Override public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) { lost(ws); return null; }
    @Override public void onError(WebSocket ws, Throwable error) { lost(ws); }

    private void lost(WebSocket ws) {
      // Callbacks from a socket that is no longer current are ignored, so a late close cannot tear
      // down a newer link.
      if (socket != ws) return;
      socket = null;
      // Queued messages are thrown away rather than sent on a later connection.
      outbox.clear();
      pendingAudio.set(0);
      LOGGER.info("[ArgonMod] Голосовой канал с сайтом закрыт");
      VoiceManager.onLinkLost();
    }
  }
}
