// Stand-in for NeoForge's DeferredBlock (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceLocation;

public class DeferredBlock<T extends net.minecraft.world.level.block.Block> extends DeferredHolder<net.minecraft.world.level.block.Block, T> {
    protected DeferredBlock(ResourceLocation id) {
        super(id);
    }
}
