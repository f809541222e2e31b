// Stand-in for Minecraft's Allay (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Allay extends net.minecraft.world.entity.Mob {
    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }
}
