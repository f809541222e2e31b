/*
 * Turns the actions of players flagged by Watch.watched into log lines through NeoForge handlers
 * that all run at LOWEST priority. Each handler checks the player is watched and, for most
 * channels, that the matching ModConfig.Watch flag is on, then calls Watch.record or Watch.block.
 * Two per-player maps work together: lastClick keeps the last right-clicked block so that a
 * container opened soon after is named after it, and open keeps a snapshot of the container's
 * contents at open, which is compared with the contents at close. Logout clears both maps, and the
 * command handler also passes player commands to StaffTeleport whether or not the player is
 * watched.
 */
package fun.syrarel.argonmod.listener;

import fun.syrarel.argonmod.core.ModConfig;
import fun.syrarel.argonmod.core.Moderation;
import fun.syrarel.argonmod.core.StaffTeleport;
import fun.syrarel.argonmod.core.Watch;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * All the event detectors that feed {@code /watch}. Writing a list line is {@link Watch#record}
 * and gating is {@link Watch#watched}. Off-switches live in
 * {@link fun.syrarel.argonmod.core.ModConfig.Watch} per channel so noisy classes can be cut
 * without touching code. Everything runs at LOWEST priority and most handlers skip cancelled events.
 */
public final class WatchEvents {

    /**
     * Reads ModConfig.get() on every call rather than keeping a copy, so each handler checks the
     * flags as they are when its event fires.
     */
    private ModConfig.Watch cfg() { return ModConfig.get().watch; }

    /**
     * Returns null for non-players, unwatched players and a null entity, because instanceof is
     * false on null; the death handler relies on this for a missing killer.
     */
    private static ServerPlayer watched(Entity e) {
        return e instanceof ServerPlayer p && Watch.watched(p) ? p : null;
    }

    /**
     * Only the three vanilla dimension ids get a display label; any other id, such as a modded
     * dimension, is returned unchanged.
     */
    private static String dimName(String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> "Верхний мир";
            case "minecraft:the_nether" -> "Ад";
            case "minecraft:the_end" -> "Энд";
            default -> dim;
        };
    }

    // ———————————————————————————————— session ————————————————————————————————

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        ServerPlayer p = watched(event.getEntity());
        if (p == null) return;
        // Falls back to "?" when the connection has no remote address instead of calling
        // getIpAddress.
        String ip = p.connection.getRemoteAddress() == null ? "?" : p.getIpAddress();
        Watch.record(p, "join", "🟢 Зашёл на сервер ("
                + dimName(p.level().dimension().location().toString()) + ", IP " + ip
                + ", режим " + p.gameMode.getGameModeForPlayer().getName() + ")");
        // Staff are told about every watched login, and neither this message nor the join line
        // depends on a channel flag.
        Moderation.notifyStaff("§e👁 " + p.getGameProfile().getName()
                + " §7(под наблюдением) зашёл на сервер");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ServerPlayer p = watched(event.getEntity());
        // Both maps are cleared before the watched check, so an entry made while a player was
        // watched does not survive the session if their watch status changed.
        open.remove(event.getEntity().getUUID());
        lastClick.remove(event.getEntity().getUUID());
        if (p != null) Watch.record(p, "leave", "🔴 Вышел с сервера");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        ServerPlayer p = watched(event.getEntity());
        // Dimension changes fall under the movement flag and are logged without a cancellation
        // check.
        if (p != null && cfg().movement)
            Watch.record(p, "dimension", "🌀 Перешёл: " + dimName(event.getFrom().location().toString())
                    + " → " + dimName(event.getTo().location().toString()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void gamemode(PlayerEvent.PlayerChangeGameModeEvent event) {
        ServerPlayer p = watched(event.getEntity());
        // Game mode changes have no config flag of their own; only cancelled changes are skipped.
        if (p != null && !event.isCanceled())
            Watch.record(p, "gamemode", "🎮 Режим игры: " + event.getCurrentGameMode().getName()
                    + " → " + event.getNewGameMode().getName());
    }

    // ———————————————————————————————— movement (commands only) ————————————————————————————————

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void teleport(EntityTeleportEvent.TeleportCommand event) {
        ServerPlayer p = watched(event.getEntity());
        // Only command teleports reach this handler, and the int casts truncate toward zero, so a
        // target X of -3.7 is logged as -3.
        if (p != null && !event.isCanceled() && cfg().movement)
            Watch.record(p, "teleport", "✨ Телепорт командой → "
                    + (int) event.getTargetX() + " " + (int) event.getTargetY() + " " + (int) event.getTargetZ());
    }

    // ———————————————————————————————— chat ————————————————————————————————

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void chat(ServerChatEvent event) {
        ServerPlayer p = watched(event.getPlayer());
        if (p != null && !event.isCanceled() && cfg().chat)
            Watch.record(p, "chat", "💬 " + event.getRawText());
    }

    // ———————————————————————————————— commands ————————————————————————————————

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void command(CommandEvent event) {
        // Every non-cancelled command from any player goes to StaffTeleport before the watch
        // check; the console and command blocks have no ServerPlayer entity and are skipped.
        if (!event.isCanceled() && event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer sp)
            StaffTeleport.command(sp, event.getParseResults().getReader().getString());
        ServerPlayer p = watched(event.getParseResults().getContext().getSource().getEntity());
        if (p == null || !cfg().commands) return;
        String input = event.getParseResults().getReader().getString();
        // Cancelled commands are still logged, with a blocked marker; stripping one leading slash
        // and adding one back means "tp a" and "/tp a" both appear as "/tp a".
        Watch.record(p, "command", (event.isCanceled() ? "⛔ (заблокирована) " : "⌨ ") + "/" + input.replaceFirst("^/", ""));
    }

    // ———————————————————————————————— world actions ————————————————————————————————

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void breakBlock(BlockEvent.BreakEvent event) {
        // The block is named through GameEvents.blockId and logged through Watch.block.
        ServerPlayer p = watched(event.getPlayer());
        if (p != null && !event.isCanceled() && cfg().blocks)
            Watch.block(p, "break", GameEvents.blockId(event.getState()), event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void placeBlock(BlockEvent.EntityPlaceEvent event) {
        // Placement events come from any entity; watched() keeps only watched players.
        ServerPlayer p = watched(event.getEntity());
        if (p != null && !event.isCanceled() && cfg().blocks)
            Watch.block(p, "place", GameEvents.blockId(event.getPlacedBlock()), event.getPos());
    }

    /**
     * Holds the clicked position, the block's translated display name and the click time in
     * milliseconds.
     */
    private record Click(BlockPos pos, String block, long at) {}
    private final java.util.Map<UUID, Click> lastClick = new java.util.concurrent.ConcurrentHashMap<>();

    /** Remembers the last block a watched player right-clicked, so the next container open can
     *  be named after it instead of the menu type. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void click(PlayerInteractEvent.RightClickBlock event) {
        // The pattern variable p is bound only once the instanceof test succeeds, and the
        // short-circuit order keeps it from being read otherwise.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p) || !Watch.watched(p)) return;
        BlockState state = p.level().getBlockState(event.getPos());
        lastClick.put(p.getUUID(), new Click(event.getPos(),
                state.getBlock().getName().getString(), System.currentTimeMillis()));
    }

    // ———————————————————————————————— containers ————————————————————————————————

    /** Snapshot of the container's contents at open: item key → {display name, count}. */
    private record Snapshot(AbstractContainerMenu menu, java.util.Map<String, Object[]> items, String where, BlockPos pos) {}
    /**
     * Keyed by player UUID, with at most one snapshot per player, so a new open replaces an
     * earlier unclosed one.
     */
    private final java.util.Map<UUID, Snapshot> open = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Totals item counts per key across all container slots; the key is the registry id plus the
     * hash of the component patch, so two slots of 32 and 16 identical dirt become one entry of
     * 48, while the same item with different components stays separate.
     */
    private static java.util.Map<String, Object[]> contents(AbstractContainerMenu menu, ServerPlayer p) {
        java.util.Map<String, Object[]> map = new java.util.LinkedHashMap<>();
        for (Slot slot : menu.slots) {
            // Menus include the player's own inventory rows; skipping them keeps moves within the
            // inventory out of the diff.
            if (slot.container == p.getInventory()) continue; // own inventory is not the container's contents
            ItemStack s = slot.getItem();
            if (s.isEmpty()) continue;
            String key = BuiltInRegistries.ITEM.getKey(s.getItem()) + "#" + s.getComponentsPatch().hashCode();
            var v = map.computeIfAbsent(key, k -> new Object[] {s.getHoverName().getString(), 0});
            // The count is stored as a boxed Integer in slot 1 of the array, and the cast unboxes
            // it before adding.
            v[1] = (int) v[1] + s.getCount();
        }
        return map;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void containerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Watch.watched(p) || !cfg().containers) return;
        var menu = event.getContainer();
        if (menu == p.inventoryMenu) return; // own inventory is not a container
        // Name the container after the block right-clicked within the last 3 s and use its
        // coordinates; otherwise fall back to the menu type at the player's position.
        Click click = lastClick.get(p.getUUID());
        String where; BlockPos pos;
        // A click at time t names a container opened at t+2500 ms after the block, but one opened
        // at t+3500 ms falls back to the menu type.
        if (click != null && System.currentTimeMillis() - click.at() < 3000) {
            where = click.block();
            pos = click.pos();
        } else {
            String type;
            try {
                // Uses the path of the menu's registry key, and uses the class's simple name when
                // there is no key or when getType throws.
                var key = BuiltInRegistries.MENU.getKey(menu.getType());
                type = key == null ? menu.getClass().getSimpleName() : key.getPath();
            } catch (UnsupportedOperationException e) {
                type = menu.getClass().getSimpleName();
            }
            where = type;
            // Without a recent click, the player's own block position stands in as the container
            // location.
            pos = p.blockPosition();
        }
        open.put(p.getUUID(), new Snapshot(menu, contents(menu, p), where, pos));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void containerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The snapshot is removed before any other check, so a stale one never carries over to a
        // later close.
        Snapshot snap = open.remove(p.getUUID());
        // A close for a different menu object than the one snapshotted logs nothing.
        if (snap == null || snap.menu() != event.getContainer() || !Watch.watched(p)) return;
        java.util.Map<String, Object[]> after = contents(snap.menu(), p);
        java.util.List<String> took = new java.util.ArrayList<>();
        java.util.List<String> put = new java.util.ArrayList<>();
        // Keys gone at close count as zero; for example 10 before and 4 after adds "6× Dirt" to
        // took, while 2 before and 5 after adds 3 to put.
        for (var e : snap.items().entrySet()) {
            int before = (int) e.getValue()[1];
            var a = after.get(e.getKey());
            int now = a == null ? 0 : (int) a[1];
            if (now < before) took.add((before - now) + "× " + e.getValue()[0]);
            else if (now > before) put.add((now - before) + "× " + e.getValue()[0]);
        }
        // Keys that first appear at close count fully as put.
        for (var e : after.entrySet())
            if (!snap.items().containsKey(e.getKey())) put.add(e.getValue()[1] + "× " + e.getValue()[0]);
        // A net change of zero, such as taking 5 and putting the same 5 back, writes no line.
        if (took.isEmpty() && put.isEmpty()) return;
        StringBuilder sb = new StringBuilder("📦 " + snap.where() + " (" + GameEvents.pos(snap.pos()) + ")");
        if (!took.isEmpty()) sb.append(" — взял: ").append(String.join(", ", took));
        // Uses a dash when nothing was taken and a semicolon after a took list.
        if (!put.isEmpty()) sb.append(took.isEmpty() ? " — " : "; ").append("положил: ").append(String.join(", ", put));
        Watch.record(p, "container", sb.toString(), snap.pos());
    }

    // ———————————————————————————————— items ————————————————————————————————

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void toss(ItemTossEvent event) {
        ServerPlayer p = watched(event.getPlayer());
        if (p == null || event.isCanceled() || !cfg().items) return;
        ItemStack s = event.getEntity().getItem();
        Watch.record(p, "drop", "🫳 Выбросил " + s.getCount() + "× " + s.getHoverName().getString());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void pickup(ItemEntityPickupEvent.Post event) {
        ServerPlayer p = watched(event.getPlayer());
        // This handler does no cancellation check; picked is the original count minus what is
        // left, so 64 on the ground with 20 left logs 44, and a full inventory gives 0 and no
        // line.
        if (p == null || !cfg().items) return;
        ItemStack original = event.getOriginalStack();
        int picked = original.getCount() - event.getCurrentStack().getCount();
        if (picked > 0) Watch.record(p, "pickup", "🫴 Подобрал " + picked + "× " + original.getHoverName().getString());
    }

    // ———————————————————————————————— combat ————————————————————————————————

    /** Hits throttle to one line per (watched, victim) pair per 15 s — a fight is one event. */
    private final java.util.Map<String, Long> hitThrottle = new java.util.concurrent.ConcurrentHashMap<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void attack(AttackEntityEvent event) {
        ServerPlayer p = watched(event.getEntity());
        if (p == null || event.isCanceled() || !cfg().combat) return;
        // Only hits on players are logged; mobs are ignored.
        if (!(event.getTarget() instanceof ServerPlayer victim)) return;
        String key = p.getStringUUID() + victim.getStringUUID();
        long now = System.currentTimeMillis();
        Long last = hitThrottle.get(key);
        // The stored time changes only when a line is written, so hits at 0 s and 10 s give one
        // line and a hit at 16 s gives another.
        if (last != null && now - last < 15_000) return;
        hitThrottle.put(key, now);
        // Above 2000 pairs the whole map is cleared, which keeps it bounded; afterwards the next
        // hit of any pair is logged again.
        if (hitThrottle.size() > 2000) hitThrottle.clear();
        Watch.record(p, "pvp", "⚔ Бьёт игрока " + victim.getGameProfile().getName());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void death(LivingDeathEvent event) {
        if (event.isCanceled() || !cfg().combat) return;
        LivingEntity dead = event.getEntity();
        Entity killer = event.getSource().getEntity();
        ServerPlayer deadWatched = watched(dead);
        if (deadWatched != null) {
            // With no attacking entity the damage source's message id is used instead, for example
            // for falls.
            String by = killer == null ? event.getSource().getMsgId() : killer.getName().getString();
            Watch.record(deadWatched, "death", "💀 Умер (" + by + ")");
        }
        // Kills are logged only when the victim is a player or a mob with a custom name.
        if (watched(killer) instanceof ServerPlayer p && (dead instanceof ServerPlayer || dead.hasCustomName()))
            Watch.record(p, "kill", "🗡 Убил " + (dead instanceof ServerPlayer sp ? "игрока " + sp.getGameProfile().getName() : dead.getName().getString()));
    }
}
