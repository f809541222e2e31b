// Stand-in for Minecraft's EntityDataAccessor (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
