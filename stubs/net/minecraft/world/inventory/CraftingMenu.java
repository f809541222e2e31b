// Stand-in for Minecraft's CraftingMenu (host stand-in, stubs/): the crafting table screen (no recipes are run).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Menu slots: 0 result, 1-9 grid, then the player's inventory (27 main, 9 hotbar). */
public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer grid = new SimpleContainer(9);

    public CraftingMenu(int containerId, Inventory playerInventory) {
        super(MenuType.CRAFTING, containerId);
        addSlot(new Slot(new SimpleContainer(1), 0, 124, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int i = 0; i < 9; i++) addSlot(new Slot(grid, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        PlayerSlots.add(this, playerInventory);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return PlayerSlots.quickMove(this, index, 10);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Items left in the grid go back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack stack = grid.removeItem(i, grid.getItem(i).getCount());
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }
}
