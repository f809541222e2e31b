// Stand-in for Minecraft's FallingBlockEntity (host stand-in, stubs/): only what ArgonMod calls. It falls (gravity
// 0.04 a tick, drag 0.98), counting fallDistance, and lands on the first non-air block below, where it goes.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (isNoGravity() || onGround()) return;
        double dy = (getDeltaMovement().y - 0.04) * 0.98;
        double y = getY() + dy;
        BlockPos below = BlockPos.containing(getX(), y, getZ());
        if (!level().getBlockState(below).isAir()) {
            setPos(getX(), below.getY() + 1, getZ());
            setOnGround(true);
            fallDistance = 0;
            discard();
            return;
        }
        setDeltaMovement(new Vec3(0, dy, 0));
        setPos(getX(), y, getZ());
        fallDistance -= (float) dy;
        if (y < level().getMinBuildHeight() - 64) discard();
    }
}
