// Stand-in for the Corpse mod's Death record (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.corpse.corelib.death;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class Death {
    private final UUID id = UUID.randomUUID();
    private final UUID playerUUID;
    private final String playerName;
    // Items from the player's own inventory, and those from other mods' slots.
    private final List<ItemStack> items;
    private final List<ItemStack> additionalItems;

    public Death(UUID playerUUID, String playerName, List<ItemStack> items, List<ItemStack> additionalItems) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.items = new ArrayList<>(items);
        this.additionalItems = new ArrayList<>(additionalItems);
    }

    public UUID getId() {
        return id;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public List<ItemStack> getAdditionalItems() {
        return additionalItems;
    }
}
