package fun.syrarel.argonmod.core;

import fun.syrarel.argonmod.util.Durations;
import fun.syrarel.argonmod.util.Texts;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Доставка тюремного наказания до игрока: телепорт в камеру, запрет уйти из её
 * радиуса и возврат на прежнее место после освобождения.
 *
 * <p>Сам факт наказания живёт в {@link Moderation}.
 */
public final class Jailer {

    private Jailer() {}

    /** По идентификатору измерения (формы {@code ns:path}) находит уровень сервера. */
    private static ServerLevel level(String dim) {
        try {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dim));
            return Moderation.server().getLevel(key);
        } catch (Exception e) {
            // Any parse or lookup failure yields null, and callers then skip the teleport.
            return null;
        }
    }

    /** Рассадить: телепорт, запомнить обратную дорогу, сообщить. */
    public static void imprison(ServerPlayer p, Punishment pun) {
        // The punishment's own jail is used, otherwise the default one. With neither, the player
        // is not moved and gets no message.
        ModData.Jail jail = ModData.jail(pun.jail).or(ModData::defaultJail).orElse(null);
        if (jail == null) return;

        // The return point is saved only once, so imprisoning again or logging in again doesn't
        // replace it with the cell.
        if (!ModData.hasReturn(p.getStringUUID())) {
            ModData.setReturn(p.getStringUUID(), ModData.SavedPos.of(p));
        }
        // This clears any leftover release flag so onLogin won't free a player who is jailed
        // again.
        ModData.setPendingRelease(p.getStringUUID(), false);
        teleport(p, jail);
        p.sendSystemMessage(Component.literal("§c§lТы в тюрьме " + Durations.until(pun.expiresAt)
                + "\n§7Причина: §f" + pun.reason + "\n§7Посадил: §f" + pun.actorName
                + " §8(ID " + pun.id + ")"));
    }

    private static void teleport(ServerPlayer p, ModData.Jail jail) {
        ServerLevel level = level(jail.dim);
        // An unknown dimension skips the teleport silently, while imprison() still sends its
        // message.
        if (level == null) return;
        p.stopRiding();
        p.teleportTo(level, jail.x, jail.y, jail.z, jail.yaw, jail.pitch);
    }

    /** Выпустить и вернуть на прежнее место. */
    public static void release(ServerPlayer p) {
        // takeReturn consumes the saved point. Without one, the player stays put and only gets the
        // message.
        ModData.SavedPos back = ModData.takeReturn(p.getStringUUID());
        ModData.setPendingRelease(p.getStringUUID(), false);
        if (back != null) {
            ServerLevel level = level(back.dim);
            if (level != null) p.teleportTo(level, back.x, back.y, back.z, back.yaw, back.pitch);
        }
        p.sendSystemMessage(Texts.ok("Ты свободен. Не нарушай больше правила!"));
    }

    /** Вход: досиживает ли игрок своё, или его уже пора выпустить. */
    public static void onLogin(ServerPlayer p) {
        Punishment pun = Moderation.jail(p.getUUID());
        if (pun != null) imprison(p, pun);
        // Срок вышел, пока игрока не было на сервере, —
        // возвращаем его на прежнее место.
        else if (ModData.isPendingRelease(p.getStringUUID()) || ModData.hasReturn(p.getStringUUID())) {
            release(p);
        }
    }

    /** Вернуть в камеру тех, кто вышел за её радиус или в другое измерение. */
    public static void tick() {
        for (ServerPlayer p : Moderation.server().getPlayerList().getPlayers()) {
            Punishment pun = Moderation.jail(p.getUUID());
            if (pun == null) continue;
            ModData.Jail jail = ModData.jail(pun.jail).or(ModData::defaultJail).orElse(null);
            if (jail == null) continue;

            // The dimension is compared as a string and must match jail.dim in the same "ns:path"
            // form.
            boolean otherDim = !p.level().dimension().location().toString().equals(jail.dim);
            double dx = p.getX() - jail.x;
            double dz = p.getZ() - jail.z;
            double dy = p.getY() - jail.y;
            // The radius has a floor of 2. The horizontal limit is a circle, and the vertical
            // limit is 4 blocks looser: radius 5 allows 5 across and 9 up or down.
            int r = Math.max(2, jail.radius);
            if (otherDim || dx * dx + dz * dz > (double) r * r || Math.abs(dy) > r + 4) {
                teleport(p, jail);
                p.displayClientMessage(Component.literal("§cИз тюрьмы не сбежать. Осталось: "
                        + Durations.human(pun.expiresAt - System.currentTimeMillis())), true);
            }
        }
    }
}
