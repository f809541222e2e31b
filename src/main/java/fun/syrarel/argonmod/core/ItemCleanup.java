package fun.syrarel.argonmod.core;

import fun.syrarel.argonmod.compat.StackedCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Vex;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Авточистка предметов на земле, падающих сущностей и застрявших снарядов.
 *
 * <p>В чат приходят предупреждения по расписанию {@code item_cleanup_warn_points} —
 * список секунд до очистки через запятую; по умолчанию {@code 60,30,5}.
 * <p>Помимо дропа снимаются <b>сущности в падении</b> с большой высоты.
 */
public final class ItemCleanup {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");

    public static final String ENABLED          = "item_cleanup_enabled";
    public static final String INTERVAL_SECONDS = "item_cleanup_interval_seconds";
    public static final String WARN_POINTS      = "item_cleanup_warn_points";
    public static final String WARN_SECONDS     = "item_cleanup_warn_seconds";
    public static final String FALLING          = "item_cleanup_falling";
    public static final String DEFAULT_WARN_POINTS = "60,30,5";
    public static final String PROJECTILES      = "item_cleanup_projectiles";
    public static final String DEFAULT_PROJECTILES = "ntgl:projectile,cgs:nail";

    /** Падающей считаем сущность, пролетевшую не меньше этого расстояния. */
    private static final float FALLING_MIN_DISTANCE = 8.0f;

    /** Id мода Staaaaaaaaaaaack. */
    private static final String STACKED_MOD = "staaaaaaaaaaaack";
    private static final boolean STACKED = ModList.get().isLoaded(STACKED_MOD);

    /**
     * После первой ошибки Staaaaaaaaaaaack его счётчик больше не трогаем до рестарта,
     * чтобы не сыпать одну и ту же ошибку в лог.
     */
    private static volatile boolean stackedBroken = false;

    private static final int DEFAULT_INTERVAL = 300;

    /** Секунды до следующей очистки; {@code -1} — пока не считали. */
    private static int secondsLeft = -1;
    private static String pointsRaw;
    private static Set<Integer> pointsCache = Set.of();

    private ItemCleanup() {}

    /** Выключатель; по умолчанию выключена. */
    public static boolean enabled() {
        return ModData.settingBool(ENABLED, false);
    }

    /** Тик — раз в секунду с сервера. */
    public static void tick(MinecraftServer server) {
        if (!enabled()) { secondsLeft = -1; return; }

        // The interval has a floor of 10 seconds, so a setting of 3 still gives a 10-second cycle.
        int interval = Math.max(10, ModData.settingInt(INTERVAL_SECONDS, DEFAULT_INTERVAL));
        // The first enabled tick only starts the countdown. The check above resets it to -1 when the
        // feature is off, so turning it back on starts a full interval.
        if (secondsLeft < 0) { secondsLeft = interval; return; }

        // Warnings only fire while time remains. points() drops any point equal to or above the
        // interval, so with 300 and the default list, warnings come at 60, 30 and 5.
        secondsLeft--;
        if (secondsLeft > 0) {
            if (points(interval).contains(secondsLeft)) {
                server.getPlayerList().broadcastSystemMessage(Component.literal(warnText(secondsLeft)), false);
            }
            return;
        }
        // A run only happens on the tick where the countdown reaches zero. After the run the
        // countdown restarts from the current interval.
        run(server, true);
        secondsLeft = interval;
    }

    /**
     * Точки, на которых идёт предупреждение. Берём {@code item_cleanup_warn_points}
     * (список через запятую), а если его нет — старое {@code item_cleanup_warn_seconds}
     * как одну точку, и уж если и его нет — {@link #DEFAULT_WARN_POINTS}.
     * Всё, что не влезает в интервал, отбрасываем.
     */
    private static Set<Integer> points(int interval) {
        String raw = ModData.setting(WARN_POINTS, null);
        if (raw == null || raw.isBlank()) {
            int legacy = ModData.settingInt(WARN_SECONDS, -1);
            // The legacy single value is used only when it is positive; otherwise the default list
            // applies.
            raw = legacy > 0 ? String.valueOf(legacy) : DEFAULT_WARN_POINTS;
        }
        // The cache key joins the interval and the text, for example "300:60,30,5", so changing
        // either one forces a re-parse.
        String key = interval + ":" + raw;
        if (key.equals(pointsRaw)) return pointsCache;

        Set<Integer> parsed = new LinkedHashSet<>();
        for (String part : raw.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            try {
                int value = Integer.parseInt(trimmed);
                // Malformed entries are skipped without notice, out-of-range values are dropped,
                // and duplicates collapse in the set.
                if (value > 0 && value < interval) parsed.add(value);
            } catch (NumberFormatException ignored) {
            }
        }
        pointsRaw = key;
        pointsCache = Collections.unmodifiableSet(parsed);
        return pointsCache;
    }

    /** Текст предупреждения: в минутах, в секундах или красный последний отсчёт. */
    private static String warnText(int seconds) {
        if (seconds >= 60) {
            // Integer division rounds down: 90 seconds is announced as 1 minute.
            int minutes = seconds / 60;
            return "§e§l[Очистка] §fПредметы на земле будут удалены через "
                    + minutes + " " + plural(minutes, "минуту", "минуты", "минут") + ". Подберите то, что вам нужно!";
        }
        if (seconds >= 10) {
            return "§e§l[Очистка] §fПредметы на земле будут удалены через " + seconds + " сек. Подберите то, что вам нужно!";
        }
        return "§c§l[Очистка] §fУдаление предметов через " + seconds
                + " " + plural(seconds, "секунду", "секунды", "секунд") + "!";
    }

    /** 1 секунда / 2 секунды / 5 секунд — и «минуту», «минуты», «минут». */
    private static String plural(int n, String one, String few, String many) {
        int last2 = n % 100;
        int last = n % 10;
        // Numbers ending in 11 to 14 take the "many" form: 11 → минут, 21 → минуту, 22 → минуты.
        if (last2 / 10 == 1) return many;
        if (last == 1) return one;
        return (last >= 2 && last <= 4) ? few : many;
    }

    /** Что снято: предметов, падающих сущностей и застрявших снарядов. */
    public record Result(int items, int falling, int projectiles) {}

    /**
     * Снимает дроп, падающие сущности и застрявшие снаряды — по всем измерениям сервера.
     *
     * @param announce кинуть в общий чат итог.
     */
    public static Result run(MinecraftServer server, boolean announce) {
        boolean cleanFalling = ModData.settingBool(FALLING, true);
        int items = 0;
        int stacks = 0;
        int falling = 0;
        int projectiles = 0;
        Map<String, Integer> fallingTypes = new TreeMap<>();
        Set<String> projectileTypes = projectileTypes();
        for (ServerLevel level : server.getAllLevels()) {
            List<ItemEntity> drops = new ArrayList<>();
            List<Entity> dropping = new ArrayList<>();
            List<Entity> stuck = new ArrayList<>();
            // Entities are only collected during the scan and discarded afterwards, so the level's
            // entity collection isn't changed while it is being iterated.
            for (Entity e : level.getAllEntities()) {
                // Checks run in this order, so each entity lands in at most one list. A falling
                // dropped item is counted as an item.
                if (e instanceof ItemEntity item) { drops.add(item); continue; }
                if (cleanFalling && isFalling(e)) { dropping.add(e); continue; }
                // Снаряды из списка, застрявшие там, где сущности не тикают.
                if (!projectileTypes.isEmpty()
                        && isStuckProjectile(level, e, projectileTypes)) { stuck.add(e); }
            }
            for (Entity e : stuck) { projectiles++; e.discard(); }
            for (ItemEntity item : drops) {
                // items counts individual items, including the extra count from Staaaaaaaaaaaack,
                // while stacks counts entities. The extra count must be read before discard().
                items += item.getItem().getCount() + clearStacked(item);
                stacks++;
                item.discard();
            }
            for (Entity e : dropping) {
                fallingTypes.merge(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString(), 1, Integer::sum);
                falling++;
                e.discard();
            }
        }
        if (items > 0 || falling > 0 || projectiles > 0) {
            LOGGER.info("[ArgonMod] Автоочистка: предметов на земле {} (сущностей {}), падающих сущностей {} {}, застрявших снарядов {}",
                    items, stacks, falling, fallingTypes, projectiles);
        }
        // Stuck projectiles are logged but never announced, so removing only projectiles stays
        // silent in chat.
        if (announce && (items > 0 || falling > 0)) {
            StringBuilder text = new StringBuilder("§a§l[Очистка] §f");
            if (items > 0) text.append("Удалено предметов на земле: ").append(items);
            if (falling > 0) {
                text.append(items > 0 ? ", падающих сущностей: " : "Удалено падающих сущностей: ").append(falling);
            }
            server.getPlayerList().broadcastSystemMessage(Component.literal(text.toString()), false);
        }
        return new Result(items, falling, projectiles);
    }

    /**
     * Снаряд из списка, который сам уже никуда не денется: его позиция
     * в месте, где сущности не тикают.
     */
    private static boolean isStuckProjectile(ServerLevel level, Entity e, Set<String> types) {
        if (e.isRemoved() || e.isPassenger() || e.isVehicle()) return false;
        if (!types.contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString())) return false;
        // A position that isn't entity-ticking never updates the projectile, so it would stay
        // there indefinitely.
        return !level.isPositionEntityTicking(e.blockPosition());
    }

    /** Список снарядов — читаем настройку, разбираем в набор id. */
    private static String projectilesRaw;
    private static Set<String> projectilesCache = Set.of();

    private static Set<String> projectileTypes() {
        String raw = ModData.setting(PROJECTILES, DEFAULT_PROJECTILES);
        if (raw == null) raw = "";
        // The cache is keyed on the raw text. An empty list makes the set empty, and run() then
        // skips the projectile check entirely.
        if (raw.equals(projectilesRaw)) return projectilesCache;
        Set<String> parsed = new LinkedHashSet<>();
        for (String part : raw.split(",")) {
            String trimmed = part.trim().toLowerCase();
            if (trimmed.isEmpty()) continue;
            // Ids are lowercased, and a bare name gets the vanilla namespace: "Arrow" becomes
            // "minecraft:arrow".
            parsed.add(trimmed.contains(":") ? trimmed : "minecraft:" + trimmed);
        }
        projectilesRaw = raw;
        projectilesCache = Collections.unmodifiableSet(parsed);
        return projectilesCache;
    }

    /**
     * Снимает дополнительные предметы, которые Staaaaaaaaaaaack хранит сверх
     * основного ItemStack, и возвращает их число.
     */
    private static int clearStacked(ItemEntity item) {
        // After the first failure the flag stays set until restart, and every later item counts
        // only its main stack. The flag is volatile so all threads see the change.
        if (!STACKED || stackedBroken) return 0;
        try {
            int extra = StackedCompat.extra(item);
            if (extra > 0) StackedCompat.clearExtra(item);
            // clearExtra runs only for a positive count, and a negative count is treated as 0.
            return Math.max(0, extra);
        } catch (Throwable t) {
            stackedBroken = true;
            LOGGER.error("[ArgonMod] Не удалось обнулить счётчик Staaaaaaaaaaaack,"
                    + " объединённые стаки будут удаляться по одному: {}", t.toString());
            return 0;
        }
    }

    /**
     * Сущность падает с большой высоты, и её можно удалить.
     */
    private static boolean isFalling(Entity e) {
        if (e.isRemoved() || e.onGround() || e.isNoGravity()) return false;
        // For example, a mob that has fallen 7.9 blocks is left alone, while one at 8 is eligible.
        if (e.fallDistance < FALLING_MIN_DISTANCE) return false;
        if (e.isInWater() || e.isInLava()) return false;
        // Пассажиров и транспорт не трогаем.
        if (e.isPassenger() || e.isVehicle()) return false;
        if (e instanceof FallingBlockEntity) return !MobCap.onConstruction(e);
        // Named, leashed, AI-less or persistent mobs are kept even mid-fall.
        if (e instanceof Mob mob) {
            if (mob.hasCustomName() || mob.isLeashed() || mob.isNoAi() || mob.isPersistenceRequired()) return false;
            // На лестнице или в рыхлом снегу это не настоящее падение.
            if (mob.onClimbable() || mob.isInPowderSnow) return false;
            if (isFlying(mob)) return false;
            // Питомцев с хозяином не трогаем.
            if (mob instanceof OwnableEntity owned && owned.getOwnerUUID() != null) return false;
            return !MobCap.onConstruction(e);
        }
        // Anything that is neither a falling block nor a Mob, players included, is never treated
        // as falling.
        return false;
    }

    /**
     * Моб, умеющий летать сам. Таких не снимаем.
     */
    private static boolean isFlying(Mob mob) {
        // Any of these checks is enough: a mob whose attribute set includes flying speed counts as
        // a flyer even without flying movement.
        return mob instanceof FlyingAnimal
                || mob instanceof FlyingMob
                || mob instanceof Bat
                || mob instanceof Blaze
                || mob instanceof Vex
                || mob instanceof Allay
                || mob instanceof EnderDragon
                || mob instanceof WitherBoss
                || mob.getMoveControl() instanceof FlyingMoveControl
                || mob.getNavigation() instanceof FlyingPathNavigation
                // Летунов без ванильных классов выдаёт атрибут скорости полёта.
                || mob.getAttribute(Attributes.FLYING_SPEED) != null;
    }
}
