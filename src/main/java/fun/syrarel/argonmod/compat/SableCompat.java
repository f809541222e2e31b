package fun.syrarel.argonmod.compat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The Sable surface lives here. This class touches Sable's mixin-injected API,
 * so it must only be loaded when Sable is present.
 */
public final class SableCompat {

    private SableCompat() {
    }

    /** Where the entity actually is in the world, even on a sub-level. */
    public static Vec3 worldPos(Entity entity) {
        // Projects the raw position out of any sub-level into world coordinates.
        return Sable.HELPER.projectOutOfSubLevel(entity.level(), entity.position());
    }

    /** True if the entity is inside or tracking a sub-level. */
    public static boolean onSubLevel(Entity entity) {
        // Being contained in a sub-level is checked first.
        if (Sable.HELPER.getContaining(entity) != null) {
            return true;
        }
        // Otherwise fall back to the mixin-added tracking state. Entities without that extension
        // count as not on a sub-level.
        return entity instanceof EntityMovementExtension ext
            && ext.sable$getTrackingSubLevel() != null;
    }
}
