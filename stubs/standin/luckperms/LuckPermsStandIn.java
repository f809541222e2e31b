// Stand-in for the LuckPerms implementation behind the real LuckPerms API (stubs/): API objects are Proxies over LpStore.
package standin.luckperms;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.actionlog.Action;
import net.luckperms.api.actionlog.ActionLogger;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import standin.luckperms.LpStore.Holder;
import standin.luckperms.LpStore.Kind;
import standin.luckperms.LpStore.NodeData;

public final class LuckPermsStandIn {

    public static final Path DEFAULT_FILE = Path.of("config", "luckperms-standin.json");

    private static LpStore store;
    private static LuckPerms api;
    private static final Set<UUID> ONLINE = ConcurrentHashMap.newKeySet();

    private static ImmutableContextSet emptyContext;
    private static QueryOptions contextual;
    private static QueryOptions nonContextual;

    private LuckPermsStandIn() {}

    /** Called by the start: with the luckperms mod loaded or Bukkit's LuckPerms plugin present, installs it and hooks logins. */
    public static void start() throws IOException {
        if (!ModList.get().isLoaded("luckperms") && !LuckPermsPlugin.present()) return;
        install(DEFAULT_FILE);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            Player p = (Player) e.getEntity();
            // LuckPerms sets a user up (or refreshes its name) at login.
            store.userOrNew(p.getUUID(), p.getGameProfile().getName());
            store.save();
            ONLINE.add(p.getUUID());
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> ONLINE.remove(e.getEntity().getUUID()));
    }

    /** Loads the data file (missing = empty) and registers the stand-in so that LuckPermsProvider.get() returns it. */
    public static synchronized LuckPerms install(Path dataFile) throws IOException {
        LpStore s = new LpStore(dataFile);
        s.load();
        store = s;
        // This empty set answers only isEmpty and size. Any other call throws
        // UnsupportedOperationException unless the API gives it a default method, whereas
        // LuckPerms' empty context set answers every query.
        emptyContext = proxy(ImmutableContextSet.class, (p, m, a) -> switch (m) {
            case "isEmpty" -> true;
            case "size" -> 0;
            default -> UNHANDLED;
        });
        // Both option sets hold the empty context and answer nothing else. LuckPerms' contextual
        // options carry the current contexts, such as world or server, so nothing here varies by
        // context.
        contextual = proxy(QueryOptions.class, (p, m, a) -> m.equals("context") ? emptyContext : UNHANDLED);
        nonContextual = proxy(QueryOptions.class, (p, m, a) -> m.equals("context") ? emptyContext : UNHANDLED);
        api = luckPerms();
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return api;
    }

    /** Host-only: whether a player is on the server (for the Bukkit stand-in). */
    public static boolean isOnline(UUID uuid) {
        return ONLINE.contains(uuid);
    }

    // ---- proxies: each object answers the methods the mod calls; default methods run the API's own code ----

    private static final Object UNHANDLED = new Object();

    @FunctionalInterface
    interface Impl {
        Object call(Object proxy, String method, Object[] args) throws Throwable;
    }

    private record Handler(Class<?> type, Impl impl) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
            Object[] args = a == null ? new Object[0] : a;
            Object r = impl.call(proxy, method.getName(), args);
            if (r != UNHANDLED) return r;
            switch (method.getName()) {
                case "equals":
                    if (args.length == 1) return proxy == args[0];
                    break;
                case "hashCode":
                    if (args.length == 0) return System.identityHashCode(proxy);
                    break;
                case "toString":
                    if (args.length == 0) return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                    break;
                default:
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, a);
            throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getName() + "#" + method.getName());
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Impl impl) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Handler(type, impl));
    }

    private static <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }

    private static LuckPerms luckPerms() {
        UserManager users = userManager();
        GroupManager groups = groupManager();
        ActionLogger logger = actionLogger();
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (p, m, a) -> switch (m) {
            case "forKey" -> {
                NodeData d = LpStore.parse((String) a[0], true);
                yield new NodeBuilder(d.kind(), d.name(), d.metaValue()).proxy();
            }
            case "forPermission" -> new NodeBuilder(Kind.PERMISSION, null, null).proxy();
            case "forInheritance" -> new NodeBuilder(Kind.INHERITANCE, null, null).proxy();
            case "forMeta" -> new NodeBuilder(Kind.META, null, null).proxy();
            default -> UNHANDLED;
        });
        QueryOptionsRegistry queryOptions = proxy(QueryOptionsRegistry.class, (p, m, a) -> switch (m) {
            case "defaultContextualOptions" -> contextual;
            case "defaultNonContextualOptions" -> nonContextual;
            default -> UNHANDLED;
        });
        PlayerAdapter<?> players = proxy(PlayerAdapter.class, (p, m, a) -> switch (m) {
            case "getUser" -> {
                ServerPlayer sp = (ServerPlayer) a[0];
                // Any player passed in is set up and registered if no user exists yet, though not
                // saved. LuckPerms' adapter instead only returns users already loaded for online
                // players and throws otherwise.
                yield user(store.userOrNew(sp.getUUID(), sp.getGameProfile().getName()));
            }
            case "getQueryOptions" -> contextual;
            case "getContext" -> emptyContext;
            default -> UNHANDLED;
        });
        return proxy(LuckPerms.class, (p, m, a) -> switch (m) {
            // This is a fixed name, unlike LuckPerms, where the name comes from its configuration.
            case "getServerName" -> "standin";
            case "getUserManager" -> users;
            case "getGroupManager" -> groups;
            case "getPlayerAdapter" -> players;
            case "getMessagingService" -> Optional.empty();
            case "getActionLogger" -> logger;
            case "getNodeBuilderRegistry" -> builders;
            case "getQueryOptionsRegistry" -> queryOptions;
            default -> UNHANDLED;
        });
    }

    private static UserManager userManager() {
        return proxy(UserManager.class, (p, m, a) -> switch (m) {
            case "getUser" -> {
                // Users held in memory after loadUser but not yet saved are not found here or by
                // isLoaded, whereas LuckPerms returns any user it has loaded.
                Holder u = a[0] instanceof UUID uuid ? store.user(uuid) : store.user(store.lookup((String) a[0]));
                yield u == null ? null : user(u);
            }
            // loadUser(UUID) and modifyUser are the API's default methods, built on these two.
            case "loadUser" -> a.length == 2 ? done(user(store.loadUser((UUID) a[0], (String) a[1]))) : UNHANDLED;
            case "saveUser" -> {
                store.keep(((User) a[0]).getUniqueId());
                // This writes every group and user to the file, not only the user passed in.
                store.save();
                yield done(null);
            }
            case "lookupUniqueId" -> done(store.lookup((String) a[0]));
            case "isLoaded" -> store.user((UUID) a[0]) != null;
            default -> UNHANDLED;
        });
    }

    private static GroupManager groupManager() {
        return proxy(GroupManager.class, (p, m, a) -> switch (m) {
            case "getGroup" -> {
                Holder g = store.group((String) a[0]);
                yield g == null ? null : group(g);
            }
            case "loadGroup" -> done(Optional.ofNullable(store.group((String) a[0])).map(LuckPermsStandIn::group));
            case "createAndLoadGroup" -> {
                Holder g = store.createGroup((String) a[0]);
                store.save();
                yield done(group(g));
            }
            case "saveGroup" -> {
                // The group argument is ignored; the whole store is written, as with saveUser.
                store.save();
                yield done(null);
            }
            case "getLoadedGroups" -> {
                Set<Group> out = new LinkedHashSet<>();
                synchronized (store) {
                    for (Holder g : store.groups.values()) out.add(group(g));
                }
                yield out;
            }
            case "isLoaded" -> store.group((String) a[0]) != null;
            default -> UNHANDLED;
        });
    }

    // ---- users and groups ----

    private static User user(Holder h) {
        synchronized (store) {
            if (h.api == null) {
                h.api = proxy(User.class, (p, m, a) -> switch (m) {
                    case "getUniqueId" -> h.uuid;
                    case "getUsername" -> h.username;
                    case "getFriendlyName" -> h.username == null ? h.uuid.toString() : h.username;
                    case "getPrimaryGroup" -> store.primaryGroup(h);
                    default -> holderMethod(h, m, a);
                });
            }
            return (User) h.api;
        }
    }

    private static Group group(Holder h) {
        synchronized (store) {
            if (h.api == null) {
                h.api = proxy(Group.class, (p, m, a) -> switch (m) {
                    case "getName", "getFriendlyName", "getDisplayName" -> h.name;
                    case "getWeight" -> h.weight == null ? OptionalInt.empty() : OptionalInt.of(h.weight);
                    default -> holderMethod(h, m, a);
                });
            }
            return (Group) h.api;
        }
    }

    /** PermissionHolder methods shared by users and groups. */
    private static Object holderMethod(Holder h, String m, Object[] a) {
        return switch (m) {
            case "getCachedData" -> cachedData(h);
            case "data" -> nodeMap(h);
            case "getNodes" -> a.length == 0 ? nodes(h) : UNHANDLED; // getNodes(NodeType) is the API's default
            case "getInheritedGroups" -> {
                List<Group> out = new ArrayList<>();
                for (Holder g : store.inheritedGroups(h)) out.add(group(g));
                yield out;
            }
            case "getQueryOptions" -> nonContextual;
            default -> UNHANDLED;
        };
    }

    private static List<Node> nodes(Holder h) {
        List<Node> out = new ArrayList<>();
        synchronized (store) {
            for (NodeData d : h.nodes) out.add(node(d));
        }
        return out;
    }

    private static NodeMap nodeMap(Holder h) {
        return proxy(NodeMap.class, (p, m, a) -> switch (m) {
            case "toCollection" -> nodes(h);
            case "add" -> a.length == 1 ? (store.add(h, data((Node) a[0])) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS) : UNHANDLED;
            case "remove" -> store.remove(h, data((Node) a[0])) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
            case "clear" -> {
                if (a.length == 0) {
                    synchronized (store) {
                        h.nodes.clear();
                    }
                    yield null;
                }
                if (a.length == 1 && a[0] instanceof Predicate<?> test) {
                    @SuppressWarnings("unchecked")
                    Predicate<Object> t = (Predicate<Object>) test;
                    synchronized (store) {
                        h.nodes.removeIf(d -> t.test(node(d)));
                    }
                    yield null;
                }
                yield UNHANDLED;
            }
            default -> UNHANDLED;
        });
    }

    private static CachedDataManager cachedData(Holder h) {
        // Nothing is cached: every answer is worked out from the current nodes.
        CachedPermissionData perms = proxy(CachedPermissionData.class, (p, m, a) -> switch (m) {
            case "checkPermission" -> store.check(h, (String) a[0]);
            case "getQueryOptions" -> nonContextual;
            case "invalidateCache" -> null;
            default -> UNHANDLED;
        });
        CachedMetaData meta = proxy(CachedMetaData.class, (p, m, a) -> switch (m) {
            case "getMetaValue" -> a.length == 1 ? store.meta(h, (String) a[0]) : UNHANDLED;
            case "getPrimaryGroup" -> h.group ? null : store.primaryGroup(h);
            case "getQueryOptions" -> nonContextual;
            default -> UNHANDLED;
        });
        return proxy(CachedDataManager.class, (p, m, a) -> switch (m) {
            case "getPermissionData" -> perms;
            case "getMetaData" -> meta;
            case "invalidate", "invalidatePermissionCalculators" -> null;
            default -> UNHANDLED;
        });
    }

    // ---- nodes and their builders ----

    /** A node's handler keeps its data, so equal data means equal nodes. */
    private record NodeImpl(NodeData d) implements Impl {
        @Override
        public Object call(Object proxy, String m, Object[] a) {
            return switch (m) {
                case "getKey" -> d.key();
                case "getValue" -> d.value();
                case "hasExpiry", "hasExpired" -> false;
                case "getExpiry", "getExpiryDuration" -> null;
                case "getContexts" -> emptyContext;
                case "getType" -> switch (d.kind()) {
                    case PERMISSION -> NodeType.PERMISSION;
                    case INHERITANCE -> NodeType.INHERITANCE;
                    case META -> NodeType.META;
                };
                case "getPermission" -> d.kind() == Kind.PERMISSION ? d.name() : UNHANDLED;
                case "getGroupName" -> d.kind() == Kind.INHERITANCE ? d.name() : UNHANDLED;
                case "getMetaKey" -> d.kind() == Kind.META ? d.name() : UNHANDLED;
                case "getMetaValue" -> d.kind() == Kind.META ? d.metaValue() : UNHANDLED;
                case "toBuilder" -> new NodeBuilder(d.kind(), d.name(), d.metaValue()).value(d.value()).proxy();
                case "equals" -> a.length == 1 ? d.equals(data(a[0])) : UNHANDLED;
                case "hashCode" -> d.hashCode();
                case "toString" -> "Node(" + d.key() + "=" + d.value() + ")";
                default -> UNHANDLED;
            };
        }
    }

    static Node node(NodeData d) {
        Class<? extends Node> type = switch (d.kind()) {
            case PERMISSION -> PermissionNode.class;
            case INHERITANCE -> InheritanceNode.class;
            case META -> MetaNode.class;
        };
        return proxy(type, new NodeImpl(d));
    }

    /** The data of a node made by this stand-in; null for anything else. */
    static NodeData data(Object node) {
        if (node != null && Proxy.isProxyClass(node.getClass())
                && Proxy.getInvocationHandler(node) instanceof Handler h && h.impl() instanceof NodeImpl n) {
            return n.d();
        }
        return null;
    }

    /** One builder for permission, inheritance and meta nodes (LuckPerms' NodeBuilder and its sub-builders). */
    private static final class NodeBuilder {
        private final Kind kind;
        private String name;
        private String metaValue;
        private boolean value = true;

        NodeBuilder(Kind kind, String name, String metaValue) {
            this.kind = kind;
            this.name = name;
            this.metaValue = metaValue;
        }

        NodeBuilder value(boolean v) {
            value = v;
            return this;
        }

        Object proxy() {
            Class<?> type = switch (kind) {
                case PERMISSION -> PermissionNode.Builder.class;
                case INHERITANCE -> InheritanceNode.Builder.class;
                case META -> MetaNode.Builder.class;
            };
            return LuckPermsStandIn.proxy(type, (p, m, a) -> {
                switch (m) {
                    case "value" -> {
                        // NodeBuilder.value(boolean); MetaNode.Builder.value(String) is the meta value.
                        if (a[0] instanceof Boolean b) value = b;
                        else metaValue = (String) a[0];
                    }
                    case "negated" -> value = !(Boolean) a[0];
                    case "permission", "key" -> name = (String) a[0];
                    case "group" -> name = a[0] instanceof Group g ? g.getName() : ((String) a[0]).toLowerCase(Locale.ROOT);
                    case "build" -> {
                        Objects.requireNonNull(name, "node name");
                        if (kind == Kind.META) Objects.requireNonNull(metaValue, "meta value");
                        return node(new NodeData(kind, name, metaValue, value));
                    }
                    // Builder calls not listed here, such as setting an expiry or contexts, reach
                    // the shared handler, which throws UnsupportedOperationException unless the
                    // API gives a default method. LuckPerms' builders accept them.
                    default -> {
                        return UNHANDLED;
                    }
                }
                return p;
            });
        }
    }

    // ---- action log ----

    private static ActionLogger actionLogger() {
        return proxy(ActionLogger.class, (p, m, a) -> switch (m) {
            case "actionBuilder" -> actionBuilder();
            case "submit", "submitToStorage" -> {
                // Both submit forms only append to the log file and print the action. LuckPerms
                // also broadcasts the action and notifies players who follow the log, while
                // broadcastAction here does nothing.
                log((Action) a[0]);
                yield done(null);
            }
            case "broadcastAction" -> done(null);
            default -> UNHANDLED;
        });
    }

    private static Action.Builder actionBuilder() {
        Object[] f = new Object[7]; // timestamp, source, sourceName, targetType, target, targetName, description
        return proxy(Action.Builder.class, (p, m, a) -> {
            int i = switch (m) {
                case "timestamp" -> 0;
                case "source" -> 1;
                case "sourceName" -> 2;
                case "targetType" -> 3;
                case "target" -> 4;
                case "targetName" -> 5;
                case "description" -> 6;
                default -> -1;
            };
            if (i >= 0) {
                f[i] = a[0];
                return p;
            }
            if (!m.equals("build")) return UNHANDLED;
            Instant time = f[0] == null ? Instant.now() : (Instant) f[0];
            UUID source = Objects.requireNonNull((UUID) f[1], "source");
            String sourceName = Objects.requireNonNull((String) f[2], "sourceName");
            Action.Target.Type type = Objects.requireNonNull((Action.Target.Type) f[3], "targetType");
            UUID target = (UUID) f[4];
            String targetName = Objects.requireNonNull((String) f[5], "targetName");
            String description = Objects.requireNonNull((String) f[6], "description");
            Action.Source src = proxy(Action.Source.class, (q, n, b) -> switch (n) {
                case "getUniqueId" -> source;
                case "getName" -> sourceName;
                default -> UNHANDLED;
            });
            Action.Target tgt = proxy(Action.Target.class, (q, n, b) -> switch (n) {
                case "getUniqueId" -> Optional.ofNullable(target);
                case "getName" -> targetName;
                case "getType" -> type;
                default -> UNHANDLED;
            });
            return proxy(Action.class, (q, n, b) -> switch (n) {
                case "getTimestamp" -> time;
                case "getSource" -> src;
                case "getTarget" -> tgt;
                case "getDescription" -> description;
                case "compareTo" -> time.compareTo(((Action) b[0]).getTimestamp());
                default -> UNHANDLED;
            });
        });
    }

    /** Appends the action to the log file (one JSON object a line) and prints it. */
    private static void log(Action action) {
        JsonObject o = new JsonObject();
        o.addProperty("time", action.getTimestamp().toString());
        o.addProperty("source", action.getSource().getUniqueId().toString());
        o.addProperty("sourceName", action.getSource().getName());
        o.addProperty("targetType", action.getTarget().getType().name());
        action.getTarget().getUniqueId().ifPresent(u -> o.addProperty("target", u.toString()));
        o.addProperty("targetName", action.getTarget().getName());
        o.addProperty("description", action.getDescription());
        store.appendLog(o.toString());
        System.out.println("[luckperms] log: " + action.getSource().getName() + " -> " + action.getTarget().getName()
                + ": " + action.getDescription());
    }
}
