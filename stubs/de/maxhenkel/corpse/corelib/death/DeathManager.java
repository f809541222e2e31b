// Stand-in for the Corpse mod's DeathManager (host stand-in, stubs/): the stored deaths per level.
package de.maxhenkel.corpse.corelib.death;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public final class DeathManager {
    private static final Map<ServerLevel, List<Death>> DEATHS = new HashMap<>();

    private DeathManager() {}

    /** Host-only: store a death record. */
    public static synchronized void addDeath(ServerLevel level, Death death) {
        DEATHS.computeIfAbsent(level, l -> new ArrayList<>()).add(death);
    }

    public static synchronized void removeDeath(ServerLevel level, Death death) {
        List<Death> list = DEATHS.get(level);
        if (list != null && list.removeIf(d -> d.getId().equals(death.getId()))) {
            System.out.println("[corpse] death record of " + death.getPlayerName() + " removed");
        }
    }
}
