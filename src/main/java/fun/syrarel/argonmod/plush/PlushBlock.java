package fun.syrarel.argonmod.plush;

import net.minecraft.world.level.block.Block;

/**
 * A decorative plush toy. Its look comes entirely from the block model (the "argonmod:plush"
 * loader); the block itself has no state or behaviour of its own.
 */
public final class PlushBlock extends Block {
    public PlushBlock(Properties properties) {
        super(properties);
    }
}
