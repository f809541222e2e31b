// Stand-in for Minecraft's SyncedDataHolder (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.syncher;

// What owns a SynchedEntityData (Entity).
public interface SyncedDataHolder {
}
