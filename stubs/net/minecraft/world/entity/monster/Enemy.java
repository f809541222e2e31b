// Stand-in for Minecraft's Enemy (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
