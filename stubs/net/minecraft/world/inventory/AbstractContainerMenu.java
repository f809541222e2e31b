// Stand-in for Minecraft's AbstractContainerMenu (host stand-in, stubs/): slots, the carried stack and slot clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** The slot id a click outside the window has. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** Shift-click: moves the slot's stack elsewhere; returns what was moved, EMPTY when nothing. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Sends changed slots to the client; the stand-in has no client, so there is nothing to send. */
    public void broadcastChanges() {
    }

    /** Sends every slot to the client; nothing to send in the stand-in. */
    public void broadcastFullState() {
    }

    /** Closing: a stack still on the cursor goes back to the player (dropped when it does not fit). */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            ItemStack stack = carried;
            carried = ItemStack.EMPTY;
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    /**
     * Moves stack into slots [start, end) (backwards when reverse): first onto equal stacks, then into
     * empty slots that accept it. Shrinks stack; true when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack in = slot.getItem();
                if (pass == 0) {
                    if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, stack)) continue;
                    int room = Math.min(slot.getMaxStackSize(in), in.getMaxStackSize()) - in.getCount();
                    if (room <= 0) continue;
                    int take = Math.min(room, stack.getCount());
                    in.grow(take);
                    stack.shrink(take);
                    slot.setChanged();
                    moved = true;
                } else if (in.isEmpty() && slot.mayPlace(stack)) {
                    int take = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                    slot.setByPlayer(stack.split(take));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * A click on a slot (SLOT_CLICKED_OUTSIDE for outside the window). PICKUP with button 0 takes,
     * places or swaps the whole stack, button 1 half of it or one item; QUICK_MOVE is a shift-click.
     * Slots' mayPickup and mayPlace are honoured.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (clickType == ClickType.PICKUP && !carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) carried = ItemStack.EMPTY;
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            return;
        }
        ItemStack in = slot.getItem();
        if (carried.isEmpty()) {
            if (in.isEmpty() || !slot.mayPickup(player)) return;
            int take = button == 0 ? in.getCount() : (in.getCount() + 1) / 2;
            carried = slot.remove(take);
        } else if (in.isEmpty()) {
            if (!slot.mayPlace(carried)) return;
            int put = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
            slot.setByPlayer(carried.split(put));
        } else if (ItemStack.isSameItemSameComponents(in, carried)) {
            if (!slot.mayPlace(carried)) return;
            int room = Math.min(slot.getMaxStackSize(in), in.getMaxStackSize()) - in.getCount();
            int put = Math.min(Math.max(room, 0), button == 0 ? carried.getCount() : 1);
            in.grow(put);
            carried.shrink(put);
            slot.setChanged();
        } else if (slot.mayPickup(player) && slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.setByPlayer(carried);
            carried = in;
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }
}
