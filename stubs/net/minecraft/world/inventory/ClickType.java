// Stand-in for Minecraft's ClickType (host stand-in, stubs/): the slot clicks the host's console can make.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
