/*
 * Declares the pet entity type in a deferred registry under the argonmod namespace. register must
 * be called with the mod event bus so the type is created during registration; only after that
 * does CHIBIK_PET resolve to it.
 */
package fun.syrarel.argonmod.pet;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Регистрация entity-типа чибик-пета. */
public final class PetContent {
    private PetContent() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "argonmod");

    /**
     * A small 0.45 by 0.6 hitbox, sent to clients within 10 chunks with an update every 10 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChibikPet>> CHIBIK_PET =
            ENTITIES.register("chibik_pet", () -> EntityType.Builder
                    .<ChibikPet>of(ChibikPet::new, MobCategory.MISC)
                    .sized(0.45f, 0.6f)
                    .clientTrackingRange(10)
                    .updateInterval(10)
                    .build("chibik_pet"));

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
    }
}
