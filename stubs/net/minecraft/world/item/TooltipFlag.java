// Stand-in for Minecraft's TooltipFlag (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
