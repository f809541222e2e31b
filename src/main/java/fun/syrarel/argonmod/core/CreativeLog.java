package fun.syrarel.argonmod.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fun.syrarel.argonmod.sync.Sync;
import fun.syrarel.argonmod.util.Texts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Лог взятого из креатива. */
public final class CreativeLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    /** Сколько миллисекунд отданный предмет лежит в пуле и может быть «забран обратно». */
    private static final long POOL_TTL_MS = 120_000L;
    /** Предельное время открытой партии даже при непрерывных взятиях. */
    private static final long MAX_BATCH_MS = 30_000L;
    /** Длина окна учёта удерживаемых предметов. */
    private static final long HELD_WINDOW_MS = 15_000L;

    /** Недавно отданный предмет в креативном пуле. */
    private record PoolEntry(ItemStack stack, long at) {}

    /** Счётчик «сколько такого взято» для одного предмета. */
    private static final class Taken {
        final ItemStack sample;    // образец (count=1), для отображения
        int count;
        int dropped;               // сколько из них — на пол

        Taken(ItemStack sample) { this.sample = sample; }
    }

    /** Сколько предметов такого типа игрок держал в последних окнах. */
    private static final class Held {
        int cur;   // текущее окно
        int prev;  // предыдущее окно
        long start;

        int max() { return Math.max(cur, prev); }
    }

    /** Состояние по игроку. */
    private static final class Tracker {
        /** Что недавно было в креативном пуле — чтобы возврат в него не считался взятием. */
        final List<PoolEntry> pool = new ArrayList<>();
        /** Чистое взятие: дефицит пула и всё, что ушло на пол. Ключ — предмет с хэшем компонентов. */
        final Map<String, Taken> taken = new LinkedHashMap<>();
        /** Максимумы удержания по looseKey. */
        final Map<String, Held> held = new HashMap<>();
        /** Снимок количеств в инвентаре по looseKey. */
        Map<String, Integer> totals = new HashMap<>();
        /** Копия предмета на курсоре на момент снимка. */
        ItemStack carried = ItemStack.EMPTY;
        long firstAt, lastAt;
    }

    private static final Map<UUID, Tracker> trackers = new ConcurrentHashMap<>();

    private CreativeLog() {}

    /**
     * Событие правки слота креативного инвентаря. slot &lt;0 — бросание на пол.
     */
    public static void onCreativeSlot(ServerPlayer player, int slot, ItemStack stack) {
        if (!ModConfig.get().creative.enabled) return;
        if (!player.gameMode.isCreative()) return;

        // Количество сверх максимума стака не учитываем.
        if (!stack.isEmpty() && stack.getCount() > stack.getMaxStackSize()) return;

        Tracker t = trackers.computeIfAbsent(player.getUUID(), u -> new Tracker());
        long now = System.currentTimeMillis();

        // Pool entries older than POOL_TTL_MS (2 min) are dropped first, so re-taking an item that
        // was put back longer ago counts as a fresh take.
        t.pool.removeIf(e -> now - e.at > POOL_TTL_MS);
        // The snapshot must be taken before the slot changes: gained() uses its totals and cursor,
        // and the read of `old` below must still see the old slot content.
        snapshot(player, t, now);

        // A drop goes through the same offsets as a slot edit (pool, cursor, held), so throwing
        // away something already owned is not counted.
        if (slot < 0) {                       // бросание на пол
            if (!stack.isEmpty()) gained(t, stack, stack.getCount(), true, now);
            return;
        }
        // Только слоты меню инвентаря игрока 1..45.
        if (slot < 1 || slot > 45) return;
        // This is the slot content before this packet is applied.
        ItemStack old = player.inventoryMenu.getSlot(slot).getItem();
        // Same item on both sides: only the difference counts. Example: 16 becomes 64, so 48 are
        // gained; 64 becomes 16, so 48 go to the pool.
        if (similar(old, stack)) {            // один и тот же предмет — считаем дельту
            int delta = stack.getCount() - old.getCount();
            if (delta > 0) gained(t, stack, delta, false, now);
            else if (delta < 0) t.pool.add(new PoolEntry(old.copyWithCount(-delta), now));
            return;
        }
        // A different item replaced the old one, so the whole old stack counts as returned to the
        // pool.
        if (!old.isEmpty()) t.pool.add(new PoolEntry(old.copy(), now));   // вытеснено в пул
        if (!stack.isEmpty()) gained(t, stack, stack.getCount(), false, now);
    }

    /**
     * Засчитывает взятый из креатива предмет.
     *
     * @param drop  предмет брошен на пол.
     */
    private static void gained(Tracker t, ItemStack stack, int amount, boolean drop, long now) {
        // Offsets run in a fixed order: pool, then cursor, then held amounts. Only what is left
        // after all three is logged.
        int left = amount;

        // 1. Недавно положенное в пул — это не взятие. Это и есть «положил обратно».
        Iterator<PoolEntry> it = t.pool.iterator();
        while (it.hasNext() && left > 0) {
            PoolEntry e = it.next();
            if (!similar(e.stack, stack)) continue;
            int use = Math.min(left, e.stack.getCount());
            left -= use;
            // The pool entry is shrunk in place, so the same returned amount cannot offset two
            // takes.
            e.stack.shrink(use);
            if (e.stack.isEmpty()) it.remove();
        }

        // 2. Предмет с курсора — не взятие.
        if (left > 0 && !t.carried.isEmpty() && similar(t.carried, stack)) {
            // The cursor stack comes from the snapshot made before this edit, so an item picked up
            // and placed in a slot is not counted.
            left -= Math.min(left, t.carried.getCount());
        }

        // 3. Возврат ранее удерживаемого количества — не взятие.
        if (left > 0) {
            String lk = looseKey(stack);
            Held h = t.held.get(lk);
            if (h != null) {
                // This is how many were held recently but are no longer in the inventory. Example:
                // 64 held in the last window and 0 now means up to 64 can come back without being
                // counted.
                int missing = h.max() - t.totals.getOrDefault(lk, 0);
                if (missing > 0) {
                    int use = Math.min(left, missing);
                    left -= use;
                    // Both windows are reduced, so the same returned amount is not forgiven twice.
                    h.cur = Math.max(0, h.cur - use);
                    h.prev = Math.max(0, h.prev - use);
                }
            }
        }
        if (left <= 0) return;

        // 4. Остальное — взято из креатива.
        String key = key(stack);
        // Stacks whose component patches differ get separate lines. The LinkedHashMap keeps the
        // order of first take for the output.
        Taken tk = t.taken.computeIfAbsent(key, k -> new Taken(stack.copyWithCount(1)));
        tk.count += left;
        if (drop) tk.dropped += left;
        // A firstAt of 0 means no batch is open. flush() resets it to 0.
        if (t.firstAt == 0) t.firstAt = now;
        t.lastAt = now;
    }

    /** Тот же ли это предмет: id, имя и зачарования, без количества. */
    private static boolean similar(ItemStack a, ItemStack b) {
        // Only the id, custom name and enchantments are compared. Count and other components are
        // ignored.
        return a.getItem() == b.getItem() && looseKey(a).equals(looseKey(b));
    }

    /** Ключ предмета для учёта и распознавания перемещения: только id, имя и зачарования. */
    private static String looseKey(ItemStack s) {
        StringBuilder b = new StringBuilder(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
        if (s.has(DataComponents.CUSTOM_NAME)) b.append('|').append(s.getHoverName().getString());
        List<String> ench = new ArrayList<>();
        enchants(s.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY), ench);
        enchants(s.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY), ench);
        // The enchantment and stored-enchantment entries are sorted so that their order does not
        // change the key.
        Collections.sort(ench);
        return b.append('|').append(ench).toString();
    }

    /**
     * Снимок инвентаря и курсора до правки слота; обновляет окна удержания.
     */
    private static void snapshot(ServerPlayer player, Tracker t, long now) {
        Map<String, Integer> totals = new HashMap<>();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Counts are summed per loose key across every slot of the player inventory.
            if (!s.isEmpty()) totals.merge(looseKey(s), s.getCount(), Integer::sum);
        }
        t.totals = totals;
        // The cursor is copied so that later changes to it leave the snapshot unchanged.
        t.carried = player.containerMenu.getCarried().copy();
        // Keys no longer in the inventory get 0, so their windows keep rolling and can expire.
        for (String k : new HashSet<>(t.held.keySet())) totals.putIfAbsent(k, 0);
        for (var en : totals.entrySet()) {
            Held h = t.held.computeIfAbsent(en.getKey(), k -> {
                Held nh = new Held();
                nh.start = now;
                return nh;
            });
            // The window rolls after 15 s. cur moves to prev only if the window lasted under 30 s.
            // Example: a roll at 20 s keeps cur, but a roll at 40 s after a long idle gap sets
            // prev to 0.
            if (now - h.start >= HELD_WINDOW_MS) {
                h.prev = (now - h.start) < MAX_BATCH_MS ? h.cur : 0;
                h.cur = 0;
                h.start = now;
            }
            // cur keeps the highest count seen within the window.
            h.cur = Math.max(h.cur, en.getValue());
        }
        // Entries with nothing held in either window are removed, so the map does not grow.
        t.held.values().removeIf(h -> h.cur == 0 && h.prev == 0);
    }

    /** Ключ для агрегации: предмет + хэш изменённых компонентов. */
    private static String key(ItemStack s) {
        // Only the hash of the patch goes into the key, so the key cannot be turned back into
        // components. The sample stack is kept for display.
        return BuiltInRegistries.ITEM.getKey(s.getItem()) + "#" + s.getComponentsPatch().hashCode();
    }

    /** Отправляет накопленное по игроку, если он ещё на сервере, и забывает его состояние. */
    public static void forget(UUID uuid) {
        Tracker t = trackers.get(uuid);
        // A batch is sent only if it is non-empty and the player is online. The tracker is removed
        // in every case.
        if (t != null && !t.taken.isEmpty()) {
            ServerPlayer p = Moderation.server().getPlayerList().getPlayer(uuid);
            if (p != null) flush(p, t);
        }
        trackers.remove(uuid);
    }

    /** Отправляет партии, которые успокоились или открыты дольше MAX_BATCH_MS. */
    public static void tick() {
        long now = System.currentTimeMillis();
        // Example: with flushSeconds 5, a batch is sent 5 s after the last take, or 30 s after the
        // first take even if taking goes on.
        long quiet = ModConfig.get().creative.flushSeconds * 1000L;
        for (Map.Entry<UUID, Tracker> en : trackers.entrySet()) {
            Tracker t = en.getValue();
            if (t.taken.isEmpty()) continue;
            if (now - t.lastAt < quiet && now - t.firstAt < MAX_BATCH_MS) continue;
            ServerPlayer p = Moderation.server().getPlayerList().getPlayer(en.getKey());
            // The tracker itself is kept; only the pending batch is lost.
            if (p == null) { t.taken.clear(); t.firstAt = 0; continue; }  // игрока нет — партия отбрасывается
            flush(p, t);
        }
    }

    private static void flush(ServerPlayer p, Tracker t) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", p.getStringUUID());
        o.addProperty("name", p.getGameProfile().getName());
        o.addProperty("group", Perms.group(p));
        o.addProperty("dim", p.level().dimension().location().toString());
        o.addProperty("x", p.getBlockX());
        o.addProperty("y", p.getBlockY());
        o.addProperty("z", p.getBlockZ());
        o.addProperty("from", t.firstAt);
        o.addProperty("to", t.lastAt);

        JsonArray items = new JsonArray();
        StringBuilder log = new StringBuilder();
        for (Taken tk : t.taken.values()) {
            JsonObject it = new JsonObject();
            String id = BuiltInRegistries.ITEM.getKey(tk.sample.getItem()).toString();
            it.addProperty("id", id);
            it.addProperty("name", tk.sample.getHoverName().getString());
            it.addProperty("count", tk.count);
            it.addProperty("dropped", tk.dropped);
            String details = details(tk.sample);
            if (details != null) it.addProperty("details", details);
            items.add(it);
            log.append(tk.count).append("× ").append(id)
                    .append(details == null ? "" : " [" + details + "]").append("; ");
        }
        o.add("items", items);
        // Clearing the batch and resetting firstAt opens the next batch. lastAt is left as is, but
        // tick() skips empty batches.
        t.taken.clear();
        t.firstAt = 0;

        LOGGER.info("[ArgonMod] Креатив: {} взял {}", p.getGameProfile().getName(), log);
        Sync.creative(o);
    }

    /**
     * Содержательная часть предмета сверх id и количества: имя, зачарования и
     * прочие изменённые компоненты.
     */
    private static String details(ItemStack stack) {
        List<String> parts = new ArrayList<>();
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            parts.add("имя «" + stack.getHoverName().getString() + "»");
        }
        enchants(stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY), parts);
        enchants(stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY), parts);

        List<String> other = new ArrayList<>();
        for (var entry : stack.getComponentsPatch().entrySet()) {
            var type = entry.getKey();
            if (type == DataComponents.CUSTOM_NAME
                    || type == DataComponents.ENCHANTMENTS
                    || type == DataComponents.STORED_ENCHANTMENTS) continue;
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            // An unregistered component type shows as "?". Only the path is kept and the namespace
            // is dropped.
            other.add(key == null ? "?" : key.getPath());
        }
        if (!other.isEmpty()) parts.add("данные: " + String.join(", ", other));

        // The text is clipped to 400 characters.
        return parts.isEmpty() ? null : Texts.clip(String.join("; ", parts), 400);
    }

    private static void enchants(ItemEnchantments ench, List<String> out) {
        if (ench.isEmpty()) return;
        List<String> list = new ArrayList<>();
        for (var e : ench.entrySet()) {
            String name = e.getKey().unwrapKey()
                    .map(k -> k.location().getPath())
                    .orElse("?");
            list.add(name + " " + e.getIntValue());
        }
        out.add("чары: " + String.join(", ", list));
    }
}
