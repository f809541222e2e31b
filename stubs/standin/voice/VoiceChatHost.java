// Stand-in for the Simple Voice Chat mod itself (host stand-in, stubs/): loads @ForgeVoicechatPlugin classes, serves its API.
package standin.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class VoiceChatHost {
    private static final String PLUGIN_DESC = "L" + ForgeVoicechatPlugin.class.getName().replace('.', '/') + ";";
    /** Simple Voice Chat's default voice distance in blocks. */
    private static final double DISTANCE = 48.0;

    private static MinecraftServer server;
    private static final ServerApi API = new ServerApi();
    private static final Map<UUID, Conn> CONNECTIONS = new LinkedHashMap<>();
    private static final Map<UUID, VGroup> GROUPS = new LinkedHashMap<>();
    private static final List<Channel> CHANNELS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<MicrophonePacketEvent>> MIC_HANDLERS = new CopyOnWriteArrayList<>();
    private static final List<Heard> HEARD = new CopyOnWriteArrayList<>();

    /** One frame a player heard: from a player's microphone or from a static channel. */
    public record Heard(String listener, String source, int bytes) {}

    private VoiceChatHost() {}

    /** Called by the start: with the voicechat mod loaded, finds and starts the plugins. */
    public static void start(MinecraftServer minecraftServer) throws Exception {
        server = minecraftServer;
        if (!ModList.get().isLoaded("voicechat")) return;
        // A player who leaves the server leaves voice chat too.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> disconnect(e.getEntity().getUUID()));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : findPlugins()) {
            VoicechatPlugin plugin = (VoicechatPlugin) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
            plugin.initialize(API);
            plugin.registerEvents(new Registration());
            System.out.println("[voice] plugin " + plugin.getPluginId() + " loaded (" + name + ")");
        }
    }

    /** Names of the classes on the class path annotated with @ForgeVoicechatPlugin. */
    static List<String> findPlugins() throws IOException {
        List<String> out = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Path.of(entry);
            if (Files.isDirectory(path)) {
                try (Stream<Path> files = Files.walk(path)) {
                    for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        if (annotated(Files.readAllBytes(f))) out.add(className(path.relativize(f).toString().replace(File.separatorChar, '/')));
                    }
                }
            } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                try (JarFile jar = new JarFile(path.toFile())) {
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        JarEntry je = en.nextElement();
                        if (!je.getName().endsWith(".class") || je.getName().startsWith("META-INF/")) continue;
                        try (InputStream in = jar.getInputStream(je)) {
                            if (annotated(in.readAllBytes())) out.add(className(je.getName()));
                        }
                    }
                }
            }
        }
        return out;
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('/', '.');
    }

    private static boolean annotated(byte[] bytes) {
        // Only classes whose constant pool names the annotation are read with ASM.
        if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(PLUGIN_DESC)) return false;
        boolean[] found = {false};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (PLUGIN_DESC.equals(descriptor)) found[0] = true;
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }

    // ---- host-only controls (the console) ----

    /** The player's voice client connects. */
    public static synchronized void connect(ServerPlayer player) {
        Conn c = CONNECTIONS.computeIfAbsent(player.getUUID(), u -> new Conn(u, player.getGameProfile().getName()));
        c.connected = true;
        System.out.println("[voice] " + c.name + " connected");
    }

    public static void disconnect(ServerPlayer player) {
        disconnect(player.getUUID());
    }

    /** The player's voice client goes away: out of the group, channels to it closed. */
    public static synchronized void disconnect(UUID uuid) {
        Conn c = CONNECTIONS.get(uuid);
        if (c == null || !c.connected) return;
        leaveGroup(c);
        c.connected = false;
        for (Channel ch : CHANNELS) {
            if (ch.owner == c) ch.closed = true;
        }
        System.out.println("[voice] " + c.name + " disconnected");
    }

    /** The player turns voice chat off (true) or on again (false) in the client. */
    public static synchronized void setDisabled(ServerPlayer player, boolean disabled) {
        Conn c = CONNECTIONS.get(player.getUUID());
        if (c != null) c.disabled = disabled;
    }

    /** Joins the group of that name, creating it when there is none. Null when the player is not connected. */
    public static synchronized Group joinGroup(ServerPlayer player, String groupName, String password) {
        Conn c = CONNECTIONS.get(player.getUUID());
        if (c == null || !c.connected) return null;
        // An existing group of that name is joined without comparing the password, unlike Simple
        // Voice Chat, which turns away a wrong password for a protected group.
        VGroup g = null;
        for (VGroup x : GROUPS.values()) {
            if (x.name.equals(groupName)) g = x;
        }
        if (g == null) {
            g = new VGroup(UUID.randomUUID(), groupName, password);
            GROUPS.put(g.id, g);
            System.out.println("[voice] group " + groupName + " created (" + g.id + ")");
        }
        leaveGroup(c);
        c.group = g;
        System.out.println("[voice] " + c.name + " joined group " + groupName);
        return g;
    }

    public static synchronized void leaveGroup(ServerPlayer player) {
        Conn c = CONNECTIONS.get(player.getUUID());
        if (c != null) leaveGroup(c);
    }

    private static void leaveGroup(Conn c) {
        VGroup g = c.group;
        if (g == null) return;
        c.group = null;
        System.out.println("[voice] " + c.name + " left group " + g.name);
        // A group without members dissolves.
        if (CONNECTIONS.values().stream().noneMatch(x -> x.group == g)) {
            GROUPS.remove(g.id);
            System.out.println("[voice] group " + g.name + " dissolved");
        }
    }

    /**
     * A microphone frame from the player: posted to the plugins as MicrophonePacketEvent; unless one
     * cancels it, heard by the player's group, or without a group by ungrouped players within 48 blocks.
     * Returns false when the player is not connected or a plugin cancelled the frame.
     */
    public static boolean mic(ServerPlayer player, byte[] opus) {
        Conn c;
        synchronized (VoiceChatHost.class) {
            c = CONNECTIONS.get(player.getUUID());
        }
        if (c == null || !c.connected || c.disabled) {
            System.out.println("[voice] " + player.getGameProfile().getName() + " is not connected to voice");
            return false;
        }
        MicEvent event = new MicEvent(c, opus);
        for (Consumer<MicrophonePacketEvent> h : MIC_HANDLERS) h.accept(event);
        if (event.cancelled) {
            System.out.println("[voice] " + c.name + "'s frame of " + opus.length + " bytes was taken by a plugin");
            return false;
        }
        List<Conn> listeners = new ArrayList<>();
        synchronized (VoiceChatHost.class) {
            for (Conn o : CONNECTIONS.values()) {
                if (o == c || !o.connected || o.disabled) continue;
                if (c.group != null ? o.group == c.group : o.group == null && near(player, o.uuid)) listeners.add(o);
            }
        }
        for (Conn o : listeners) hear(o, c.name, opus.length);
        return true;
    }

    private static boolean near(ServerPlayer speaker, UUID other) {
        ServerPlayer o = server.getPlayerList().getPlayer(other);
        return o != null && o.level() == speaker.level() && o.distanceToSqr(speaker) <= DISTANCE * DISTANCE;
    }

    private static void hear(Conn listener, String source, int bytes) {
        HEARD.add(new Heard(listener.name, source, bytes));
        System.out.println("[voice] " + listener.name + " hears " + bytes + " bytes from " + source);
    }

    /** One line per static channel: targets, frames and bytes it sent. */
    public static List<String> channelReport() {
        List<String> out = new ArrayList<>();
        for (Channel ch : CHANNELS) {
            List<String> names = new ArrayList<>();
            synchronized (ch) {
                for (Conn t : ch.targets) names.add(t.name);
            }
            out.add("[voice] channel " + ch.id + (ch.closed ? " (closed)" : "") + " targets " + names
                    + " frames " + ch.frames + " bytes " + ch.bytes);
        }
        return out;
    }

    /** Console line after "voice ": connect|disconnect|enable|disable <name>, group <name> <group> [password],
     *  leave <name>, mic <name> <byte count|text>, groups, channels. False when the line is not understood. */
    public static boolean command(String line) {
        String[] a = line.trim().split("\\s+", 4);
        if (a.length == 1) {
            switch (a[0]) {
                case "groups" -> {
                    synchronized (VoiceChatHost.class) {
                        for (VGroup g : GROUPS.values()) {
                            List<String> members = new ArrayList<>();
                            for (Conn c : CONNECTIONS.values()) if (c.group == g) members.add(c.name);
                            System.out.println("[voice] group " + g.name + " " + g.id + " members " + members);
                        }
                    }
                    return true;
                }
                case "channels" -> {
                    channelReport().forEach(System.out::println);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
        ServerPlayer p = server.getPlayerList().getPlayerByName(a[1]);
        if (p == null) {
            System.out.println("[voice] no player " + a[1]);
            return true;
        }
        switch (a[0]) {
            case "connect" -> connect(p);
            case "disconnect" -> disconnect(p);
            case "disable" -> setDisabled(p, true);
            case "enable" -> setDisabled(p, false);
            case "leave" -> leaveGroup(p);
            case "group" -> {
                if (a.length < 3) return false;
                if (joinGroup(p, a[2], a.length > 3 ? a[3] : null) == null) {
                    System.out.println("[voice] " + a[1] + " is not connected to voice");
                }
            }
            case "mic" -> {
                if (a.length < 3) return false;
                String rest = a.length > 3 ? a[2] + " " + a[3] : a[2];
                byte[] data;
                if (rest.matches("\\d+")) {
                    data = new byte[Integer.parseInt(rest)];
                    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
                } else {
                    data = rest.getBytes(StandardCharsets.UTF_8);
                }
                mic(p, data);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // ---- the API objects ----

    private static final class ServerApi implements VoicechatServerApi {
        @Override
        public de.maxhenkel.voicechat.api.ServerLevel fromServerLevel(Object serverLevel) {
            return new Level(serverLevel);
        }

        @Override
        public VoicechatConnection getConnectionOf(UUID playerUuid) {
            synchronized (VoiceChatHost.class) {
                return CONNECTIONS.get(playerUuid);
            }
        }

        @Override
        public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
            return createStaticAudioChannel(channelId, null, null);
        }

        @Override
        public StaticAudioChannel createStaticAudioChannel(UUID channelId, de.maxhenkel.voicechat.api.ServerLevel level,
                                                          VoicechatConnection connection) {
            Channel ch = new Channel(channelId, (Conn) connection);
            if (connection != null) ch.targets.add((Conn) connection);
            CHANNELS.add(ch);
            return ch;
        }

        @Override
        public Group getGroup(UUID groupId) {
            synchronized (VoiceChatHost.class) {
                return GROUPS.get(groupId);
            }
        }

        @Override
        public Collection<Group> getGroups() {
            synchronized (VoiceChatHost.class) {
                return new ArrayList<>(GROUPS.values());
            }
        }
    }

    private record Level(Object serverLevel) implements de.maxhenkel.voicechat.api.ServerLevel {}

    private record Player(UUID uuid) implements de.maxhenkel.voicechat.api.ServerPlayer {
        @Override public UUID getUuid() { return uuid; }
    }

    private record VGroup(UUID id, String name, String password) implements Group {
        @Override public UUID getId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean hasPassword() { return password != null && !password.isEmpty(); }
    }

    private static final class Conn implements VoicechatConnection {
        final UUID uuid;
        final String name;
        volatile boolean connected;
        volatile boolean disabled;
        volatile VGroup group;

        Conn(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override public Group getGroup() { return group; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isDisabled() { return disabled; }
        /**
         * Each call builds a new Player that carries only the UUID, whereas Simple Voice Chat's
         * ServerPlayer also gives access to the Minecraft player entity.
         */
        @Override public de.maxhenkel.voicechat.api.ServerPlayer getPlayer() { return new Player(uuid); }
    }

    private static final class Channel implements StaticAudioChannel {
        final UUID id;
        final Conn owner;
        final Set<Conn> targets = new LinkedHashSet<>();
        volatile boolean bypassGroupIsolation;
        volatile boolean closed;
        int frames;
        long bytes;

        Channel(UUID id, Conn owner) {
            this.id = id;
            this.owner = owner;
        }

        @Override
        public void send(byte[] opusData) {
            if (closed) return;
            List<Conn> to = new ArrayList<>();
            synchronized (this) {
                frames++;
                bytes += opusData.length;
                for (Conn t : targets) {
                    // Without the bypass, players in a group hear only their group.
                    if (t.connected && !t.disabled && (bypassGroupIsolation || t.group == null)) to.add(t);
                }
            }
            for (Conn t : to) hear(t, "channel " + id, opusData.length);
        }

        @Override public boolean isClosed() { return closed; }
        @Override public void setBypassGroupIsolation(boolean bypass) { bypassGroupIsolation = bypass; }
        @Override public synchronized void addTarget(VoicechatConnection connection) { targets.add((Conn) connection); }
        @Override public synchronized void clearTargets() { targets.clear(); }
    }

    private static final class Registration implements EventRegistration {
        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
            // The stand-in posts only microphone packets; other events are never fired.
            if (eventClass.isAssignableFrom(MicrophonePacketEvent.class)) {
                MIC_HANDLERS.add((Consumer<MicrophonePacketEvent>) onEvent);
            }
        }
    }

    private static final class MicEvent implements MicrophonePacketEvent {
        final Conn sender;
        final byte[] data;
        boolean cancelled;

        MicEvent(Conn sender, byte[] data) {
            this.sender = sender;
            this.data = data;
        }

        @Override public MicrophonePacket getPacket() { return () -> data; }
        @Override public VoicechatConnection getSenderConnection() { return sender; }
        @Override public boolean isCancellable() { return true; }

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }
    }
}
