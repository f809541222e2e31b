// Data of the LuckPerms stand-in (stubs/): groups and users with their nodes, kept in a JSON file; permission/meta resolution.
package standin.luckperms;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.luckperms.api.util.Tristate;

final class LpStore {

    enum Kind { PERMISSION, INHERITANCE, META }

    /** One node: a permission, a parent group (name) or a meta entry (name = meta key). No contexts, no expiry. */
    record NodeData(Kind kind, String name, String metaValue, boolean value) {
        String key() {
            return switch (kind) {
                case PERMISSION -> name;
                case INHERITANCE -> "group." + name;
                case META -> "meta." + escape(name) + "." + escape(metaValue);
            };
        }

        /** Same node apart from its value. */
        boolean sameSlot(NodeData o) {
            return kind == o.kind && name.equals(o.name) && Objects.equals(metaValue, o.metaValue);
        }
    }

    /** A group (name, weight) or a user (uuid, username); both hold nodes. */
    static final class Holder {
        final boolean group;
        final String name;
        final UUID uuid;
        String username;
        String primary = "default";
        Integer weight;
        final List<NodeData> nodes = new ArrayList<>();
        Object api; // the API object handed out for this holder

        Holder(String groupName) {
            this.group = true;
            this.name = groupName;
            this.uuid = null;
        }

        Holder(UUID uuid, String username) {
            this.group = false;
            this.name = uuid.toString();
            this.uuid = uuid;
            this.username = username;
        }

        int weightOrZero() {
            return weight == null ? 0 : weight;
        }
    }

    final Path file;
    final Path logFile;
    final Map<String, Holder> groups = new LinkedHashMap<>();
    final Map<UUID, Holder> users = new LinkedHashMap<>();
    // Users loaded by UUID but never seen or saved: kept only in memory until saved.
    private final Map<UUID, Holder> pending = new LinkedHashMap<>();

    LpStore(Path file) {
        this.file = file;
        String f = file.getFileName().toString();
        this.logFile = file.resolveSibling((f.endsWith(".json") ? f.substring(0, f.length() - 5) : f) + "-actions.log");
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace(".", "\\.");
    }

    /** Splits on dots not escaped with a backslash, removing the escapes. */
    static List<String> splitKey(String key) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '\\' && i + 1 < key.length()) cur.append(key.charAt(++i));
            else if (c == '.') { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        out.add(cur.toString());
        return out;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- file ----

    synchronized void load() throws IOException {
        groups.clear();
        users.clear();
        JsonObject root = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        if (root.has("groups")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("groups").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Holder g = new Holder(e.getKey().toLowerCase(Locale.ROOT));
                if (o.has("weight")) g.weight = o.get("weight").getAsInt();
                readNodes(g, o);
                groups.put(g.name, g);
            }
        }
        if (root.has("users")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("users").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                // A user may be keyed by UUID or, for convenience, by offline-mode name.
                UUID uuid;
                String name = o.has("name") ? o.get("name").getAsString() : null;
                try {
                    uuid = UUID.fromString(e.getKey());
                } catch (IllegalArgumentException notUuid) {
                    uuid = offlineUuid(e.getKey());
                    if (name == null) name = e.getKey();
                }
                Holder u = new Holder(uuid, name);
                if (o.has("primary")) u.primary = o.get("primary").getAsString().toLowerCase(Locale.ROOT);
                readNodes(u, o);
                users.put(uuid, u);
            }
        }
        // LuckPerms always has the default group.
        groups.computeIfAbsent("default", Holder::new);
    }

    private static void readNodes(Holder h, JsonObject o) {
        for (String list : new String[] {"parents", "groups"}) {
            if (!o.has(list)) continue;
            for (JsonElement g : o.getAsJsonArray(list)) {
                h.nodes.add(new NodeData(Kind.INHERITANCE, g.getAsString().toLowerCase(Locale.ROOT), null, true));
            }
        }
        if (o.has("nodes")) {
            for (Map.Entry<String, JsonElement> n : o.getAsJsonObject("nodes").entrySet()) {
                h.nodes.add(parse(n.getKey(), n.getValue().getAsBoolean()));
            }
        }
        if (o.has("meta")) {
            for (Map.Entry<String, JsonElement> m : o.getAsJsonObject("meta").entrySet()) {
                h.nodes.add(new NodeData(Kind.META, m.getKey(), m.getValue().getAsString(), true));
            }
        }
    }

    /** A node from its key, the way LuckPerms reads keys: group.<name>, meta.<key>.<value>, else a permission. */
    static NodeData parse(String key, boolean value) {
        if (key.startsWith("group.")) {
            return new NodeData(Kind.INHERITANCE, key.substring(6).toLowerCase(Locale.ROOT), null, value);
        }
        if (key.startsWith("meta.")) {
            List<String> parts = splitKey(key.substring(5));
            if (parts.size() == 2) return new NodeData(Kind.META, parts.get(0), parts.get(1), value);
        }
        return new NodeData(Kind.PERMISSION, key, null, value);
    }

    synchronized void save() {
        JsonObject root = new JsonObject();
        JsonObject gs = new JsonObject();
        for (Holder g : groups.values()) {
            JsonObject o = new JsonObject();
            if (g.weight != null) o.addProperty("weight", g.weight);
            writeNodes(g, o, "parents");
            gs.add(g.name, o);
        }
        root.add("groups", gs);
        JsonObject us = new JsonObject();
        for (Holder u : users.values()) {
            JsonObject o = new JsonObject();
            if (u.username != null) o.addProperty("name", u.username);
            o.addProperty("primary", primaryGroup(u));
            writeNodes(u, o, "groups");
            us.add(u.uuid.toString(), o);
        }
        root.add("users", us);
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            // Each save rewrites the whole store, with every group and user, as one JSON file,
            // where LuckPerms' storage saves only the holder that changed.
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeNodes(Holder h, JsonObject o, String parentsName) {
        JsonArray parents = new JsonArray();
        JsonObject nodes = new JsonObject();
        JsonObject meta = new JsonObject();
        for (NodeData n : h.nodes) {
            if (n.kind() == Kind.INHERITANCE && n.value()) parents.add(n.name());
            else if (n.kind() == Kind.META && n.value()) meta.addProperty(n.name(), n.metaValue());
            else nodes.addProperty(n.key(), n.value());
        }
        o.add(parentsName, parents);
        o.add("nodes", nodes);
        o.add("meta", meta);
    }

    synchronized void appendLog(String jsonLine) {
        try {
            if (logFile.getParent() != null) Files.createDirectories(logFile.getParent());
            // Actions are appended to a separate file, one JSON object a line, rather than kept in
            // LuckPerms' own storage.
            Files.writeString(logFile, jsonLine + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- holders ----

    synchronized Holder group(String name) {
        return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT));
    }

    synchronized Holder createGroup(String name) {
        return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), Holder::new);
    }

    synchronized Holder user(UUID uuid) {
        return users.get(uuid);
    }

    /** A user as LuckPerms sets one up on first sight (primary group default, inheriting default), registered. */
    synchronized Holder userOrNew(UUID uuid, String username) {
        Holder u = loadUser(uuid, username);
        keep(uuid);
        return u;
    }

    /** The user, or a fresh one held in memory only until it is saved. */
    synchronized Holder loadUser(UUID uuid, String username) {
        Holder u = users.get(uuid);
        if (u == null) u = pending.get(uuid);
        if (u == null) {
            u = new Holder(uuid, username);
            u.nodes.add(new NodeData(Kind.INHERITANCE, "default", null, true));
            pending.put(uuid, u);
        } else if (username != null) {
            u.username = username;
        }
        return u;
    }

    /** A saved user becomes a stored one. */
    synchronized void keep(UUID uuid) {
        Holder u = pending.remove(uuid);
        if (u != null) users.put(uuid, u);
    }

    synchronized UUID lookup(String username) {
        for (Holder u : users.values()) {
            if (u.username != null && u.username.equalsIgnoreCase(username)) return u.uuid;
        }
        return null;
    }

    // ---- node edits ----

    synchronized boolean add(Holder h, NodeData n) {
        for (int i = 0; i < h.nodes.size(); i++) {
            NodeData old = h.nodes.get(i);
            if (old.sameSlot(n)) {
                if (old.value() == n.value()) return false;
                h.nodes.set(i, n);
                return true;
            }
        }
        h.nodes.add(n);
        return true;
    }

    synchronized boolean remove(Holder h, NodeData n) {
        return h.nodes.removeIf(n::sameSlot);
    }

    // ---- resolution ----

    /** The holder, then the groups it inherits: depth first, each level's parents by weight (highest first). */
    synchronized List<Holder> chain(Holder h) {
        List<Holder> out = new ArrayList<>();
        walk(h, out);
        return out;
    }

    private void walk(Holder h, List<Holder> out) {
        if (out.contains(h)) return;
        out.add(h);
        List<Holder> parents = new ArrayList<>();
        for (NodeData n : h.nodes) {
            if (n.kind() != Kind.INHERITANCE || !n.value()) continue;
            Holder g = groups.get(n.name());
            if (g != null && !parents.contains(g)) parents.add(g);
        }
        parents.sort(Comparator.comparingInt(Holder::weightOrZero).reversed());
        for (Holder g : parents) walk(g, out);
    }

    synchronized List<Holder> inheritedGroups(Holder h) {
        List<Holder> c = chain(h);
        c.remove(h);
        return c;
    }

    /** Nearest holder in the chain decides; an exact node beats wildcards (a.b.*, a.*, *). */
    synchronized Tristate check(Holder h, String permission) {
        Map<String, Boolean> merged = new LinkedHashMap<>();
        for (Holder x : chain(h)) {
            for (NodeData n : x.nodes) {
                if (n.kind() == Kind.PERMISSION) merged.putIfAbsent(n.name().toLowerCase(Locale.ROOT), n.value());
            }
        }
        String p = permission.toLowerCase(Locale.ROOT);
        Boolean v = merged.get(p);
        if (v != null) return Tristate.of(v);
        for (int dot = p.lastIndexOf('.'); dot > 0; dot = p.lastIndexOf('.', dot - 1)) {
            v = merged.get(p.substring(0, dot) + ".*");
            if (v != null) return Tristate.of(v);
        }
        v = merged.get("*");
        return v == null ? Tristate.UNDEFINED : Tristate.of(v);
    }

    /** The meta value from the nearest holder in the chain that sets the key. */
    synchronized String meta(Holder h, String key) {
        for (Holder x : chain(h)) {
            for (NodeData n : x.nodes) {
                if (n.kind() == Kind.META && n.value() && n.name().equals(key)) return n.metaValue();
            }
        }
        return null;
    }

    /** Primary group by weight: the heaviest inherited group (the stored one wins ties), else the stored one. */
    synchronized String primaryGroup(Holder u) {
        Holder best = null;
        for (Holder g : inheritedGroups(u)) {
            if (g.name.equals(u.primary) && (best == null || g.weightOrZero() >= best.weightOrZero())) best = g;
            else if (best == null || g.weightOrZero() > best.weightOrZero()) best = g;
        }
        return best == null ? u.primary : best.name;
    }
}
