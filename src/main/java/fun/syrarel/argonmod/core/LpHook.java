/*
 * Implements the LuckPerms bridge on the LuckPerms API, fetched anew on each call. Online-player
 * queries read LuckPerms' cached data synchronously. UUID queries load the user from storage and
 * answer through a CompletableFuture. Writes load, edit and save through modifyUser or
 * modifyGroup, then push the change over the messaging service when one is configured. Group edits
 * never create a group, and action-log failures are only logged.
 */
package fun.syrarel.argonmod.core;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.actionlog.Action;
import net.luckperms.api.actionlog.ActionLogger;
import net.luckperms.api.messaging.MessagingService;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

final class LpHook implements LpBridge {
    /**
     * LuckPermsProvider.get throws IllegalStateException while LuckPerms is not loaded, so every
     * method here fails the same way at that point.
     */
    private static LuckPerms lp() {
        return LuckPermsProvider.get();
    }

    @Override
    public String name() {
        return "LuckPerms (NeoForge)";
    }

    @Override
    public Boolean check(ServerPlayer player, String node) {
        Tristate t = lp().getPlayerAdapter(ServerPlayer.class).getPermissionData(player).checkPermission(node);
        // A node set to false gives false and a node set nowhere gives null, so callers can tell a
        // denial from a missing rule.
        return t == Tristate.UNDEFINED ? null : t.asBoolean();
    }

    @Override
    public CompletableFuture<Boolean> checkOffline(UUID uuid, String node) {
        // Tristate.asBoolean maps UNDEFINED to false, so here an unset node reads as denied,
        // unlike check.
        return lp().getUserManager().loadUser(uuid)
                .thenApply(user -> user.getCachedData().getPermissionData().checkPermission(node).asBoolean());
    }

    @Override
    public CompletableFuture<Integer> weight(UUID uuid) {
        return lp().getUserManager().loadUser(uuid).thenApply(LpHook::weightOf);
    }

    /**
     * Starts at 0, so groups without a weight count as 0 and negative weights never win: inherited
     * weights 10, 50 and none give 50.
     */
    private static int weightOf(User user) {
        int max = 0;
        for (Group g : user.getInheritedGroups(QueryOptions.nonContextual())) {
            max = Math.max(max, g.getWeight().orElse(0));
        }
        return max;
    }

    @Override
    public String primaryGroup(ServerPlayer player) {
        // getUser only returns users already held in memory, so a user who is not loaded yields
        // null instead of being loaded.
        User user = lp().getUserManager().getUser(player.getUUID());
        return user == null ? null : user.getPrimaryGroup();
    }

    @Override
    public CompletableFuture<String> primaryGroup(UUID uuid) {
        return lp().getUserManager().loadUser(uuid).thenApply(User::getPrimaryGroup);
    }

    @Override
    public Optional<String> meta(ServerPlayer player, String key) {
        return Optional.ofNullable(lp().getPlayerAdapter(ServerPlayer.class).getMetaData(player).getMetaValue(key));
    }

    @Override
    public CompletableFuture<UUID> lookupUuid(String nick) {
        return lp().getUserManager().lookupUniqueId(nick);
    }

    @Override
    public CompletableFuture<Set<String>> parents(UUID uuid) {
        // Only true, non-expiring, context-free inheritance nodes pass, so temporary or contextual
        // group memberships are not reported.
        return lp().getUserManager().loadUser(uuid).thenApply(user -> user.getNodes(NodeType.INHERITANCE).stream()
                .filter(n -> n.getValue() && !n.hasExpiry() && n.getContexts().isEmpty())
                .map(InheritanceNode::getGroupName).collect(Collectors.toSet()));
    }

    @Override
    public CompletableFuture<Void> changeParents(UUID uuid, Set<String> add, Set<String> remove) {
        UserManager users = lp().getUserManager();
        // Removals run before additions, so a group listed in both sets ends up inherited; after
        // the save the user is loaded again and that instance is pushed to the network.
        return users.modifyUser(uuid, user -> {
            for (String g : remove) {
                user.data().remove(InheritanceNode.builder(g).build());
            }
            for (String g : add) {
                user.data().add(InheritanceNode.builder(g).build());
            }
        }).thenCompose(v -> users.loadUser(uuid))
                .thenAccept(user -> lp().getMessagingService().ifPresent(m -> m.pushUserUpdate(user)));
    }

    /** Правит существующую группу (новую не создаёт) и рассылает обновление по сети. */
    private static CompletableFuture<Void> modifyExisting(String name, Consumer<Group> edit) {
        GroupManager groups = lp().getGroupManager();
        return groups.loadGroup(name).thenCompose(opt -> {
                    // Throwing inside thenCompose completes the returned future exceptionally, so
                    // nothing is saved and no update is pushed.
                    if (opt.isEmpty()) {
                        throw new IllegalArgumentException("Группы «" + name + "» нет в LuckPerms.");
                    }
                    return groups.modifyGroup(name, edit);
                })
                .thenRun(() -> lp().getMessagingService().ifPresent(MessagingService::pushUpdate));
    }

    @Override
    public CompletableFuture<Void> editGroup(String group, String node, boolean value, boolean remove) {
        return modifyExisting(group, g -> {
            // Every context-free node with this key is cleared whatever its value, then one is
            // added unless removing; for example an existing fly=true becomes fly=false, while
            // contextual fly nodes stay.
            g.data().clear(n -> n.getKey().equals(node) && n.getContexts().isEmpty());
            if (!remove) {
                g.data().add(Node.builder(node).value(value).build());
            }
        });
    }

    @Override
    public CompletableFuture<Void> setGroupMeta(String group, String key, String value) {
        return modifyExisting(group, g -> {
            // Clears all context-free meta entries for the key, so a null value just removes it
            // and any other value leaves exactly one context-free entry.
            g.data().clear(n -> n instanceof MetaNode m && m.getMetaKey().equals(key)
                    && n.getContexts().isEmpty());
            if (value != null) {
                g.data().add(MetaNode.builder(key, value).build());
            }
        });
    }

    /** Ошибки записи в журнал LP только логируются. */
    @Override
    public void log(String source, String targetName, UUID target, String description) {
        try {
            ActionLogger logger = lp().getActionLogger();
            // Source names longer than 100 characters are cut to their first 100; with no target
            // UUID the action is filed as a group target carrying only the name.
            Action.Builder b = logger.actionBuilder()
                    .source(new UUID(0L, 0L))
                    .sourceName(source.length() > 100 ? source.substring(0, 100) : source)
                    .targetName(targetName)
                    .description(description)
                    .targetType(target == null ? Action.Target.Type.GROUP : Action.Target.Type.USER);
            if (target != null) {
                b.target(target);
            }
            logger.submit(b.build());
        } catch (Throwable t) {
            // Catching Throwable turns any failure, including LuckPerms being absent, into a
            // warning, so callers never see an error from logging.
            LoggerFactory.getLogger("ArgonMod")
                    .warn("[ArgonMod] Журнал LuckPerms: {}", t.toString());
        }
    }
}
