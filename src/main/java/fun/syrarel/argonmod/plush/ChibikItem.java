/*
 * Block item for the chibik whose display name and tooltip come from the ChibikOwner data
 * component on the stack, not from the item type alone.
 */
package fun.syrarel.argonmod.plush;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

public class ChibikItem extends BlockItem {
    public ChibikItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        ChibikOwner owner = stack.get(PlushContent.CHIBIK_OWNER.get());
        // A non-blank owner name replaces the translated item name outright. A stack without the
        // component, or with a blank name, falls back to the default name.
        if (owner != null && owner.hasName())
            return Component.literal(owner.name());
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        ChibikOwner owner = stack.get(PlushContent.CHIBIK_OWNER.get());
        // The grey skin line comes after anything the base class added and appears only when the
        // skin key is non-blank.
        if (owner != null && !owner.skin().isBlank())
            tooltip.add(Component.translatable("tooltip.argonmod.chibik.skin", owner.skin()).withStyle(ChatFormatting.GRAY));
    }
}
