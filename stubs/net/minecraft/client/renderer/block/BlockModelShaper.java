// Stand-in for Minecraft's BlockModelShaper (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    // null when no model was put for the state (the stand-in loads no model files).
    public BakedModel getBlockModel(BlockState state) {
        return models.get(state);
    }

    // Host-only: a test or the client start supplies the baked model of a state.
    public void put(BlockState state, BakedModel model) {
        models.put(state, model);
    }
}
