/*
 * Enforces a per-chunk mob limit in two ways: join cancels a newly spawning mob when its chunk
 * already holds the limit, and tick periodically culls each server level back to it. Both rely on
 * counts to decide which entities matter: living mobs whose type is not exempt and which are not
 * on a Create contraption or a Sable sub-level. Settings are read from ModConfig on every event,
 * so a reload takes effect without a restart.
 */
package fun.syrarel.argonmod.core;

import fun.syrarel.argonmod.compat.SableCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Лимит мобов на чанк: новых сверх лимита не пускает, лишних периодически удаляет.
 * Мобы на конструкциях Create и Sable не считаются.
 */
public final class MobCap {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    /** Сравнение по имени класса: Create может быть не установлен. */
    private static final String CONTRAPTION_CLASS =
            "com.simibubi.create.content.contraptions.AbstractContraptionEntity";
    private static final boolean SABLE = ModList.get().isLoaded("sable");
    /** Какие типы сущностей оказались контрапшенами: дешевле один раз пройти по иерархии, чем на каждую join. */
    private static final Map<Class<?>, Boolean> CONTRAPTION_TYPES = new ConcurrentHashMap<>();

    /** Порядок удаления: сначала враждебные, среди равных — самые новые. */
    private static final Comparator<Mob> REMOVAL_ORDER =
            Comparator.<Mob, Boolean>comparing(m -> !(m instanceof Enemy)).thenComparingInt(m -> m.tickCount);

    private int ticks;

    /**
     * Не пускает нового моба в чанк, где лимит уже достигнут. Загруженные с диска не проверяются.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void join(EntityJoinLevelEvent event) {
        ModConfig.MobCap cfg = ModConfig.get().mobCap;
        // Entities read back from saved chunks are never cancelled here; only the periodic cull
        // can trim them.
        if (!cfg.enabled || event.loadedFromDisk()) return;
        if (!(event.getLevel() instanceof ServerLevel level) || !counts(event.getEntity())) return;
        // The count covers mobs already present, so with perChunk 6 a chunk holding 6 counted mobs
        // turns away the next one.
        if (countIn(level, event.getEntity().chunkPosition()) >= cfg.perChunk) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void tick(ServerTickEvent.Post event) {
        ModConfig.MobCap cfg = ModConfig.get().mobCap;
        // ServerTickEvent.Post fires once per server tick, so with checkSeconds 5 a cull runs
        // every 100 ticks; the config keeps checkSeconds at least 1, so the divisor is never zero.
        if (!cfg.enabled || ++ticks % (20 * cfg.checkSeconds) != 0) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            cull(level, cfg.perChunk);
        }
    }

    private static void cull(ServerLevel level, int limit) {
        // Groups counted mobs by packed chunk coordinate in a single pass over the level's
        // entities.
        Map<Long, List<Mob>> byChunk = new HashMap<>();
        for (Entity e : level.getAllEntities()) {
            if (counts(e)) {
                byChunk.computeIfAbsent(e.chunkPosition().toLong(), k -> new ArrayList<>()).add((Mob) e);
            }
        }
        for (Map.Entry<Long, List<Mob>> entry : byChunk.entrySet()) {
            List<Mob> mobs = entry.getValue();
            if (mobs.size() <= limit) continue;
            // Booleans order false before true, so the negated Enemy test puts enemies first, and
            // ascending tickCount then puts the youngest first.
            mobs.sort(REMOVAL_ORDER);
            // The first size minus limit mobs are discarded: 9 mobs with limit 6 removes the 3 at
            // the head of the order.
            List<Mob> extra = mobs.subList(0, mobs.size() - limit);
            Map<String, Integer> removed = new TreeMap<>();
            for (Mob mob : extra) {
                removed.merge(EntityType.getKey(mob.getType()).toString(), 1, Integer::sum);
                mob.discard();
            }
            ChunkPos cp = new ChunkPos(entry.getKey());
            // mobs still holds the discarded entries, so the logged size is the count before
            // culling; removed gives counts per type id in alphabetical order.
            LOGGER.info("[ArgonMod] Лимит мобов {}: чанк {} {} ({} {}) в {} — было {}, удалено {}",
                    limit, cp.x, cp.z, cp.getMiddleBlockX(), cp.getMiddleBlockZ(),
                    level.dimension().location(), mobs.size(), removed);
        }
    }

    private static int countIn(ServerLevel level, ChunkPos cp) {
        // Covers the whole chunk column from build floor to ceiling; the max block coordinates are
        // inclusive, hence the +1.
        AABB column = new AABB(cp.getMinBlockX(), level.getMinBuildHeight(), cp.getMinBlockZ(),
                cp.getMaxBlockX() + 1, level.getMaxBuildHeight(), cp.getMaxBlockZ() + 1);
        // Bounding boxes from a neighbouring chunk can overlap the column, so the chunkPosition
        // check keeps only mobs whose own position lies in this chunk.
        return level.getEntities(EntityTypeTest.forClass(Mob.class), column,
                m -> m.chunkPosition().equals(cp) && counts(m)).size();
    }

    private static boolean counts(Entity e) {
        if (!(e instanceof Mob) || !e.isAlive()) return false;
        // Exemptions match the full registry id string, such as minecraft:ender_dragon.
        if (ModConfig.get().mobCap.exempt.contains(EntityType.getKey(e.getType()).toString())) return false;
        return !onConstruction(e);
    }

    /**
     * Моб сам является контрапшеном Create, едет на нём (на любом уровне вложенности)
     * или находится на подуровне Sable.
     */
    static boolean onConstruction(Entity e) {
        if (isContraption(e.getClass())) return true;
        // Walks the whole vehicle chain, so a mob riding a minecart that sits on a contraption
        // still counts as being on it.
        for (Entity v = e.getVehicle(); v != null; v = v.getVehicle()) {
            if (isContraption(v.getClass())) return true;
        }
        return SABLE && onSableSafe(e);
    }

    private static boolean isContraption(Class<?> type) {
        // Caches the result per concrete class; the superclass walk compares names, so Create's
        // classes are never referenced directly.
        return CONTRAPTION_TYPES.computeIfAbsent(type, t -> {
            for (Class<?> c = t; c != null; c = c.getSuperclass()) {
                if (CONTRAPTION_CLASS.equals(c.getName())) return true;
            }
            return false;
        });
    }

    /** Проверка Sable упала: дальше все мобы считаются стоящими на конструкции. */
    private static volatile boolean sableBroken;

    private static boolean onSableSafe(Entity e) {
        // After the first failure every mob is treated as being on a construction, so no mob
        // counts and the cap stops acting until the server restarts.
        if (sableBroken) return true;
        try {
            return SableCompat.onSubLevel(e);
        } catch (Throwable t) {
            sableBroken = true;
            LOGGER.error("[ArgonMod] Лимит мобов ВЫКЛЮЧЕН: проверка конструкций Sable не работает ({})", t.toString());
            return true;
        }
    }
}
