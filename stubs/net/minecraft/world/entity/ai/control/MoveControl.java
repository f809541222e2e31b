// Stand-in for Minecraft's MoveControl (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

// Walking move control; the stand-in does no pathing, it only marks the kind.
public class MoveControl {
    protected final Mob mob;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }
}
