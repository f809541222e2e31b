// Stand-in for Minecraft's ItemEntity (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import me.frankv.staaaaaaaaaaaack.Stxck;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

// A stack lying in the world: it ages, despawns after its lifespan and can be picked up.
public class ItemEntity extends Entity {
    private static final int DEFAULT_PICKUP_DELAY = 10;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final boolean STACKED = ModList.get().isLoaded("staaaaaaaaaaaack");

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    public int lifespan = 6000;
    @Nullable private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { this.pickupDelay = DEFAULT_PICKUP_DELAY; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public void setThrower(Entity entity) { this.thrower = entity.getUUID(); }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        age++;
        if (age >= lifespan) discard();
        else if (STACKED) Stxck.merge(this); // the Stacked mod's part of the tick
    }

    // A player touches the item: ItemEntityPickupEvent.Pre may refuse (FALSE) or force (TRUE) it;
    // what fits goes into the inventory, then ItemEntityPickupEvent.Post reports the change.
    public void playerTouch(Player player) {
        if (isRemoved() || item.isEmpty()) return;
        TriState decision = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this)).canPickup();
        if (decision == TriState.FALSE) return;
        if (hasPickUpDelay() && decision != TriState.TRUE) return;
        ItemStack original = item.copy();
        int before = item.getCount();
        player.getInventory().add(item);
        if (item.getCount() == before) return;
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
        if (item.isEmpty()) discard();
    }
}
