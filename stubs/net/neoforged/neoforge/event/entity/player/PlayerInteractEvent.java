// Stand-in for NeoForge's PlayerInteractEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// The stand-in has no InteractionHand: each event carries the stack in the hand used instead.
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final ItemStack stack;
    private final BlockPos pos;
    private final Direction face;

    protected PlayerInteractEvent(Player player, ItemStack stack, BlockPos pos, Direction face) {
        super(player);
        this.stack = stack;
        this.pos = pos;
        this.face = face;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public BlockPos getPos() {
        return pos;
    }

    // Null when the interaction is not aimed at a block face.
    public Direction getFace() {
        return face;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    // Right-click on an entity; cancelled = no interaction.
    public static class EntityInteract extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, ItemStack stack, Entity target) {
            super(player, stack, target.blockPosition(), null);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    // Right-click on a specific spot of an entity (armor stands, frames), posted before EntityInteract.
    public static class EntityInteractSpecific extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final Entity target;

        public EntityInteractSpecific(Player player, ItemStack stack, Entity target) {
            super(player, stack, target.blockPosition(), null);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    // Right-click on a block face; cancelled = neither the block nor the item is used.
    public static class RightClickBlock extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        public RightClickBlock(Player player, ItemStack stack, BlockPos pos, Direction face) {
            super(player, stack, pos, face);
        }
    }

    // Right-click with an item in the air; cancelled = the item is not used.
    public static class RightClickItem extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        public RightClickItem(Player player, ItemStack stack) {
            super(player, stack, player.blockPosition(), null);
        }
    }
}
