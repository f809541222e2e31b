// Stand-in for Minecraft's BlockEntityRendererProvider (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.blockentity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    // The stand-in renderers take nothing from it.
    public class Context {
    }
}
