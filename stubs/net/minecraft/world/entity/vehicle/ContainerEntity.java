// Stand-in for Minecraft's ContainerEntity (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.vehicle;

public interface ContainerEntity extends net.minecraft.world.Container {
}
