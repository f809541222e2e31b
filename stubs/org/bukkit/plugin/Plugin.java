// Stand-in for Bukkit's Plugin (host stand-in, stubs/): only what BukkitLp reaches.
package org.bukkit.plugin;

public interface Plugin {
}
