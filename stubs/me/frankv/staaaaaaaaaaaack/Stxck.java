// Stand-in for the Stacked mod's Stxck (host stand-in, stubs/): only what ArgonMod calls.
package me.frankv.staaaaaaaaaaaack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.item.ItemEntity;

public final class Stxck {
    // Extra items an item entity carries beyond its stack, per entity.
    private static final Map<ItemEntity, Integer> EXTRA = new WeakHashMap<>();

    private Stxck() {}

    public static synchronized int getExtraItemCount(ItemEntity item) {
        return EXTRA.getOrDefault(item, 0);
    }

    public static synchronized void setExtraItemCount(ItemEntity item, int count) {
        if (count <= 0) EXTRA.remove(item);
        else EXTRA.put(item, count);
    }
}
