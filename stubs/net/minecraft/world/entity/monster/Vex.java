// Stand-in for Minecraft's Vex (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vex extends net.minecraft.world.entity.Mob implements Enemy {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }
}
