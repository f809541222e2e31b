// Stand-in for Minecraft's HolderLookup (host stand-in, stubs/): only the Provider type ArgonMod passes around.
package net.minecraft.core;

public interface HolderLookup {
    /** Registry access handed to saving and loading; the stand-in's registries are global. */
    interface Provider {
    }
}
