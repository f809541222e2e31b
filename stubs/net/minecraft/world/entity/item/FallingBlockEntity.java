// Stand-in for Minecraft's FallingBlockEntity (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }
}
