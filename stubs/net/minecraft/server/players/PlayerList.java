// Stand-in for Minecraft's PlayerList (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players online (in join order), logins and logouts (player data in world/playerdata), and the op list (ops.json). */
public class PlayerList {
    private static final Path OPS_FILE = Path.of("ops.json");

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new LinkedHashMap<>();
    /** uuid -> op level (1..4), with the names kept for ops.json. */
    private final Map<UUID, Integer> ops = new LinkedHashMap<>();
    private final Map<UUID, String> opNames = new LinkedHashMap<>();
    /** Vanilla ban lists, in memory (filled by the stand-in's own ban and ban-ip commands). */
    private final Map<UUID, String> bans = new LinkedHashMap<>();
    private final Set<String> ipBans = new LinkedHashSet<>();
    private final int maxPlayers = 20;
    private int nextPort = 50000;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        loadOps();
    }

    /** The login check; a non-null answer refuses the login and is the disconnect screen. */
    public Component canPlayerLogin(SocketAddress address, GameProfile profile) {
        if (bans.containsKey(profile.getId())) return Component.literal("You are banned from this server.");
        if (address instanceof InetSocketAddress inet && ipBans.contains(inet.getAddress().getHostAddress())) {
            return Component.literal("Your IP address is banned from this server.");
        }
        if (players.size() >= maxPlayers && !isOp(profile)) return Component.literal("The server is full!");
        return null;
    }

    /**
     * Host-only: a client named {@code name} connects from {@code ip} (offline-mode UUID). Refused logins print
     * the disconnect screen and give null; otherwise usercache.json is written, the player is placed where it was
     * saved (world/playerdata) or at the overworld spawn, "joined the game" is broadcast and PlayerLoggedInEvent posted.
     */
    public ServerPlayer login(String name, String ip) {
        GameProfile profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        SocketAddress address;
        try {
            address = new InetSocketAddress(InetAddress.getByAddress(ip, parseIp(ip)), nextPort++);
        } catch (UnknownHostException e) {
            MinecraftServer.print("[" + name + "] disconnect: bad address " + ip);
            return null;
        }
        Component refusal = canPlayerLogin(address, profile);
        if (refusal != null) {
            MinecraftServer.print("[" + name + "] disconnect: " + refusal.getString());
            return null;
        }
        ServerPlayer old = getPlayer(profile.getId());
        if (old != null) old.connection.disconnect(Component.literal("You logged in from another location"));
        GameProfileCache cache = server.getProfileCache();
        if (cache != null) cache.add(profile);
        CompoundTag saved = readPlayerData(profile.getId());
        ServerLevel level = saved == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(saved.getString("Dimension"))));
        if (level == null) level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (saved != null) player.load(saved);
        player.connection = new ServerGamePacketListenerImpl(server, player, address);
        broadcastSystemMessage(Component.literal(name + " joined the game"), false);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * Host-only (the client's respawn after death): as vanilla, a new player object for the same profile takes the
     * old one's connection and place in the list, at the overworld spawn, and PlayerRespawnEvent is posted for it.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
        old.serverLevel().removeEntity(old);
        old.remove(Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.connection = old.connection;
        player.connection.player = player;
        player.restoreFrom(old, keepEverything);
        player.setId(old.getId());
        players.set(players.indexOf(old), player);
        playersByUUID.put(player.getUUID(), player);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    // The bytes of an IPv4 or IPv6 literal (never a name lookup).
    private static byte[] parseIp(String ip) throws UnknownHostException {
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !ip.contains(":")) throw new UnknownHostException(ip);
        return InetAddress.getByName(ip).getAddress();
    }

    private Path playerDataFile(UUID id) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
    }

    private CompoundTag readPlayerData(UUID id) {
        Path file = playerDataFile(id);
        if (!Files.exists(file)) return null;
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes world/playerdata/<uuid>.dat (position, dimension, game mode, inventory, XP). */
    public void save(ServerPlayer player) {
        try {
            Path file = playerDataFile(player.getUUID());
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Posts PlayerLoggedOutEvent, saves the player and takes it out of the list and its level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.serverLevel().removeEntity(player);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) playersByUUID.remove(player.getUUID());
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new);
    }

    /** Every player gets the text (as chat or action bar); the console log shows "[server] text". */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        MinecraftServer.print("[server] " + message.getString());
        for (ServerPlayer p : List.copyOf(players)) p.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : List.copyOf(players)) p.connection.send(packet);
    }

    /** Host-only: banned UUIDs with their names. */
    public Map<UUID, String> getBans() {
        return bans;
    }

    /** Host-only: banned IP addresses. */
    public Set<String> getIpBans() {
        return ipBans;
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    /** Op level of a profile, 0 when not an op. */
    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    /** Host-only (the console's "op" line): sets the op level, 0 removes it; saved to ops.json. */
    public void setOpLevel(GameProfile profile, int level) {
        if (level <= 0) {
            ops.remove(profile.getId());
            opNames.remove(profile.getId());
        } else {
            ops.put(profile.getId(), Math.min(level, 4));
            opNames.put(profile.getId(), profile.getName());
        }
        JsonArray array = new JsonArray();
        for (Map.Entry<UUID, Integer> e : ops.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", e.getKey().toString());
            o.addProperty("name", opNames.get(e.getKey()));
            o.addProperty("level", e.getValue());
            o.addProperty("bypassesPlayerLimit", false);
            array.add(o);
        }
        try {
            Files.writeString(OPS_FILE, array.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void loadOps() {
        if (!Files.exists(OPS_FILE)) return;
        try {
            for (JsonElement el : JsonParser.parseString(Files.readString(OPS_FILE, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                UUID id = UUID.fromString(o.get("uuid").getAsString());
                ops.put(id, o.get("level").getAsInt());
                opNames.put(id, o.get("name").getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
