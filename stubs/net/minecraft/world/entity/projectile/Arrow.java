// Stand-in for Minecraft's Arrow (host stand-in, stubs/): a projectile the host's spawn line makes; it lies where
// it is put (no flight).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends Entity {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }
}
