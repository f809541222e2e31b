// Stand-in for Minecraft's MenuProvider (host stand-in, stubs/): makes a menu and names its screen.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
}
