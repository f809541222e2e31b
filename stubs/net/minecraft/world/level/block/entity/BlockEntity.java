// Stand-in for Minecraft's BlockEntity (host stand-in, stubs/): data kept at a block, saved to NBT and moved to and from item components.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private final BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Marks the data as changed; the stand-in world has no chunk to mark dirty, it saves block entities when it saves. */
    public void setChanged() {
    }

    public void setRemoved() {
        remove = true;
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /** The data sent to clients with the chunk; none by default. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The packet sent to clients when the block entity changes; none by default. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** Removes from tag the keys that its item components already carry. */
    public void removeComponentsFromTag(CompoundTag tag) {
    }

    /** Reads the components of the item the block was placed from. */
    protected void applyImplicitComponents(DataComponentInput input) {
    }

    /** Puts the components the dropped item should carry. */
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    /** Host-only use: called when the block is placed from stack. */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyImplicitComponents(new DataComponentInput() {
            @Override
            public <T> T get(DataComponentType<T> type) {
                return stack.get(type);
            }
        });
    }

    /** Host-only use: the components for the item dropped when the block breaks. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    protected interface DataComponentInput {
        <T> T get(DataComponentType<T> type);
    }
}
