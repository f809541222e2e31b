package fun.syrarel.argonmod.event;

import de.maxhenkel.corpse.corelib.death.Death;
import de.maxhenkel.corpse.corelib.death.DeathManager;
import de.maxhenkel.corpse.corelib.death.PlayerDeathEvent;
import de.maxhenkel.corpse.entities.CorpseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Тело по смерти во время события НЕ появляется.
 *
 * <p>На смерти игрока с подменённым инвентарём дополнительные предметы переносятся в
 * EventInventory, дропы убираются, а игрок заносится в множество. Когда затем в мир
 * входит его CorpseEntity, спавн отменяется и запись о смерти удаляется.</p>
 */
public final class EventCorpse {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");

    /** UUID игроков, погибших на событии: их трупы надо отменить. */
    private static final Set<UUID> SUPPRESS = ConcurrentHashMap.newKeySet();

    /**
     * HIGHEST, so extras are moved and drops removed before lower-priority listeners handle the
     * same death.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void playerDeath(PlayerDeathEvent event) {
        try {
            ServerPlayer dead = event.getPlayer();
            // Only players whose inventory was swapped for the event are handled; everyone else
            // gets a normal corpse.
            if (!EventInventory.swapped(dead.getUUID())) return;

            Death death = event.getDeath();

            // Копируем дополнительные предметы до removeDrops().
            List<ItemStack> extras = new ArrayList<>();
            for (ItemStack st : death.getAdditionalItems()) {
                if (!st.isEmpty()) extras.add(st.copy());
            }

            // If they could not be stored, the player keeps a normal corpse with them.
            if (!extras.isEmpty() && !EventInventory.addExtras(dead, extras)) return;

            event.removeDrops();

            // Consumed by the first matching corpse in corpseSpawn.
            SUPPRESS.add(dead.getUUID());
            LOGGER.info("[ArgonMod] Ивент: у {} без трупа, дополнительных предметов сохранено: {}",
                    dead.getGameProfile().getName(), extras.size());
        } catch (Throwable t) {
            // Failures are logged and swallowed so other listeners still run. If this happens
            // before the UUID is added, the player keeps a normal corpse.
            LOGGER.error("[ArgonMod] Ивент: не удалось обработать смерть для Corpse: {}", t.toString());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void corpseSpawn(EntityJoinLevelEvent event) {
        try {
            if (!(event.getEntity() instanceof CorpseEntity corpse)) return;
            // Fast exit, because this event fires for every entity joining a level, not only for
            // corpses.
            if (SUPPRESS.isEmpty()) return;
            Death death = corpse.getDeath();
            // remove() returns true only once per UUID, so a single corpse is cancelled per
            // recorded death. A corpse without a death record leaves the set untouched.
            if (death == null || !SUPPRESS.remove(death.getPlayerUUID())) return;

            event.setCanceled(true);
            // Запись о смерти удаляем отдельной задачей на сервере.
            if (event.getLevel() instanceof ServerLevel level) {
                // Removal runs as a separate server task, not inside the join handler. Its failure
                // is only logged and does not undo the cancel.
                level.getServer().execute(() -> {
                    try {
                        DeathManager.removeDeath(level, death);
                    } catch (Throwable t) {
                        LOGGER.warn("[ArgonMod] Не удалось удалить запись о смерти {}: {}",
                                death.getPlayerName(), t.toString());
                    }
                });
            }
        } catch (Throwable t) {
            LOGGER.error("[ArgonMod] Ивент: не удалось отменить труп: {}", t.toString());
        }
    }
}
