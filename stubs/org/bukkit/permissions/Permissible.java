// Stand-in for Bukkit's Permissible (host stand-in, stubs/): only what BukkitLp reaches by reflection.
package org.bukkit.permissions;

public interface Permissible {
    boolean isPermissionSet(String name);

    boolean hasPermission(String name);
}
