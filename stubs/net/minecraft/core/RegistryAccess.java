// Stand-in for Minecraft's RegistryAccess (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The one registry access of the stand-in (its registries are the global BuiltInRegistries). */
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
