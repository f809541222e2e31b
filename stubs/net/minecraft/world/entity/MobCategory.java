// Stand-in for Minecraft's MobCategory (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    MISC
}
