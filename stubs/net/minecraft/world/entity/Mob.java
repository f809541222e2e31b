// Stand-in for Minecraft's Mob (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected MoveControl moveControl;
    protected PathNavigation navigation;
    /**
     * Nothing in this stub sets these three fields, so isPersistenceRequired, isNoAi and isLeashed
     * always give false; Minecraft updates them during play.
     */
    private boolean persistenceRequired;
    private boolean noAi;
    @Nullable private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.navigation = createNavigation(level);
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public MoveControl getMoveControl() { return moveControl; }
    public PathNavigation getNavigation() { return navigation; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public boolean isNoAi() { return noAi; }

    public boolean isLeashed() { return leashHolder != null; }
}
