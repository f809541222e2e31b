/*
 * A floating pet entity with no physics or gravity that takes no damage and is not written to the
 * world save. Owner, skin and ring slot live in synched entity data so clients see them. Each tick
 * it eases toward a point on a ring around its owner. On the server it removes itself once the
 * owner is missing, removed or in another level.
 */
package fun.syrarel.argonmod.pet;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Питомец-чибик, парит рядом с владельцем.
 * Не сохраняется в мир, спавнится заново при входе.
 */
public final class ChibikPet extends Entity {

    /**
     * Synched fields: the skin name, the owner UUID, this pet's index in the ring and the ring's
     * size.
     */
    private static final EntityDataAccessor<String> SKIN = SynchedEntityData.defineId(ChibikPet.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(ChibikPet.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> SLOT = SynchedEntityData.defineId(ChibikPet.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TOTAL = SynchedEntityData.defineId(ChibikPet.class, EntityDataSerializers.INT);

    /**
     * Tick counter for the vertical bob; it is not synched, so client and server each count their
     * own.
     */
    private int bob;

    public ChibikPet(EntityType<? extends ChibikPet> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setOwnerUuid(UUID uuid) { this.entityData.set(OWNER, Optional.ofNullable(uuid)); }
    public UUID getOwnerUuid() { return this.entityData.get(OWNER).orElse(null); }
    /**
     * Null becomes the empty string, matching the defined default.
     */
    public void setSkin(String skin) { this.entityData.set(SKIN, skin == null ? "" : skin); }
    public String getSkin() { return this.entityData.get(SKIN); }
    public void setSlot(int index, int total) {
        this.entityData.set(SLOT, index);
        // Total is clamped to at least 1 because tick divides by it.
        this.entityData.set(TOTAL, Math.max(1, total));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SKIN, "");
        builder.define(OWNER, Optional.empty());
        builder.define(SLOT, 0);
        builder.define(TOTAL, 1);
    }

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isInvulnerableTo(DamageSource source) { return true; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }

    /**
     * Left empty so the client ignores interpolated position updates from the server and places
     * the pet by its own tick.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) { }

    @Override
    public void tick() {
        super.tick();
        bob++;
        UUID ownerId = getOwnerUuid();
        Player owner = ownerId == null ? null : level().getPlayerByUUID(ownerId);
        // Only the server discards; a client keeps the entity until the server removes it.
        if (level() instanceof ServerLevel && (owner == null || owner.isRemoved() || owner.level() != level())) {
            discard();
            return;
        }
        // On a client the owner may not be loaded yet, so the pet just holds still.
        if (owner == null || owner.level() != level()) return;

        setOldPosAndRot();
        // Owner yaw in radians; forward (-sin, cos) is the facing direction on the XZ plane, and
        // side is that turned a quarter turn.
        float oyaw = owner.getYRot() * ((float) Math.PI / 180f);
        double fx = -Math.sin(oyaw);
        double fz = Math.cos(oyaw);
        int slot = entityData.get(SLOT);
        int total = Math.max(1, entityData.get(TOTAL));
        // расставляем питомцев по кольцу вокруг владельца, плавное движение к целевой точке
        double angle = Math.PI * (2 * slot + 1) / total;
        double radius = 1.2;
        Vec3 forward = new Vec3(fx, 0, fz);
        Vec3 side = new Vec3(fz, 0, -fx);
        Vec3 offset = forward.scale(Math.cos(angle) * radius).add(side.scale(Math.sin(angle) * radius));
        // Height is 1.1 above the owner's feet plus a bob of up to ±0.08 driven by the tick
        // counter, offset by slot so pets do not bob in step.
        Vec3 target = owner.position().add(offset).add(0, 1.1 + Math.sin(bob * 0.15 + slot) * 0.08, 0);
        Vec3 current = position();
        double distSq = current.distanceToSqr(target);
        // 400 is 20 squared; after the jump, resetting the old position keeps the renderer from
        // sweeping across the gap.
        if (distSq > 400) {
            // телепорт, только если отрыв > 20 блоков
            setPos(target.x, target.y, target.z);
            setYRot(owner.getYRot());
            setOldPosAndRot();
        } else {
            // Otherwise the pet covers 30% of the remaining gap each tick, e.g. a 1-block gap
            // shrinks to 0.7, then 0.49.
            Vec3 next = current.add(target.subtract(current).scale(0.3));
            setPos(next.x, next.y, next.z);
            setYRot(owner.getYRot());
        }
        // Clearing velocity keeps no leftover motion on the entity, since its position is set
        // directly.
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Only owner and skin go through NBT; slot and total are not stored and keep their
        // defaults of 0 and 1.
        if (tag.hasUUID("Owner")) setOwnerUuid(tag.getUUID("Owner"));
        setSkin(tag.getString("Skin"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        UUID ownerId = getOwnerUuid();
        if (ownerId != null) tag.putUUID("Owner", ownerId);
        tag.putString("Skin", getSkin());
    }
}
