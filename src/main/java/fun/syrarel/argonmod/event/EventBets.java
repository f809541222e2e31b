package fun.syrarel.argonmod.event;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Ставки на события. Валюта — алмазы: алмаз = 1, алмазный блок = 9.
 * Баланс и списание считаются по инвентарю игрока.
 */
public final class EventBets {

    // [0] алмаз 1, [1] алмазный блок 9 — от мелкого к крупному.
    private static final String[] IDS = {"minecraft:diamond", "minecraft:diamond_block"};
    /**
     * Matched by index with IDS. Both arrays must keep the same length and ascending order,
     * because take() spends from the front and give() pays from the back.
     */
    private static final long[] VALUES = {1L, 9L};

    private EventBets() {}

    private static Item item(int idx) {
        // Looked up on every call. An unregistered id yields null, and available() also rejects
        // AIR.
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(IDS[idx])).orElse(null);
    }

    /** Проверка, что оба предмета зарегистрированы. */
    public static boolean available() {
        for (int i = 0; i < IDS.length; i++) {
            Item it = item(i);
            if (it == null || it == Items.AIR) return false;
        }
        return true;
    }

    /** Баланс в алмазах = сумма по инвентарю. */
    public static long balance(ServerPlayer p) {
        long total = 0;
        Inventory inv = p.getInventory();
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack st = inv.getItem(slot);
            if (st.isEmpty()) continue;
            for (int i = 0; i < IDS.length; i++) {
                // A stack matches at most one currency item.
                if (st.getItem() == item(i)) { total += st.getCount() * VALUES[i]; break; }
            }
        }
        return total;
    }

    /** Списать сумму. Сначала забираются алмазы, остаток добирается блоками. */
    public static boolean take(ServerPlayer p, long amount) {
        // Checking the full balance first means the two passes can always cover the amount, so
        // nothing is taken from a player who is short.
        if (amount <= 0 || balance(p) < amount) return false;
        long remaining = amount;
        Inventory inv = p.getInventory();
        for (int i = 0; i < IDS.length && remaining > 0; i++) {
            Item coin = item(i);
            // Example: 12 owed, with 5 diamonds and 2 blocks. The diamonds cover 5, leaving 7.
            // ceil(7 / 9) = 1 block, so remaining becomes -2 and two diamonds come back as change.
            long need = (remaining + VALUES[i] - 1) / VALUES[i]; // сколько предметов этого вида нужно (округление вверх)
            for (int slot = 0; slot < inv.getContainerSize() && need > 0; slot++) {
                ItemStack st = inv.getItem(slot);
                if (st.isEmpty() || st.getItem() != coin) continue;
                int use = (int) Math.min(need, st.getCount());
                // shrink edits the stack held in the slot, and an emptied slot is then reset to
                // ItemStack.EMPTY.
                st.shrink(use);
                if (st.isEmpty()) inv.setItem(slot, ItemStack.EMPTY);
                need -= use;
                remaining -= use * VALUES[i];
            }
        }
        // Блок мог перекрыть остаток — тогда remaining ушёл в минус, возвращаем сдачу.
        if (remaining < 0) give(p, -remaining);
        // Sends the changed slots to the client.
        p.inventoryMenu.broadcastChanges();
        return true;
    }

    /**
     * Pays the largest item first: 20 becomes 2 blocks and 2 diamonds. Zero or negative amounts
     * give nothing. Stacks are split by the item's default max stack size, and whatever does not
     * fit in the inventory is dropped by the player.
     */
    public static void give(ServerPlayer p, long amount) {
        long remaining = amount;
        for (int i = IDS.length - 1; i >= 0 && remaining > 0; i--) {
            long count = remaining / VALUES[i];
            remaining -= count * VALUES[i];
            Item coin = item(i);
            while (count > 0) {
                int n = (int) Math.min(count, coin.getDefaultMaxStackSize());
                ItemStack st = new ItemStack(coin, n);
                if (!p.getInventory().add(st)) p.drop(st, false);
                count -= n;
            }
        }
    }

    // ---- чистая логика (делегирует в BetMath) ----

    /** Коэффициент на сторону team. См. {@link BetMath#coefficient}. */
    public static double coefficient(long poolTeam, long poolOther, int feePercent) {
        return BetMath.coefficient(poolTeam, poolOther, feePercent);
    }

    /** Выплата победившему. См. {@link BetMath#payout}. */
    public static long payout(long amount, long poolWinner, long poolLoser, int feePercent) {
        return BetMath.payout(amount, poolWinner, poolLoser, feePercent);
    }
}
