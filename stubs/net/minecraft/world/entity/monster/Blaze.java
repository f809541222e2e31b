// Stand-in for Minecraft's Blaze (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Blaze extends net.minecraft.world.entity.Mob implements Enemy {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }
}
