package fun.syrarel.argonmod.plush;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * A plush block item that Curios can also wear, in the "plush_shoulder" slots. Registered only
 * when Curios is loaded; PlushShoulderRenderer draws it.
 */
public final class PlushCurioItem extends BlockItem implements ICurioItem {
    public PlushCurioItem(Block block, Properties properties) {
        super(block, properties);
    }
}
