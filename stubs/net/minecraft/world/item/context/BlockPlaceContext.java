// Stand-in for Minecraft's BlockPlaceContext (host stand-in, stubs/): where and how a block is being placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final ItemStack stack;
    private final BlockPos pos;

    /** Host-only: pos is where the block goes. */
    public BlockPlaceContext(Level level, Player player, ItemStack stack, BlockPos pos) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return stack;
    }

    public BlockPos getClickedPos() {
        return pos;
    }

    /** The horizontal direction the player looks (NORTH without a player). */
    public Direction getHorizontalDirection() {
        return player == null ? Direction.NORTH : Direction.fromYRot(player.getYRot());
    }
}
