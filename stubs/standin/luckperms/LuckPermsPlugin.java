// Stand-in for the LuckPerms Bukkit plugin object (stubs/): its class loader sees the same LuckPerms stand-in.
package standin.luckperms;

import org.bukkit.plugin.Plugin;

public final class LuckPermsPlugin implements Plugin {
    public static final LuckPermsPlugin INSTANCE = new LuckPermsPlugin();

    private LuckPermsPlugin() {}

    /** The start setting -Dstandin.bukkit=true: a Bukkit server with the LuckPerms plugin. */
    public static boolean present() {
        return Boolean.getBoolean("standin.bukkit");
    }
}
