// Stand-in for Sable's sub-level helper behind Sable.HELPER (host stand-in, stubs/): only what ArgonMod calls.
package dev.ryanhcode.sable;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SubLevelHelper {
    // Entities the host has placed on a sub-level; everyone else is in the plain world.
    private final Map<Entity, SubLevel> containing = new WeakHashMap<>();

    /** Without sub-levels a position is already a world position. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        return pos;
    }

    public synchronized SubLevel getContaining(Entity entity) {
        return containing.get(entity);
    }

    /** Host-only: put an entity on a sub-level (null takes it off). */
    public synchronized void setContaining(Entity entity, SubLevel subLevel) {
        if (subLevel == null) containing.remove(entity);
        else containing.put(entity, subLevel);
    }
}
