// Stand-in helper for Minecraft's menus: the 36 player-inventory slots under a container and shift-click between them.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

final class PlayerSlots {
    private PlayerSlots() {
    }

    /** Adds main inventory (9..35) then hotbar (0..8). */
    static void add(AbstractContainerMenu menu, Inventory inventory) {
        for (int i = 9; i < 36; i++) menu.addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) menu.addSlot(new Slot(inventory, i, 8 + i * 18, 142));
    }

    /** Container slots [0, size) <-> player slots after them. */
    static ItemStack quickMove(AbstractContainerMenu menu, int index, int size) {
        Slot slot = menu.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean moved = index < size
                ? menu.moveItemStackTo(stack, size, menu.slots.size(), true)
                : menu.moveItemStackTo(stack, 0, size, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
