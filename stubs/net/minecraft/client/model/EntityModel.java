// Stand-in for Minecraft's EntityModel (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> {
}
