/*
 * Routes NeoForge server, player and interaction events to EventManager, and adds restrictions for
 * players whose event kit is active. Server start and stop, login, logout, death and respawn are
 * forwarded unchanged. A server tick counter calls fastTick on every tick and tick on every
 * twentieth one. Damage between two players is cancelled whenever EventManager.blockDamage agrees.
 * For kit holders, every restriction goes through kit(), which asks EventManager.kitActive by
 * UUID. These restrictions cancel tossing, optionally block pickup, close non-inventory menus, and
 * stop use of item-storing blocks and of frames, armor stands, allays or container entities while
 * an item is held.
 */
package fun.syrarel.argonmod.event;

import fun.syrarel.argonmod.core.ModConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Обработчики событий ивента: блокировка PvP и ограничения для игроков с набором ивента. */
public final class EventEvents {

    /**
     * Counts Post server ticks; it is only read to pace EventManager.tick.
     */
    private int ticks;

    @SubscribeEvent
    public void started(ServerStartedEvent event) {
        EventManager.onServerStarted(event.getServer());
    }

    @SubscribeEvent
    public void stopping(ServerStoppingEvent event) {
        EventManager.onServerStopping();
    }

    @SubscribeEvent
    public void tick(ServerTickEvent.Post event) {
        ticks++;
        EventManager.fastTick();
        // Example: at ticks 20, 40 and 60 the slow tick runs, while ticks 1 to 19 only get
        // fastTick.
        if (ticks % 20 == 0) EventManager.tick(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are forwarded; any other entity type is ignored.
        if (event.getEntity() instanceof ServerPlayer p) EventManager.onLogin(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) EventManager.onLogout(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void death(LivingDeathEvent event) {
        // The damage source is passed along so EventManager can tell how the player died.
        if (event.getEntity() instanceof ServerPlayer p) EventManager.onDeath(p, event.getSource());
    }

    @SubscribeEvent
    public void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) EventManager.onRespawn(p);
    }

    /** Урон игроку от игрока отменяется, если так решает EventManager; сообщение — только в состоянии OPEN. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void damage(LivingIncomingDamageEvent event) {
        // getSource().getEntity() is the responsible entity, not the direct one, so an arrow shot
        // by a player still counts as that player attacking.
        if (event.getEntity() instanceof ServerPlayer victim
                && event.getSource().getEntity() instanceof ServerPlayer attacker
                && EventManager.blockDamage(victim, attacker)) {
            event.setCanceled(true);
            EventState current = EventManager.current();
            // A null state skips the message, but the damage stays cancelled.
            if (current != null && current.is("OPEN")) {
                deny(attacker, "PvP на ивенте выключено.");
            }
        }
    }

    /**
     * A player that is not a ServerPlayer is never treated as a kit holder, so every handler below
     * passes it through.
     */
    private static boolean kit(Player p) {
        return p instanceof ServerPlayer && EventManager.kitActive(p.getUUID());
    }

    private static void deny(Player p, String text) {
        // "§c" colours the text red, and true shows it above the hotbar rather than in chat.
        p.displayClientMessage(Component.literal("§c" + text), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void toss(ItemTossEvent event) {
        if (kit(event.getPlayer())) {
            // Cancelling keeps the item entity from being spawned into the world.
            event.setCanceled(true);
            // A cancelled toss has already taken the stack out of the inventory, so it is put back.
            event.getPlayer().getInventory().add(event.getEntity().getItem());
            deny(event.getPlayer(), "На ивенте предметы набора выбрасывать нельзя.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void pickup(ItemEntityPickupEvent.Pre event) {
        // TriState.FALSE forbids the pickup outright, whatever other listeners decide. This
        // applies only when the config flag is on.
        if (ModConfig.get().events.kitBlockPickup && kit(event.getPlayer()))
            event.setCanPickup(TriState.FALSE);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void openMenu(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !kit(p)) return;
        AbstractContainerMenu menu = event.getContainer();
        // The player's own inventory screen and the crafting table stay usable; every other menu
        // is closed.
        if (menu instanceof InventoryMenu || menu instanceof CraftingMenu) return;
        // Закрываем открытое меню отложенно, через очередь задач сервера.
        p.server.execute(p::closeContainer);
        deny(p, "Пока на тебе набор ивента, контейнеры недоступны.");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void useBlock(PlayerInteractEvent.RightClickBlock event) {
        // Returns before any block lookup for players without a kit.
        if (!kit(event.getEntity())) return;
        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockEntity be =
                level.getBlockEntity(event.getPos());
        // Blocks without a block entity cannot hold items here, so they are never blocked.
        if (be == null) return;
        // Любой BE с предметным хранилищем: Container или capability ItemHandler.
        boolean inventory = be instanceof Container
                || level.getCapability(Capabilities.ItemHandler.BLOCK,
                event.getPos(), event.getFace()) != null
                || level.getCapability(Capabilities.ItemHandler.BLOCK,
                event.getPos(), null) != null;
        if (inventory) {
            // Cancelling the whole right-click stops the container from opening, not just the item
            // use.
            event.setCanceled(true);
            deny(player, "Пока на тебе набор ивента, контейнеры недоступны.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void useEntity(PlayerInteractEvent.EntityInteract event) {
        // An empty hand leaves the interaction allowed, so only handing over a held stack is
        // blocked.
        if (!kit(event.getEntity()) || event.getItemStack().isEmpty()) return;
        Entity target = event.getTarget();
        if (target instanceof ItemFrame || target instanceof ArmorStand
                || target instanceof Allay || target instanceof ContainerEntity) {
            event.setCanceled(true);
            deny(event.getEntity(), "На ивенте предметы набора нельзя вкладывать.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void useEntitySpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Same filter and targets as useEntity. The cancel happens without a message.
        if (!kit(event.getEntity()) || event.getItemStack().isEmpty()) return;
        Entity target = event.getTarget();
        if (target instanceof ItemFrame || target instanceof ArmorStand
                || target instanceof Allay || target instanceof ContainerEntity) {
            event.setCanceled(true);
        }
    }
}
