// Stand-in for Minecraft's EntityRendererProvider (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T> create(Context context);

    // The stand-in renderers take nothing from it.
    public class Context {
    }
}
