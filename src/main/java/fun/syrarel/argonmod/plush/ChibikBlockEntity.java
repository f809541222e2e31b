package fun.syrarel.argonmod.plush;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Владелец (скин и имя) поставленного чибика. Переходит с предмета на блок при установке
 * и обратно на предмет при ломании.
 */
public final class ChibikBlockEntity extends BlockEntity {
    private static final ChibikOwner NONE = new ChibikOwner("", "");

    /**
     * Never null. A chibik placed from a stack without the component keeps the empty owner, which
     * renders with the default skin.
     */
    private ChibikOwner owner = NONE;

    public ChibikBlockEntity(BlockPos pos, BlockState state) {
        super(PlushContent.CHIBIK_BE.get(), pos, state);
    }

    public ChibikOwner owner() {
        return owner;
    }

    /**
     * Called when the block is placed from an item: the owner comes from the stack's
     * chibik_owner component.
     */
    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        ChibikOwner fromItem = input.get(PlushContent.CHIBIK_OWNER.get());
        if (fromItem != null) owner = fromItem;
    }

    /**
     * Gives the owner back to the dropped item (the loot table copies the block entity's
     * components). The empty owner is left out, so a plain chibik drops a plain item that still
     * stacks with others.
     */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (!owner.equals(NONE)) components.set(PlushContent.CHIBIK_OWNER.get(), owner);
    }

    /**
     * The owner travels as the component, so its tag keys are not kept again in the item's block
     * entity data.
     */
    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        tag.remove("Skin");
        tag.remove("Name");
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as "", which gives the empty owner.
        owner = new ChibikOwner(tag.getString("Skin"), tag.getString("Name"));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("Skin", owner.skin());
        tag.putString("Name", owner.name());
    }

    /**
     * Sent with the chunk, so clients that load it see the owner's skin.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    /**
     * Sent when the block changes while the chunk is already loaded, e.g. right after placing.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
