/*
 * Connects server lifecycle, tick and player events to the moderation, sync, voice and staff
 * subsystems. At startup the config is loaded, then moderation, then stored data. Once the server
 * has started, sync and the voice link are launched. On shutdown, staff modes are handled and
 * watch records flushed before sync and voice stop. One tick counter paces all periodic work.
 * Login, chat and command handlers enforce bans, mutes and jail. A group of jail handlers cancels
 * world interactions for jailed players.
 */
package fun.syrarel.argonmod.listener;

import fun.syrarel.argonmod.core.Announcements;
import fun.syrarel.argonmod.core.CreativeLog;
import fun.syrarel.argonmod.core.ItemCleanup;
import fun.syrarel.argonmod.core.Jailer;
import fun.syrarel.argonmod.core.ModConfig;
import fun.syrarel.argonmod.core.ModData;
import fun.syrarel.argonmod.core.Moderation;
import fun.syrarel.argonmod.core.Punishment;
import fun.syrarel.argonmod.core.StaffModes;
import fun.syrarel.argonmod.core.StaffTeleport;
import fun.syrarel.argonmod.core.Watch;
import fun.syrarel.argonmod.pet.Pets;
import fun.syrarel.argonmod.sync.Sync;
import fun.syrarel.argonmod.util.Texts;
import fun.syrarel.argonmod.voice.VoiceLink;
import fun.syrarel.argonmod.voice.VoiceManager;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class GameEvents {

    /**
     * Counts post-ticks seen by this instance; every periodic check in tick divides it by its own
     * interval, so they all share one phase.
     */
    private int ticks;

    @SubscribeEvent
    public void aboutToStart(ServerAboutToStartEvent event) {
        // ServerAboutToStartEvent fires before any player can join, so the punishment data read by
        // login is loaded by then.
        ModConfig.load();
        Moderation.init(event.getServer());
        ModData.load(event.getServer());
    }

    @SubscribeEvent
    public void started(ServerStartedEvent event) {
        Sync.start(event.getServer());
        VoiceLink.start();
    }

    @SubscribeEvent
    public void stopping(ServerStoppingEvent event) {
        // Staff modes are settled and pending watch records written out before sync and the voice
        // link are stopped.
        StaffModes.onServerStopping(event.getServer());
        Watch.flushAll();
        Sync.stop();
        VoiceLink.stop();
    }

    @SubscribeEvent
    public void tick(ServerTickEvent.Post event) {
        ticks++;
        // Staff teleports run every tick; everything in the block below runs every 20 ticks, once
        // a second at the normal tick rate.
        StaffTeleport.tick(event.getServer());
        if (ticks % 20 == 0) {
            VoiceManager.tick(event.getServer());
            Moderation.expireTick();
            Jailer.tick();
            CreativeLog.tick();
            StaffModes.tick(event.getServer());
            ItemCleanup.tick(event.getServer());
            Announcements.tick(event.getServer());
        }
        // flushSeconds is converted to ticks; for example, 30 gives 600, so the flush runs on
        // ticks 600, 1200 and so on. The value must be positive, because zero makes the modulus
        // zero and throws ArithmeticException.
        if (ticks % (20 * ModConfig.get().watch.flushSeconds) == 0) {
            Watch.flushAll();
        }
        // Every 600 ticks, thirty seconds at the normal rate.
        if (ticks % 600 == 0) {
            Sync.status();
        }
    }

    /**
     * Runs at highest priority so a banned player is disconnected before normal-priority login
     * handlers act.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The account ban is checked before the IP ban; the IP is recorded only once both checks
        // pass, so a refused login never updates stored data.
        Optional<Punishment> ban = ModData.active(player.getUUID(), Punishment.Type.BAN);
        if (ban.isPresent()) {
            player.connection.disconnect(Moderation.banScreen(ban.get()));
            return;
        }
        String ip = Moderation.ipOf(player);
        // If no address can be read, the IP ban check is skipped and setIp still receives null.
        Optional<Punishment> ipBan = ip == null ? Optional.empty() : ModData.activeIpBan(ip);
        if (ipBan.isPresent()) {
            player.connection.disconnect(Moderation.banScreen(ipBan.get()));
            return;
        }
        ModData.setIp(player.getUUID(), ip);
        Moderation.cache(player.getUUID());
        Jailer.onLogin(player);
        // A muted player is told about the mute on joining, not only when they first try to chat.
        Punishment mute = Moderation.mute(player.getUUID());
        if (mute != null) {
            player.sendSystemMessage(Texts.raw(Moderation.muteText(mute)));
        }
        Pets.onLogin(player);
    }

    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Moderation.uncache(player.getUUID());
            CreativeLog.forget(player.getUUID());
            Pets.onLogout(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void chat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // A muted message is cancelled. It still reaches the watch log, marked as muted, when the
        // player is being watched.
        Punishment mute = Moderation.mute(player.getUUID());
        if (mute != null) {
            event.setCanceled(true);
            player.sendSystemMessage(Texts.raw(Moderation.muteText(mute)));
            if (Watch.watched(player)) {
                Watch.record(player, "chat", "🔇 (в муте) " + event.getRawText());
            }
        }
    }

    static String rootCommand(CommandEvent event) {
        String input = event.getParseResults().getReader().getString().trim();
        if (input.startsWith("/")) {
            input = input.substring(1);
        }
        int space = input.indexOf(' ');
        String root = (space < 0 ? input : input.substring(0, space)).toLowerCase(Locale.ROOT);
        int colon = root.indexOf(':');
        return colon < 0 ? root : root.substring(colon + 1);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void command(CommandEvent event) {
        ServerPlayer player = event.getParseResults().getContext().getSource().getPlayer();
        if (player == null) {
            return; // консоль не ограничиваем
        }
        String root = rootCommand(event);
        Punishment mute = Moderation.mute(player.getUUID());
        // The mute list blocks only the commands it names, while the jail list allows only the
        // commands it names; the mute check runs first, so a player who is both muted and jailed
        // sees the mute text.
        if (mute != null && ModConfig.get().mute.blockedCommands.contains(root)) {
            event.setCanceled(true);
            player.sendSystemMessage(Texts.raw(Moderation.muteText(mute)));
            return;
        }
        if (Moderation.isJailed(player.getUUID()) && !ModConfig.get().jail.allowedCommands.contains(root)) {
            event.setCanceled(true);
            player.sendSystemMessage(Texts.err("В тюрьме команды недоступны."));
        }
    }

    /**
     * Any entity that is not a ServerPlayer, including null, counts as not jailed.
     */
    private static boolean jailed(net.minecraft.world.entity.Entity entity) {
        return entity instanceof ServerPlayer p && Moderation.isJailed(p.getUUID());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void jailBreak(BlockEvent.BreakEvent event) {
        if (jailed(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void jailPlace(BlockEvent.EntityPlaceEvent event) {
        if (jailed(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void jailUse(PlayerInteractEvent.RightClickBlock event) {
        if (jailed(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void jailUseItem(PlayerInteractEvent.RightClickItem event) {
        if (jailed(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void jailEntity(PlayerInteractEvent.EntityInteract event) {
        if (jailed(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void jailAttack(AttackEntityEvent event) {
        if (jailed(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns the registry key of the block, such as "minecraft:stone".
     */
    static String blockId(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Space-separated coordinates, for example "10 64 -3".
     */
    static String pos(net.minecraft.core.BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }
}
