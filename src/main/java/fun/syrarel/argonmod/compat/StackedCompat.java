package fun.syrarel.argonmod.compat;

import me.frankv.staaaaaaaaaaaack.Stxck;

import net.minecraft.world.entity.item.ItemEntity;

/**
 * All the Stacked-mod surface lives here, so this class must only be loaded
 * when that mod is present.
 */
public final class StackedCompat {

    private StackedCompat() {
    }

    public static int extra(ItemEntity item) {
        // Returns the extra count Stxck keeps for this entity.
        return Stxck.getExtraItemCount(item);
    }

    public static void clearExtra(ItemEntity item) {
        // Sets that extra count to zero.
        Stxck.setExtraItemCount(item, 0);
    }
}
