/*
 * Builds a 9x6 chest-style editor for one kit. invSlot maps container cells to player slot
 * numbers, unmapped cells get locked grey panes, and the player's own inventory is appended below.
 * The constructor places the panes, then the loaded kit entries, then adds 54 menu slots followed
 * by 36 player slots, so menu indices 0-53 are the kit and 54-89 the player. When the menu closes
 * on the server, collect turns the mapped cells back into Slot-tagged entries and EventKit.save
 * overwrites the kit file, reporting the outcome to the player.
 */
package fun.syrarel.argonmod.event;

import fun.syrarel.argonmod.util.Texts;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Inventory editor for event kits, a GUI mirror of the player inventory:
 * rows 0-2 = main inventory (slots 9-35), row 3 = hotbar (0-8), row 4 =
 * armour and offhand (container slots 38-41, 43); everything else is locked
 * filler panes. Below is the editing player's own inventory.
 *
 * <p>On close the content is saved via {@link EventKit} as an NBT list of
 * entries with a {@code Slot} byte and the saved item stack.
 */
public final class KitMenu extends AbstractContainerMenu {

    /**
     * 54 cells, matching the GENERIC_9x6 menu type.
     */
    private static final int SIZE = 6 * 9;

    /** Container index -> player slot; -1 = filler pane (not saved). */
    static int invSlot(int idx) {
        // Examples: idx 0 → 9, idx 26 → 35, idx 27 → hotbar 0, idx 35 → 8. The numbers 100-103 and
        // 150 are the values written into the Slot byte.
        if (idx >= 0 && idx <= 26) return 9 + idx;   // rows 0-2 -> 9..35
        if (idx >= 27 && idx <= 35) return idx - 27; // row 3 hotbar -> 0..8
        // Indices 36, 37, 42 and 44-53 fall to default and become panes.
        return switch (idx) {
            case 38 -> 103;  // helmet
            case 39 -> 102;  // chest
            case 40 -> 101;  // legs
            case 41 -> 100;  // boots
            case 43 -> 150;  // offhand
            default -> -1;
        };
    }

    /**
     * Captions sit on row 5, directly beneath the armour cells (38+9 = 47 … 41+9 = 50) and the
     * offhand cell (43+9 = 52), and on cell 36, just under the hotbar row. All other panes get a
     * blank name.
     */
    private static String label(int idx) {
        return switch (idx) {
            case 47 -> "↑ Шлем";
            case 48 -> "↑ Нагрудник";
            case 49 -> "↑ Поножи";
            case 50 -> "↑ Ботинки";
            case 52 -> "↑ Вторая рука";
            case 36 -> "Хотбар — ряд выше";
            default -> " ";
        };
    }

    /**
     * This slot refuses both placing and taking, so the filler panes can't be moved.
     * quickMoveStack also relies on its mayPickup.
     */
    private static final class Locked extends Slot {
        Locked(Container c, int idx, int x, int y) {
            super(c, idx, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }

    private final String name;
    /**
     * Detached buffer: edits here touch no real inventory until collect serialises them on close.
     */
    private final Container container = new SimpleContainer(SIZE);

    public KitMenu(int id, Inventory playerInv, String name, ListTag kit) {
        super(MenuType.GENERIC_9x6, id);
        this.name = name;
        // Panes go in first, so unmapped cells are never empty.
        for (int i = 0; i < SIZE; i++) {
            if (invSlot(i) < 0) {
                ItemStack pane = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
                pane.set(DataComponents.CUSTOM_NAME, Component.literal(label(i)));
                container.setItem(i, pane);
            }
        }
        if (kit != null) {
            for (Tag t : kit) {
                CompoundTag entry = (CompoundTag) t;
                // The byte is signed, so offhand 150 is stored as -106. Masking with 255 turns
                // -106 back into 150.
                int slot = entry.getByte("Slot") & 255;
                // An entry that fails to parse becomes an empty cell instead of aborting the load.
                ItemStack stack = ItemStack.parse(playerInv.player.registryAccess(), entry).orElse(ItemStack.EMPTY);
                // A slot number with no cell, such as 36, is dropped. Each valid number hits
                // exactly one cell.
                for (int i = 0; i < SIZE; i++) {
                    if (invSlot(i) == slot) container.setItem(i, stack);
                }
            }
        }
        // Kit cells are added first, at 18-pixel steps from (8, 18), so a menu slot index equals
        // its container index.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                int idx = row * 9 + col;
                int x = 8 + col * 18;
                int y = 18 + row * 18;
                addSlot(invSlot(idx) < 0 ? new Locked(container, idx, x, y) : new Slot(container, idx, x, y));
            }
        }
        // The player's main inventory becomes menu slots 54-80 and the hotbar 81-89, drawn below
        // the chest area.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, 198));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Locked panes fail mayPickup, so shift-clicking one moves nothing.
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // From the kit, items go to the player's slots, filled from the end. From the player, they
        // go only to cells 0-35, so the armour and offhand cells must be filled by hand.
        boolean moved = index < SIZE
                ? moveItemStackTo(stack, SIZE, slots.size(), true)
                : moveItemStackTo(stack, 0, 36, false);
        if (!moved) return ItemStack.EMPTY;
        // A fully moved stack clears its source slot; a partial move only marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open unconditionally, since its container belongs to no block or entity
        // that could disappear.
        return true;
    }

    /** Содержимое как список NBT-слотов (Slot: byte + сохранённый предмет).
     *  Filler-стёкла и предметы из инвентаря игрока не попадают. */
    public ListTag collect(Player player) {
        ListTag list = new ListTag();
        for (int i = 0; i < SIZE; i++) {
            int inv = invSlot(i);
            ItemStack stack = container.getItem(i);
            // Panes and empty cells are skipped, so the list holds only real kit items.
            if (inv < 0 || stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            // The cast keeps the low 8 bits: 150 becomes -106, and the constructor's mask undoes
            // this on load.
            entry.putByte("Slot", (byte) inv);
            list.add(stack.save(player.registryAccess(), entry));
        }
        return list;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // removed also runs for the client-side copy of the menu; only the server instance saves.
        if (!(player instanceof ServerPlayer sp)) return;
        ListTag items = collect(player);
        // Every close overwrites the kit file, even when nothing was changed.
        if (EventKit.save(name, items)) {
            sp.sendSystemMessage(Texts.ok("Набор «" + name + "» сохранён: предметов " + items.size() + "."));
        } else {
            sp.sendSystemMessage(Texts.err("Не удалось сохранить набор «" + name + "» — смотри лог сервера."));
        }
    }
}
