/*
 * Turns one JSON request from the web editor into a LuckPerms change and returns a future holding
 * a one-line result text. The "op" field picks the action. "staff_sync" is handed to StaffSync and
 * needs no LuckPerms bridge. Every other op needs Perms.lp() and fails the future if it is null.
 * Each successful edit is also written to the LuckPerms log, with "Сайт: " plus the actor as its
 * source.
 */
package fun.syrarel.argonmod.core;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Разбор запросов веб-редактора к LuckPerms через {@link LpBridge}.
 */
public final class LpAdmin {

    private LpAdmin() {}

    /**
     * Same as the two-argument form, so the log source becomes "Сайт: ?".
     */
    public static CompletableFuture<String> run(JsonObject p) {
        return run(p, null);
    }

    /**
     * @param actor имя для журнала LuckPerms; {@code null} — «?».
     */
    public static CompletableFuture<String> run(JsonObject p, String actor) {
        String source = "Сайт: " + (actor == null ? "?" : actor);
        String op = str(p, "op");

        // Синхронизация состава не требует моста LuckPerms здесь.
        if ("staff_sync".equals(op)) {
            // Any mode other than exactly "apply", including a missing one, runs as a preview.
            String mode = "apply".equals(str(p, "mode")) ? "apply" : "preview";
            return StaffSync.runCollect(mode)
                    .thenApply(lines -> String.join("\n", lines));
        }

        LpBridge lp = Perms.lp();
        if (lp == null) return CompletableFuture.failedFuture(
                new IllegalStateException("LuckPerms на сервере не найден."));
        String group = str(p, "group");
        // A null op is mapped to "" because switching on a null String throws
        // NullPointerException; it then falls through to the default failure.
        return switch (op == null ? "" : op) {
            case "group_node_set" -> {
                String node = str(p, "node");
                // A missing "value" means true, so {"op":"group_node_set","node":"a.b"} grants
                // a.b.
                boolean value = !p.has("value") || p.get("value").getAsBoolean();
                yield lp.editGroup(group, node, value, false).thenApply(v -> {
                    // Пишем правку в журнал LuckPerms.
                    lp.log(source, group, null, "permission set " + node + " " + value);
                    return "Группа " + group + ": " + node + " = " + value;
                });
            }
            case "group_node_remove" -> {
                String node = str(p, "node");
                yield lp.editGroup(group, node, true, true).thenApply(v -> {
                    lp.log(source, group, null, "permission unset " + node);
                    return "Группа " + group + ": убрано " + node;
                });
            }
            case "group_meta_set" -> {
                String key = str(p, "key");
                String v = str(p, "value");
                // A missing or blank value removes the meta key. For example, "value":"  " calls
                // setGroupMeta with null and logs "meta unset".
                boolean unset = v == null || v.isBlank();
                yield lp.setGroupMeta(group, key, unset ? null : v).thenApply(x -> {
                    lp.log(source, group, null, unset ? "meta unset " + key : "meta set " + key + " " + v);
                    return "Группа " + group + ": мета " + key + (unset ? " убрана" : " = " + v);
                });
            }
            case "user_group_add", "user_group_remove" -> {
                String nick = str(p, "nick");
                boolean add = "user_group_add".equals(op);
                // UUID по нику ищет LuckPerms: он знает тех, кто хоть раз заходил.
                yield lp.lookupUuid(nick).thenCompose(uuid -> {
                    // Throwing inside thenCompose fails the returned future with this message, so
                    // no parent change is made.
                    if (uuid == null) throw new IllegalArgumentException(
                            "LuckPerms не знает игрока " + nick + " — он ни разу не заходил.");
                    // The first set holds groups to add and the second groups to remove, so only
                    // one of them contains the group.
                    return lp.changeParents(uuid, add ? Set.of(group) : Set.of(), add ? Set.of() : Set.of(group))
                            .thenRun(() -> lp.log(source, nick, uuid, (add ? "parent add " : "parent remove ") + group));
                }).thenApply(v -> nick + ": " + (add ? "добавлена группа " : "убрана группа ") + group);
            }
            default -> CompletableFuture.failedFuture(
                    new IllegalArgumentException("Неизвестная операция: " + op));
        };
    }

    private static String str(JsonObject o, String key) {
        // Returns null both for an absent key and for an explicit JSON null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
