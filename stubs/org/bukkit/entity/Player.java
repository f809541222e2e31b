// Stand-in for Bukkit's Player (host stand-in, stubs/): a permissible whose permissions LuckPerms answers.
package org.bukkit.entity;

import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;

import org.bukkit.permissions.Permissible;

public final class Player implements Permissible {
    private final UUID uuid;

    public Player(UUID uuid) {
        this.uuid = uuid;
    }

    private Tristate check(String name) {
        User user = LuckPermsProvider.get().getUserManager().getUser(uuid);
        return user == null ? Tristate.UNDEFINED : user.getCachedData().getPermissionData().checkPermission(name);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return check(name) != Tristate.UNDEFINED;
    }

    /** An unset permission is false (Bukkit's default for permissions it does not know). */
    @Override
    public boolean hasPermission(String name) {
        return check(name).asBoolean();
    }
}
