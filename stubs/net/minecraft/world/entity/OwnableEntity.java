// Stand-in for Minecraft's OwnableEntity (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();
}
