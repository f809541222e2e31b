/*
 * Static helpers that build chibik stacks carrying an owner component and hand them to a server
 * player.
 */
package fun.syrarel.argonmod.plush;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class Chibiks {
    private Chibiks() {}

    public static ItemStack stack(String skin, String name, int count) {
        // The count is clamped to 1..16, the item's stack limit; 0 becomes 1, and 40 becomes 16.
        ItemStack stack = new ItemStack(PlushContent.CHIBIK_ITEM.get(), Math.max(1, Math.min(count, 16)));
        stack.set(PlushContent.CHIBIK_OWNER.get(), new ChibikOwner(skin, name == null ? "" : name));
        return stack;
    }

    public static void give(ServerPlayer player, ItemStack stack) {
        // If the inventory does not accept the stack, it is dropped into the world at the player
        // instead.
        if (!player.getInventory().add(stack))
            player.drop(stack, false);
    }
}
