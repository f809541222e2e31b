/*
 * Enforces staff game-mode rules and a creative sandbox that keeps items from leaving creative
 * play. The mode-change handler has three outcomes. A switch may pass through untouched, be handed
 * to StaffModes.onModeChange, or be refused when a permission is missing. Login, logout, death and
 * respawn are passed to StaffModes, which keeps per-player state. The other handlers each read a
 * ModConfig.modes flag and StaffModes.sandbox. They then cancel drops, pickups, block placement,
 * entity-spawning items and item transfers into containers or entities.
 */
package fun.syrarel.argonmod.listener;

import fun.syrarel.argonmod.core.ModConfig;
import fun.syrarel.argonmod.core.Perms;
import fun.syrarel.argonmod.core.StaffModes;
import fun.syrarel.argonmod.util.Texts;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Режимы персонала: проверка смены игрового режима и ограничения
 * песочницы творческого режима.
 */
public final class ModeEvents {

    /**
     * Only creative and spectator get their own names; adventure and survival both fall to the
     * default. The result is used only in the denial message.
     */
    private static String modeName(GameType t) {
        return switch (t) {
            case CREATIVE -> "творческий режим";
            case SPECTATOR -> "наблюдатель";
            default -> "выживание";
        };
    }

    /**
     * Runs at HIGH rather than HIGHEST priority. The early returns leave the switch untouched:
     * StaffModes is not called and nothing is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void change(PlayerEvent.PlayerChangeGameModeEvent event) {
        // Skips the check when the feature is off, the entity is not a ServerPlayer, or the player
        // is bypassing.
        if (!StaffModes.enabled() || !(event.getEntity() instanceof ServerPlayer p)
                || StaffModes.bypassing(p)) {
            return;
        }
        GameType from = event.getCurrentGameMode();
        GameType to = event.getNewGameMode();
        if (from == to) {
            return;
        }
        // Leaving creative while not in the creative profile passes untouched.
        if (from == GameType.CREATIVE && !StaffModes.inCreativeProfile(p)) {
            return;
        }
        // A non-null result lets the switch skip the permission check; its true or false value
        // matters only for a switch into creative.
        Boolean grant = StaffModes.takeGrant(p.getUUID());
        if (grant != null) {
            // With a false grant, a switch into creative from outside the creative profile passes
            // without calling onModeChange.
            if (to == GameType.CREATIVE && !grant && !StaffModes.inCreativeProfile(p)) {
                return;
            }
            // If onModeChange throws, the switch is cancelled and the player stays in the old
            // mode; on this path the player gets no message.
            try {
                StaffModes.onModeChange(p, from, to);
            } catch (RuntimeException e) {
                event.setCanceled(true);
                org.slf4j.LoggerFactory.getLogger("ArgonMod").error(
                        "[ArgonMod] Режимы: ошибка смены режима у "
                                + p.getGameProfile().getName(), e);
            }
            return;
        }
        // Bypass holders outside the creative profile change modes freely and never reach
        // onModeChange.
        if (StaffModes.hasBypass(p) && !StaffModes.inCreativeProfile(p)) {
            return;
        }
        // Творческий режим и наблюдатель доступны только при наличии права.
        if (to == GameType.CREATIVE && !Perms.has(p, "argonmod.mode.creative")
                || to == GameType.SPECTATOR && !Perms.has(p, "argonmod.mode.spectator")) {
            event.setCanceled(true);
            p.sendSystemMessage(Texts.err("Режим «" + modeName(to)
                    + "» недоступен для вашего ранга."));
            return;
        }
        // This is the same failure handling as the grant path, but here the player is also told.
        try {
            StaffModes.onModeChange(p, from, to);
        } catch (RuntimeException e) {
            event.setCanceled(true);
            org.slf4j.LoggerFactory.getLogger("ArgonMod").error(
                    "[ArgonMod] Режимы: ошибка смены режима у "
                            + p.getGameProfile().getName(), e);
            p.sendSystemMessage(Texts.err("Не удалось сменить режим — сообщите"
                    + " технической администрации."));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            StaffModes.onLogin(p);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            StaffModes.onLogout(p);
        }
    }

    /**
     * LivingDeathEvent fires for every living entity, so only server players are forwarded.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            StaffModes.onDeath(p);
        }
    }

    @SubscribeEvent
    public void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            StaffModes.onRespawn(p);
        }
    }

    /**
     * Non-server players are never sandboxed, so client-side copies of these events are never
     * blocked.
     */
    private static boolean sandbox(Player p) {
        return p instanceof ServerPlayer sp && StaffModes.sandbox(sp);
    }

    /**
     * Passing true shows the text in the action bar instead of chat; §c colours it red.
     */
    private static void deny(Player p, String text) {
        p.displayClientMessage(net.minecraft.network.chat.Component.literal("§c" + text), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void toss(ItemTossEvent event) {
        if (ModConfig.get().modes.blockDrop && sandbox(event.getPlayer())) {
            event.setCanceled(true);
            // A cancelled toss has already taken the stack out of the inventory, so it is put back.
            event.getPlayer().getInventory().add(event.getEntity().getItem());
            deny(event.getPlayer(), "В творческом режиме нельзя выбрасывать предметы.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void pickup(ItemEntityPickupEvent.Pre event) {
        if (ModConfig.get().modes.blockPickup && sandbox(event.getPlayer())) {
            // FALSE denies the pickup outright and leaves the item on the ground; no message is
            // sent.
            event.setCanPickup(net.neoforged.neoforge.common.util.TriState.FALSE);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void place(BlockEvent.EntityPlaceEvent event) {
        if (ModConfig.get().modes.blockPlace
                && event.getEntity() instanceof ServerPlayer p && StaffModes.sandbox(p)) {
            event.setCanceled(true);
            deny(p, "В творческом режиме нельзя ставить блоки.");
        }
    }

    /**
     * Returns true for item classes that create an entity when used; every other item returns
     * false.
     */
    private static boolean spawnsEntity(net.minecraft.world.item.ItemStack stack) {
        var item = stack.getItem();
        return item instanceof net.minecraft.world.item.SpawnEggItem
                || item instanceof net.minecraft.world.item.ArmorStandItem
                || item instanceof net.minecraft.world.item.BoatItem
                || item instanceof net.minecraft.world.item.MinecartItem
                || item instanceof net.minecraft.world.item.HangingEntityItem
                || item instanceof net.minecraft.world.item.EndCrystalItem;
    }

    /**
     * Covers items used on a block; the in-air variant below cancels the same items without
     * sending a message.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void placeEntityOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (ModConfig.get().modes.blockPlace
                && sandbox(event.getEntity()) && spawnsEntity(event.getItemStack())) {
            event.setCanceled(true);
            deny(event.getEntity(), "В творческом режиме нельзя создавать сущности из предметов.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void placeEntityInAir(PlayerInteractEvent.RightClickItem event) {
        if (ModConfig.get().modes.blockPlace
                && sandbox(event.getEntity()) && spawnsEntity(event.getItemStack())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void openMenu(PlayerContainerEvent.Open event) {
        if (ModConfig.get().modes.blockContainers
                && event.getEntity() instanceof ServerPlayer p && sandbox(p)) {
            var menu = event.getContainer();
            // The player's own inventory and a crafting table stay open; any other menu is closed.
            if (menu instanceof net.minecraft.world.inventory.InventoryMenu
                    || menu instanceof net.minecraft.world.inventory.CraftingMenu) {
                return; // собственный инвентарь и верстак доступны
            }
            // The close is queued on the server thread and runs after this handler returns.
            p.server.execute(p::closeContainer);
            deny(p, "В творческом режиме контейнеры недоступны.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void useBlock(PlayerInteractEvent.RightClickBlock event) {
        // Acts only when the player holds an item and is not using the secondary action, so
        // empty-hand clicks that open a container are left to openMenu.
        if (!ModConfig.get().modes.blockContainers || !sandbox(event.getEntity())
                || event.getEntity().isSecondaryUseActive()
                || event.getItemStack().isEmpty()) {
            return;
        }
        Player player = event.getEntity();
        Level level = event.getLevel();
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(event.getPos());
        if (be == null) {
            return;
        }
        // A block counts as an inventory if its block entity is a Container or exposes an item
        // handler on the clicked face or without a side. The second check covers blocks that offer
        // only an unsided handler.
        boolean inventory = be instanceof Container
                || level.getCapability(Capabilities.ItemHandler.BLOCK, event.getPos(), event.getFace()) != null
                || level.getCapability(Capabilities.ItemHandler.BLOCK, event.getPos(), null) != null;
        if (inventory) {
            event.setCanceled(true);
            deny(player, "В творческом режиме нельзя класть предметы в контейнеры.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (!ModConfig.get().modes.blockContainers || !sandbox(event.getEntity())
                || event.getItemStack().isEmpty()) {
            return;
        }
        var target = event.getTarget();
        // Item frames, armor stands, allays and container vehicles can take the held item, so
        // giving it to them is cancelled.
        if (target instanceof net.minecraft.world.entity.decoration.ItemFrame
                || target instanceof net.minecraft.world.entity.decoration.ArmorStand
                || target instanceof net.minecraft.world.entity.animal.allay.Allay
                || target instanceof net.minecraft.world.entity.vehicle.ContainerEntity) {
            event.setCanceled(true);
            deny(event.getEntity(), "В творческом режиме нельзя вкладывать предметы.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void useEntitySpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!ModConfig.get().modes.blockContainers || !sandbox(event.getEntity())
                || event.getItemStack().isEmpty()) {
            return;
        }
        var target = event.getTarget();
        if (target instanceof net.minecraft.world.entity.decoration.ItemFrame
                || target instanceof net.minecraft.world.entity.decoration.ArmorStand
                || target instanceof net.minecraft.world.entity.animal.allay.Allay
                || target instanceof net.minecraft.world.entity.vehicle.ContainerEntity) {
            event.setCanceled(true);
        }
    }
}
