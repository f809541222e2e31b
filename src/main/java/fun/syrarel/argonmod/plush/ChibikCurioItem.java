package fun.syrarel.argonmod.plush;

import net.minecraft.world.level.block.Block;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The chibik item when Curios is loaded. It keeps ChibikItem's name and skin tooltip and can also
 * be worn in the "plush_shoulder" slots.
 */
public final class ChibikCurioItem extends ChibikItem implements ICurioItem {
    public ChibikCurioItem(Block block, Properties properties) {
        super(block, properties);
    }
}
