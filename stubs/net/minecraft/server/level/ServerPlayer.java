// Stand-in for Minecraft's ServerPlayer (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** A connected player. What the player is shown is printed as "[name] kind: text". */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private boolean disconnected;
    private int containerCounter;
    /** Host-only: the last chat messages this player was shown, oldest first (the console's click line reads them). */
    public final List<Component> shownMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Posts PlayerChangeGameModeEvent; false when a listener cancels it or the mode does not change. */
    public boolean setGameMode(GameType gameMode) {
        GameType old = this.gameMode.getGameModeForPlayer();
        PlayerEvent.PlayerChangeGameModeEvent event =
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(this, old, gameMode));
        if (event.isCanceled()) return false;
        return this.gameMode.changeGameModeForPlayer(event.getNewGameMode());
    }

    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    /** Op level from the server's op list. */
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    /** Moves the player, into another level if needed (then PlayerChangedDimensionEvent is posted). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        ServerLevel from = serverLevel();
        if (level == from) {
            moveTo(x, y, z, yRot, xRot);
            return;
        }
        from.removeEntity(this);
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        level.addFreshEntity(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
    }

    /** Opens the provider's menu (closing the one open), posts PlayerContainerEvent.Open; gives the window id. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (!overlay) {
            shownMessages.add(message);
            if (shownMessages.size() > 20) shownMessages.remove(0);
        }
        show(overlay ? "actionbar" : "chat", message.getString());
    }

    /** LivingDeathEvent (in LivingEntity.die); unless cancelled, everyone is shown the death message. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead) server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
    }

    /** The new player object made at a respawn takes over the old one's game mode (and a spectator's inventory). */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer());
        if (keepEverything || that.isSpectator()) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, that.getInventory().getItem(i));
            getInventory().selected = that.getInventory().selected;
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        shownMessages.addAll(that.shownMessages);
    }

    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    /** Saved with the player (world/playerdata): game mode, dimension, and inventory and XP unless Player saved them. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("playerGameType", gameMode.getGameModeForPlayer().getName());
        tag.putString("Dimension", level().dimension().location().toString());
        if (!tag.contains("Inventory")) tag.put("Inventory", getInventory().save(new ListTag()));
        if (!tag.contains("XpLevel")) {
            tag.putFloat("XpP", experienceProgress);
            tag.putInt("XpLevel", experienceLevel);
            tag.putInt("XpTotal", totalExperience);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        gameMode.changeGameModeForPlayer(GameType.byName(tag.getString("playerGameType")));
        getInventory().load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
    }

    /** Host-only: prints what this player is shown, while connected. */
    public void show(String kind, String text) {
        if (!disconnected) MinecraftServer.print("[" + getGameProfile().getName() + "] " + kind + ": " + text);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getPermissionLevel(), getGameProfile().getName());
    }

    public void disconnect() {
        disconnected = true;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public String getIpAddress() {
        return connection.getRemoteAddress() instanceof InetSocketAddress inet && inet.getAddress() != null
                ? inet.getAddress().getHostAddress() : "<unknown>";
    }
}
