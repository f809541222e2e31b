// Stand-in for the Stacked mod's Stxck (host stand-in, stubs/): only what ArgonMod calls, and the merge the mod does:
// item entities of the same item lying within half a block join into one, which keeps a full stack and counts the
// rest as its extra items.
package me.frankv.staaaaaaaaaaaack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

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

    /** Host-only (the mod's part of an item entity's tick): merges the item entities near this one into it. */
    public static void merge(ItemEntity item) {
        AABB near = new AABB(item.getX() - 0.5, item.getY() - 0.5, item.getZ() - 0.5,
                item.getX() + 0.5, item.getY() + 0.5, item.getZ() + 0.5);
        for (ItemEntity other : item.level().getEntities(EntityTypeTest.forClass(ItemEntity.class), near, o -> o != item)) {
            if (item.isRemoved() || !ItemStack.isSameItemSameComponents(item.getItem(), other.getItem())) continue;
            int total = item.getItem().getCount() + getExtraItemCount(item) + other.getItem().getCount() + getExtraItemCount(other);
            int max = item.getItem().getMaxStackSize();
            item.getItem().setCount(Math.min(total, max));
            setExtraItemCount(item, total - max);
            setExtraItemCount(other, 0);
            other.discard();
        }
    }
}
