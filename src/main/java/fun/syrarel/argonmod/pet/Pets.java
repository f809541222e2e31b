/*
 * Spawns and removes a player's pets using the pet state saved in ModData. Login calls respawn,
 * which first clears that owner's pets across all levels and then adds one pet for each entry that
 * has a skin, next to the player. Logout clears them again.
 */
package fun.syrarel.argonmod.pet;

import fun.syrarel.argonmod.core.ModData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Спавн/деспавн чибик-питомцев. Данные — ModData.
 * Питомцы не сохраняются в мир, поэтому спавним заново при входе и убираем при выходе.
 */
public final class Pets {
    private Pets() {}

    /** При входе игрока — (пере)спавним его питомцев. */
    public static void onLogin(ServerPlayer player) {
        respawn(player);
    }

    public static void onLogout(ServerPlayer player) {
        despawn(player.getServer(), player.getUUID());
    }

    public static void respawn(ServerPlayer player) {
        // Despawning first keeps repeated calls from stacking duplicate pets.
        despawn(player.getServer(), player.getUUID());
        ModData.PetState st = ModData.petState(player.getUUID());
        if (st == null || !st.enabled || st.pets == null || st.pets.isEmpty()) return;
        ServerLevel level = player.serverLevel();
        int total = st.pets.size();
        // The slot index comes from the full list, so entries skipped for a blank skin still keep
        // their place: with three entries and a blank middle one, two pets take slots 0 and 2 of
        // 3.
        for (int i = 0; i < total; i++) {
            ModData.PetEntry e = st.pets.get(i);
            if (e.skin == null || e.skin.isBlank()) continue;
            ChibikPet pet = PetContent.CHIBIK_PET.get().create(level);
            if (pet == null) continue;
            pet.setOwnerUuid(player.getUUID());
            pet.setSkin(e.skin);
            pet.setSlot(i, total);
            // Placed 1 block above the player, after which the pet's tick eases it to its ring
            // spot.
            pet.moveTo(player.getX(), player.getY() + 1.0, player.getZ(), player.getYRot(), 0f);
            level.addFreshEntity(pet);
        }
    }

    /** Убираем всех чибик-питомцев владельца на всех измерениях. */
    public static void despawn(MinecraftServer server, UUID owner) {
        if (server == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            for (ChibikPet pet : level.getEntities(EntityTypeTest.forClass(ChibikPet.class),
                    p -> owner.equals(p.getOwnerUuid()))) {
                pet.discard();
            }
        }
    }
}
