// Stand-in for the Corpse mod's CorpseEntity (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.corpse.entities;

import de.maxhenkel.corpse.corelib.death.Death;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/**
 * Keeps its Death only in memory, since the save hooks are empty, where the Corpse mod's entity
 * writes it to its save data.
 */
public class CorpseEntity extends Entity {
    public static final EntityType<CorpseEntity> TYPE = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("corpse", "corpse"),
            EntityType.Builder.<CorpseEntity>of(CorpseEntity::new, MobCategory.MISC).build("corpse"));

    private Death death;

    public CorpseEntity(EntityType<? extends CorpseEntity> type, Level level) {
        super(type, level);
    }

    public CorpseEntity(Level level, Death death) {
        this(TYPE, level);
        this.death = death;
    }

    public Death getDeath() {
        return death;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
