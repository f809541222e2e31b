package fun.syrarel.argonmod.core;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

/**
 * Мост к LuckPerms; реализация — {@code LpHook}.
 */
interface LpBridge {
    /**
     * Display name of the permissions backend behind this bridge.
     */
    String name();

    /** Право онлайн-игрока через кэш разрешений LP; null — право не задано. */
    Boolean check(ServerPlayer sp, String node);

    /** true/false после загрузки пользователя из LP — для оффлайн-игроков. */
    CompletableFuture<Boolean> checkOffline(UUID uuid, String node);

    /** Макс. вес среди унаследованных групп игрока; 0, если весов нет. */
    CompletableFuture<Integer> weight(UUID uuid);

    /**
     * Reads only a user already held in memory; null when none is loaded.
     */
    String primaryGroup(ServerPlayer sp);

    CompletableFuture<String> primaryGroup(UUID uuid);

    /**
     * Empty when the player has no value for the key.
     */
    Optional<String> meta(ServerPlayer sp, String key);

    CompletableFuture<UUID> lookupUuid(String name);

    /** Прямые постоянные наследования без контекста (имена групп). */
    CompletableFuture<Set<String>> parents(UUID uuid);

    /** Добавить/убрать постоянные наследования и сразу протолкнуть обновление по сети. */
    CompletableFuture<Void> changeParents(UUID uuid, Set<String> add, Set<String> remove);

    /** Правка существующей группы без создания новой; отсутствие группы — явная ошибка. */
    CompletableFuture<Void> editGroup(String name, String node, boolean value, boolean remove);

    CompletableFuture<Void> setGroupMeta(String name, String key, String value);

    /** Запись в журнал действий LP. */
    default void log(String source, String targetName, UUID target, String description) {
    }
}
