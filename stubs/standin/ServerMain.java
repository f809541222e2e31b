// The stand-in dedicated server (host stand-in, stubs/): loads ArgonMod, starts the server and runs console lines.
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.maxhenkel.corpse.CorpseStandIn;

import fun.syrarel.argonmod.ArgonMod;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import standin.luckperms.LuckPermsStandIn;
import standin.voice.VoiceChatHost;

/**
 * Run by standin.Start inside its Mixin class loader (or directly, without mixins). The main thread is the
 * server thread: it ticks 20 times a second and runs each console line it is handed by the reader thread.
 *
 * Console lines: join <name> [ip] | leave <name> | <name> /<command> | <name> say <text> | /<command> |
 * tick <n> | op <name> <level> | pos <name> | voice <line for standin.voice.VoiceChatHost> | stop (end of input stops too).
 */
public final class ServerMain {
    private static final long TICK_NANOS = 50_000_000L;
    /** Put in the line queue when standard input ends. */
    private static final String END = new String("end of input");

    private ServerMain() {
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));

        IEventBus modBus = BusBuilder.builder().build();
        new ArgonMod(modBus);
        modBus.post(new RegisterEvent());
        MinecraftServer.print("ArgonMod loaded");
        // the other mods' parts of the stand-in (each does nothing unless that mod counts as loaded)
        LuckPermsStandIn.start();
        CorpseStandIn.start();
        EntityTrace.start();

        MinecraftServer server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        VoiceChatHost.start(server);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        MinecraftServer.print("Server started");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readConsole(lines), "console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            long wait = nextTick - System.nanoTime();
            if (wait <= 0) {
                tick(server);
                // after a long pause (a slow line) the clock restarts instead of catching up
                nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime() - 20 * TICK_NANOS);
                continue;
            }
            String line = lines.poll(wait, TimeUnit.NANOSECONDS);
            if (line == null) continue;
            if (line == END || line.trim().equals("stop")) break;
            run(server, line.trim());
        }
        server.stopServer();
        MinecraftServer.print("Server stopped");
        System.exit(0);
    }

    private static void readConsole(BlockingQueue<String> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) lines.add(line);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lines.add(END);
    }

    private static void tick(MinecraftServer server) {
        try {
            server.tickServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One console line, on the server thread; a failure is reported and the server goes on. */
    private static void run(MinecraftServer server, String line) {
        try {
            runLine(server, line);
        } catch (Exception e) {
            System.err.println("error in line: " + line);
            e.printStackTrace();
        }
    }

    private static void runLine(MinecraftServer server, String line) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        } else if (w[0].equals("join") && (w.length == 2 || w.length == 3)) {
            server.getPlayerList().login(w[1], w.length == 3 ? w[2] : "127.0.0.1");
        } else if (w[0].equals("leave") && w.length == 2) {
            ServerPlayer p = player(server, w[1]);
            if (p != null) p.connection.onDisconnect();
        } else if (w[0].equals("tick") && w.length == 2 && w[1].matches("\\d+")) {
            int n = Integer.parseInt(w[1]);
            for (int i = 0; i < n; i++) tick(server);
            MinecraftServer.print("ticked " + n);
        } else if (w[0].equals("op") && w.length == 3 && w[2].matches("\\d")) {
            op(server, w[1], Integer.parseInt(w[2]));
        } else if (w[0].equals("pos") && w.length == 2) {
            ServerPlayer p = player(server, w[1]);
            if (p != null) p.show("pos", p.level().dimension().location() + " " + p.getX() + " " + p.getY() + " " + p.getZ());
        } else if (w[0].equals("voice") && w.length >= 2) {
            if (!VoiceChatHost.command(line.substring(6).trim())) MinecraftServer.print("unknown line: " + line);
        } else if (w.length >= 2 && w[1].startsWith("/")) {
            ServerPlayer p = player(server, w[0]);
            if (p != null) {
                String command = line.substring(line.indexOf('/'));
                server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
            }
        } else if (w.length >= 3 && w[1].equals("say")) {
            ServerPlayer p = player(server, w[0]);
            if (p != null) chat(server, p, line.substring(w[0].length()).trim().substring(3).trim());
        } else {
            MinecraftServer.print("unknown line: " + line);
        }
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) MinecraftServer.print("unknown player: " + name);
        return p;
    }

    /** Chat: ServerChatEvent first; unless cancelled everyone sees "<name> text". */
    private static void chat(MinecraftServer server, ServerPlayer player, String text) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
        if (event.isCanceled()) return;
        server.getPlayerList().broadcastSystemMessage(Component.literal(
                "<" + player.getGameProfile().getName() + "> " + event.getMessage().getString()), false);
    }

    /** Sets the op level of a name (online or not); 0 removes it. */
    private static void op(MinecraftServer server, String name, int level) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        GameProfile profile = online != null ? online.getGameProfile()
                : new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        server.getPlayerList().setOpLevel(profile, level);
        MinecraftServer.print(level > 0 ? "Made " + profile.getName() + " a server operator (level " + level + ")"
                : "Made " + profile.getName() + " no longer a server operator");
    }
}
