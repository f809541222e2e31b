// Stand-in for Minecraft's FlyingAnimal (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
