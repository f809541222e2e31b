// Stand-in for Minecraft's ChestMenu (host stand-in, stubs/): a container of rows of 9 above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int size;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        // Unlike Minecraft, this stub neither checks that the container has rows * 9 slots nor
        // calls its startOpen.
        this.size = rows * 9;
        for (int i = 0; i < size; i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        PlayerSlots.add(this, playerInventory);
    }

    public static ChestMenu threeRows(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, playerInventory, container, 3);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return PlayerSlots.quickMove(this, index, size);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
