// Stand-in for Minecraft's MinecraftServer (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The dedicated server of the stand-in: world folder "world" with the overworld, the nether and the end,
 * the player list, the command tree and the tick. The thread that creates it is the server thread.
 */
public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Path worldPath = Path.of("world");
    private final GameProfileCache profileCache = new GameProfileCache(Path.of("usercache.json"));
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private int tickCount;
    private final long[] tickTimesNanos = new long[100];

    public MinecraftServer() {
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
        playerList = new PlayerList(this);
    }

    /** Host-only: one line of output (line breaks in texts are written as \n). */
    public static synchronized void print(String line) {
        System.out.println(line.replace("\r", "").replace("\n", "\\n"));
    }

    // ---- threads ----

    /** Runs the task now on the server thread, otherwise at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Host-only: one game tick — queued tasks, the levels' entities, then ServerTickEvent.Post. */
    public void tickServer() {
        long start = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    public long getAverageTickTimeNanos() {
        long sum = 0;
        for (long t : tickTimesNanos) sum += t;
        return sum / tickTimesNanos.length;
    }

    /** Host-only: ServerStoppingEvent, then every player is disconnected. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) {
            p.connection.disconnect(Component.literal("Server closed"));
        }
    }

    // ---- world ----

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public String getServerVersion() {
        return "1.21.1";
    }

    // ---- players ----

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public String[] getPlayerNames() {
        return playerList.getPlayerNamesArray();
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** The op level of a profile (0 for players who are not ops). */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    // ---- commands and the console ----

    public Commands getCommands() {
        return commands;
    }

    /** The console as a command source: op level 4. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, "Server");
    }

    /** A message to the console. */
    public void sendSystemMessage(Component message) {
        print("[console] " + message.getString());
    }
}
