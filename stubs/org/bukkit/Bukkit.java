// Stand-in for Bukkit's Bukkit class (host stand-in, stubs/): only what BukkitLp reaches by reflection.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import standin.luckperms.LuckPermsStandIn;

public final class Bukkit {
    private static final PluginManager PLUGINS = new PluginManager();

    private Bukkit() {}

    public static PluginManager getPluginManager() {
        return PLUGINS;
    }

    /** The online player with that UUID, or null. */
    public static Player getPlayer(UUID uuid) {
        return LuckPermsStandIn.isOnline(uuid) ? new Player(uuid) : null;
    }
}
