// Host part of the Corpse mod stand-in (stubs/): on a player's death, posts PlayerDeathEvent and spawns the corpse.
package de.maxhenkel.corpse;

import de.maxhenkel.corpse.corelib.death.Death;
import de.maxhenkel.corpse.corelib.death.DeathManager;
import de.maxhenkel.corpse.corelib.death.PlayerDeathEvent;
import de.maxhenkel.corpse.entities.CorpseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class CorpseStandIn {
    // Items other mods would add to a player's next death (Corpse's "additional items"), set by the host.
    private static final Map<UUID, List<ItemStack>> EXTRA = new ConcurrentHashMap<>();

    private CorpseStandIn() {}

    /** Host-only: an item that is not in the player's inventory but goes into the next corpse. */
    public static void addExtraDrop(UUID player, ItemStack stack) {
        EXTRA.computeIfAbsent(player, u -> new ArrayList<>()).add(stack);
    }

    /** Called by the start: hooks player deaths when the corpse mod counts as loaded. */
    public static void start() {
        if (!ModList.get().isLoaded("corpse")) return;
        // Last, and only for deaths nobody cancelled: the corpse takes what the player still carries.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, CorpseStandIn::onDeath);
    }

    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Inventory inv = player.getInventory();
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty()) items.add(st.copy());
        }
        inv.clearContent();
        Death death = new Death(player.getUUID(), player.getGameProfile().getName(), items,
                EXTRA.getOrDefault(player.getUUID(), List.of()));
        EXTRA.remove(player.getUUID());
        NeoForge.EVENT_BUS.post(new PlayerDeathEvent(death, player));
        ServerLevel level = player.serverLevel();
        DeathManager.addDeath(level, death);
        CorpseEntity corpse = new CorpseEntity(level, death);
        corpse.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0f);
        int n = death.getItems().size() + death.getAdditionalItems().size();
        if (level.addFreshEntity(corpse)) {
            System.out.println("[corpse] corpse of " + death.getPlayerName() + " with " + n + " items");
        } else {
            System.out.println("[corpse] corpse of " + death.getPlayerName() + " did not spawn");
        }
    }
}
