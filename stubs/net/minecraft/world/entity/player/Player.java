// Stand-in for Minecraft's Player (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.player;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

// Inventory, menus, experience and profile of a player. The game mode lives in ServerPlayer,
// which answers isCreative()/isSpectator() and shows messages.
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0f);
        this.inventoryMenu = new InventoryMenu(inventory, true, this);
        this.containerMenu = inventoryMenu;
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public float getEyeHeight() { return 1.62f; }

    // Chat (false) or action bar (true); ServerPlayer shows it, a plain Player has no screen.
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    // ---- menus ----

    // Back to the inventory menu; the menu is told it was removed (the inventory menu too: its cursor
    // and crafting grid go back), and Close is posted for any other menu.
    public void closeContainer() {
        AbstractContainerMenu closing = containerMenu;
        closing.removed(this);
        if (closing != inventoryMenu) NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, closing));
        containerMenu = inventoryMenu;
    }

    // ---- dropping ----

    // A toss: ItemTossEvent is posted; unless cancelled, the item enters the level. Null if cancelled.
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        ItemEntity entity = drop(stack, false, includeThrowerName);
        if (entity == null) return null;
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, this)).isCanceled()) return null;
        level().addFreshEntity(entity);
        return entity;
    }

    // Makes the item entity at the player's eyes (not yet in the level); dropAround scatters it.
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        if (includeThrowerName) entity.setThrower(this);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (dropAround) {
            double speed = random.nextDouble() * 0.5;
            double angle = random.nextDouble() * Math.PI * 2;
            entity.setDeltaMovement(new Vec3(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed));
        } else {
            double yaw = Math.toRadians(getYRot());
            double pitch = Math.toRadians(getXRot());
            entity.setDeltaMovement(new Vec3(-Math.sin(yaw) * Math.cos(pitch) * 0.3, -Math.sin(pitch) * 0.3 + 0.1,
                    Math.cos(yaw) * Math.cos(pitch) * 0.3));
        }
        return entity;
    }

    @Override
    protected void dropEquipment() {
        inventory.dropAll();
    }

    // ---- combat ----

    // Creative and spectator players take only damage that bypasses invulnerability.
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source)
                || (isCreative() || isSpectator()) && !source.bypassesInvulnerability();
    }

    // A hit with the hand: AttackEntityEvent is posted; unless cancelled, the target takes 1 damage.
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        target.hurt(DamageSource.playerAttack(this), 1.0f);
    }

    // Dead players stay until respawn replaces them.
    @Override
    protected void tickDeath() {
        deathTime++;
    }
}
