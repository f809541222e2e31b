// Stand-in for Minecraft's Bat (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bat extends net.minecraft.world.entity.Mob {
    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }
}
