// Stand-in for Minecraft's WitherBoss (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WitherBoss extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }
}
