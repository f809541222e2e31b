/*
 * Bridges permission queries and edits to LuckPerms under a Bukkit server. tryCreate finds the
 * LuckPerms plugin through Bukkit, loads the API provider with the plugin's classloader and wraps
 * the returned API object. Every later API access goes through call, which picks a public method
 * by name and argument types on an interface loaded from that same classloader and invokes it
 * reflectively. Online checks ask the Bukkit player object, while offline checks, weights and
 * parent changes first load the user asynchronously. Group edits load the group, apply a node edit
 * and then push an update through the messaging service when one exists.
 */
package fun.syrarel.argonmod.core;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LpBridge} when the server has Bukkit loaded with the LuckPerms Bukkit plugin.
 * The LuckPerms API is reached reflectively through the plugin's own classloader, and
 * online permission checks go through the Bukkit {@code Player}.
 */
final class BukkitLp implements LpBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");

    /**
     * Every API type name is resolved through this loader in cls, so the Class objects used for
     * method lookup come from the same loader as the api instance.
     */
    private final ClassLoader loader;
    private final Object api;            // net.luckperms.api.LuckPerms
    private final Object nonContextual;  // QueryOptions.nonContextual()
    /**
     * The org.bukkit.Bukkit class, kept so bukkitPlayer can call its static getPlayer.
     */
    private final Class<?> bukkit;

    private BukkitLp(ClassLoader loader, Object api, Class<?> bukkit) throws Exception {
        this.loader = loader;
        this.api = api;
        this.bukkit = bukkit;
        // Computed once because weight passes it to every getInheritedGroups call; an exception
        // here propagates to tryCreate, which then returns null.
        this.nonContextual = cls("net.luckperms.api.query.QueryOptions").getMethod("nonContextual").invoke(null);
    }

    /** Null when there's no Bukkit at all, the LuckPerms plugin isn't there, or it can't be bound. */
    static BukkitLp tryCreate() {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object pm = bukkit.getMethod("getPluginManager").invoke(null);
            // getPlugin gives null when no plugin named LuckPerms is registered, which ends the
            // attempt without logging.
            Object plugin = pm.getClass().getMethod("getPlugin", String.class).invoke(pm, "LuckPerms");
            if (plugin == null) return null;
            ClassLoader loader = plugin.getClass().getClassLoader();
            Object api = Class.forName("net.luckperms.api.LuckPermsProvider", true, loader)
                    .getMethod("get").invoke(null);
            return new BukkitLp(loader, api, bukkit);
        } catch (ClassNotFoundException e) {
            // Thrown when org.bukkit.Bukkit is absent, but also when the provider class can't be
            // found through the plugin loader; both cases return null silently.
            return null; // no Bukkit here
        } catch (Throwable e) {
            // Any other failure, such as an exception from LuckPermsProvider.get surfacing through
            // reflection, is logged at debug level and treated as LuckPerms being absent.
            LOGGER.debug("[ArgonMod] Bukkit LuckPerms not ready: {}", e.toString());
            return null;
        }
    }

    @Override public String name() { return "LuckPerms (Bukkit)"; }

    // ---- reflection helpers ----

    private Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /**
     * Takes the first public method of the interface with this name whose parameters accept the
     * runtime arguments, so overloads are chosen by argument type. Runtime exceptions pass through
     * unchanged; checked ones, including InvocationTargetException from the invoked method, are
     * wrapped in IllegalStateException.
     */
    private Object call(String iface, Object target, String method, Object... args) {
        try {
            Class<?> type = cls(iface);
            Method m = null;
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && accepts(candidate.getParameterTypes(), args)) { m = candidate; break; }
            }
            if (m == null) throw new NoSuchMethodException(iface + "#" + method);
            return m.invoke(target, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arity + per-arg assignability, with primitives mapped to boxed. */
    private static boolean accepts(Class<?>[] params, Object[] args) {
        // A null argument matches any parameter, even a primitive one. Only boolean, int and long
        // are boxed, so a double or other primitive parameter never matches a non-null argument.
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i] == boolean.class ? Boolean.class
                    : params[i] == int.class ? Integer.class
                    : params[i] == long.class ? Long.class : params[i];
            if (args[i] != null && !p.isInstance(args[i])) return false;
        }
        return true;
    }

    private Object userManager() {
        return call("net.luckperms.api.LuckPerms", api, "getUserManager");
    }

    private CompletableFuture<Object> loadUser(UUID uuid) {
        return (CompletableFuture<Object>) call("net.luckperms.api.model.user.UserManager", userManager(), "loadUser", uuid);
    }

    private Object bukkitPlayer(UUID uuid) {
        try {
            // Any reflection failure counts as no online player, which check turns into the
            // unresolved null.
            return bukkit.getMethod("getPlayer", UUID.class).invoke(null, uuid);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- LpBridge ----

    @Override
    public Boolean check(ServerPlayer player, String node) {
        // Returns null rather than false when Bukkit has no such player, when the node isn't
        // explicitly set on them, or when reflection throws, leaving the default to the caller.
        Object p = bukkitPlayer(player.getUUID());
        if (p == null) return null;
        try {
            // Loaded with this class's own loader rather than the plugin loader, because
            // Permissible is a Bukkit type and not a LuckPerms one.
            Class<?> permissible = Class.forName("org.bukkit.permissions.Permissible");
            boolean set = (boolean) permissible.getMethod("isPermissionSet", String.class).invoke(p, node);
            if (!set) return null; // unresolved → callers decide
            return (boolean) permissible.getMethod("hasPermission", String.class).invoke(p, node);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean checkUser(Object user, String node) {
        Object cached = call("net.luckperms.api.model.PermissionHolder", user, "getCachedData");
        Object perms = call("net.luckperms.api.cacheddata.CachedDataManager", cached, "getPermissionData");
        Object tristate = call("net.luckperms.api.cacheddata.CachedPermissionData", perms, "checkPermission", node);
        // Collapses the tristate to a plain Boolean via asBoolean, so checkOffline never reports
        // the unresolved null that check can.
        return (Boolean) call("net.luckperms.api.util.Tristate", tristate, "asBoolean");
    }

    @Override
    public CompletableFuture<Boolean> checkOffline(UUID uuid, String node) {
        return loadUser(uuid).thenApply(user -> checkUser(user, node));
    }

    @Override
    public CompletableFuture<Integer> weight(UUID uuid) {
        // Returns the largest weight among inherited groups, resolved with non-contextual query
        // options. Groups without a weight count as 0, and max starts at 0. For example, groups
        // weighted 10 and 50 give 50, while no weighted group or only negative weights give 0.
        return loadUser(uuid).thenApply(user -> {
            Collection<?> groups = (Collection<?>) call("net.luckperms.api.model.user.User", user, "getInheritedGroups", nonContextual);
            int max = 0;
            for (Object g : groups) {
                OptionalInt w = (OptionalInt) call("net.luckperms.api.model.group.Group", g, "getWeight");
                max = Math.max(max, w.orElse(0));
            }
            return max;
        });
    }

    @Override
    public String primaryGroup(ServerPlayer player) {
        // A synchronous lookup with no load step: if getUser yields null, the group is null. The
        // UUID overload below loads the user first instead.
        Object user = call("net.luckperms.api.model.user.UserManager", userManager(), "getUser", player.getUUID());
        return user == null ? null : (String) call("net.luckperms.api.model.user.User", user, "getPrimaryGroup");
    }

    @Override
    public CompletableFuture<String> primaryGroup(UUID uuid) {
        return loadUser(uuid).thenApply(user -> (String) call("net.luckperms.api.model.user.User", user, "getPrimaryGroup"));
    }

    @Override
    public Optional<String> meta(ServerPlayer player, String key) {
        // Same synchronous getUser lookup as primaryGroup; a missing user or an unset meta key
        // both yield an empty Optional.
        Object user = call("net.luckperms.api.model.user.UserManager", userManager(), "getUser", player.getUUID());
        if (user == null) return Optional.empty();
        Object cached = call("net.luckperms.api.model.PermissionHolder", user, "getCachedData");
        Object meta = call("net.luckperms.api.cacheddata.CachedDataManager", cached, "getMetaData");
        return Optional.ofNullable((String) call("net.luckperms.api.cacheddata.CachedMetaData", meta, "getMetaValue", key));
    }

    @Override
    public CompletableFuture<UUID> lookupUuid(String nick) {
        return (CompletableFuture<UUID>) call("net.luckperms.api.model.user.UserManager", userManager(), "lookupUniqueId", nick);
    }

    @Override
    public CompletableFuture<Set<String>> parents(UUID uuid) {
        // Keeps only inheritance nodes that are true, have no expiry and have an empty context
        // set, so temporary or context-bound parent groups are left out. A reflection failure
        // reading NodeType.INHERITANCE becomes an IllegalStateException and completes the future
        // exceptionally.
        return loadUser(uuid).thenApply(user -> {
            try {
                Object type = cls("net.luckperms.api.node.NodeType").getField("INHERITANCE").get(null);
                Collection<?> nodes = (Collection<?>) call("net.luckperms.api.model.PermissionHolder", user, "getNodes", type);
                Set<String> out = new HashSet<>();
                for (Object n : nodes) {
                    boolean value = (boolean) call("net.luckperms.api.node.Node", n, "getValue");
                    boolean expiry = (boolean) call("net.luckperms.api.node.Node", n, "hasExpiry");
                    Object ctx = call("net.luckperms.api.node.Node", n, "getContexts");
                    boolean global = (boolean) call("net.luckperms.api.context.ContextSet", ctx, "isEmpty");
                    if (value && !expiry && global) {
                        out.add((String) call("net.luckperms.api.node.types.InheritanceNode", n, "getGroupName"));
                    }
                }
                return out;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Builds a fresh inheritance node for the group name; changeParents calls this once per name
     * in each set.
     */
    private Object groupNode(String group) {
        try {
            Object builder = cls("net.luckperms.api.node.types.InheritanceNode")
                    .getMethod("builder", String.class).invoke(null, group);
            return call("net.luckperms.api.node.NodeBuilder", builder, "build");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public CompletableFuture<Void> changeParents(UUID uuid, Set<String> add, Set<String> remove) {
        // Removals run before additions inside modifyUser's edit, so a group named in both sets
        // ends up added.
        Consumer<Object> edit = user -> {
            Object data = call("net.luckperms.api.model.PermissionHolder", user, "data");
            for (String g : remove) call("net.luckperms.api.model.data.NodeMap", data, "remove", groupNode(g));
            for (String g : add) call("net.luckperms.api.model.data.NodeMap", data, "add", groupNode(g));
        };
        CompletableFuture<Void> saved = (CompletableFuture<Void>) call("net.luckperms.api.model.user.UserManager", userManager(), "modifyUser", uuid, edit);
        // Once modifyUser's save completes, the user is reloaded and a per-user update is pushed
        // when a messaging service is present. Without one the future still completes, just with
        // no push.
        return saved.thenCompose(v -> loadUser(uuid)).thenAccept(user -> {
            @SuppressWarnings("unchecked")
            Optional<Object> messaging = (Optional<Object>) call("net.luckperms.api.LuckPerms", api, "getMessagingService");
            messaging.ifPresent(m -> call("net.luckperms.api.messaging.MessagingService", m, "pushUserUpdate", user));
        });
    }

    // ---- group editor ----

    private Object groupManager() {
        return call("net.luckperms.api.LuckPerms", api, "getGroupManager");
    }

    /**
     * Pushes a general update, unlike the per-user push in changeParents, and does nothing when
     * getMessagingService is empty.
     */
    private void pushNetwork() {
        @SuppressWarnings("unchecked")
        Optional<Object> messaging = (Optional<Object>) call("net.luckperms.api.LuckPerms", api, "getMessagingService");
        messaging.ifPresent(m -> call("net.luckperms.api.messaging.MessagingService", m, "pushUpdate"));
    }

    private boolean isGlobal(Object node) {
        Object ctx = call("net.luckperms.api.node.Node", node, "getContexts");
        return (boolean) call("net.luckperms.api.context.ContextSet", ctx, "isEmpty");
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<Void> modifyExisting(String name, Consumer<Object> edit) {
        // Loading first makes a missing group complete the future with IllegalArgumentException
        // and skip modifyGroup. pushNetwork runs only after the modification completes, and is
        // skipped if either stage throws.
        CompletableFuture<Optional<Object>> load = (CompletableFuture<Optional<Object>>)
                call("net.luckperms.api.model.group.GroupManager", groupManager(), "loadGroup", name);
        return load.thenCompose(opt -> {
            if (opt.isEmpty()) throw new IllegalArgumentException("Группы «" + name + "» нет в LuckPerms.");
            return (CompletableFuture<Void>) call("net.luckperms.api.model.group.GroupManager",
                    groupManager(), "modifyGroup", name, edit);
        }).thenRun(this::pushNetwork);
    }

    /** Clear the group's global nodes with this exact key, then (unless removing) add it with the given value. */
    @Override
    public CompletableFuture<Void> editGroup(String group, String node, boolean value, boolean remove) {
        // Clearing global nodes with the same key first makes repeated calls replace rather than
        // duplicate. For example, setting x to false on a group holding a global x=true leaves a
        // single x=false, while contextual nodes keyed x are kept.
        return modifyExisting(group, g -> {
            Object data = call("net.luckperms.api.model.PermissionHolder", g, "data");
            Predicate<Object> same = n -> node.equals(call("net.luckperms.api.node.Node", n, "getKey")) && isGlobal(n);
            call("net.luckperms.api.model.data.NodeMap", data, "clear", same);
            if (!remove) {
                try {
                    Object b = cls("net.luckperms.api.node.Node").getMethod("builder", String.class).invoke(null, node);
                    b = call("net.luckperms.api.node.NodeBuilder", b, "value", value);
                    call("net.luckperms.api.model.data.NodeMap", data, "add",
                            call("net.luckperms.api.node.NodeBuilder", b, "build"));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Set (or, with value=null, clear) one meta entry on the group — same key overwritten, other keys kept. */
    @Override
    public CompletableFuture<Void> setGroupMeta(String group, String key, String value) {
        return modifyExisting(group, g -> {
            try {
                Class<?> metaType = cls("net.luckperms.api.node.types.MetaNode");
                Object data = call("net.luckperms.api.model.PermissionHolder", g, "data");
                // The isInstance test comes first and && short-circuits, so getMetaKey is only
                // ever called on MetaNode instances.
                Predicate<Object> same = n -> metaType.isInstance(n)
                        && key.equals(call("net.luckperms.api.node.types.MetaNode", n, "getMetaKey")) && isGlobal(n);
                call("net.luckperms.api.model.data.NodeMap", data, "clear", same);
                // With a null value the edit stops after the clear, which is how the meta entry is
                // removed.
                if (value != null) {
                    Object b = metaType.getMethod("builder", String.class, String.class).invoke(null, key, value);
                    call("net.luckperms.api.model.data.NodeMap", data, "add",
                            call("net.luckperms.api.node.NodeBuilder", b, "build"));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
