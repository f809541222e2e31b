// Stand-in for Minecraft's PathNavigation (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

// Ground navigation; the stand-in does no pathing, it only marks the kind.
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }
}
