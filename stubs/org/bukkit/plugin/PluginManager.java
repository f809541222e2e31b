// Stand-in for Bukkit's PluginManager (host stand-in, stubs/): only what BukkitLp reaches by reflection.
package org.bukkit.plugin;

import standin.luckperms.LuckPermsPlugin;

public final class PluginManager {
    /** The only plugin there can be is LuckPerms, when the start says it is installed. */
    public Plugin getPlugin(String name) {
        return "LuckPerms".equals(name) && LuckPermsPlugin.present() ? LuckPermsPlugin.INSTANCE : null;
    }
}
