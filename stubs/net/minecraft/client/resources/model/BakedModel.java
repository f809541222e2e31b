// Stand-in for Minecraft's BakedModel (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.resources.model;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    // side null = the quads that are never culled.
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random);
}
