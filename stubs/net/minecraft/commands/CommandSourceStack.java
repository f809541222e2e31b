// Stand-in for Minecraft's CommandSourceStack (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: the console (no entity, level 4) or an entity, with its op level and name. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;

    /** Host-only: the console uses a null entity. */
    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, String textName) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public String getTextName() {
        return textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * This stub always returns the empty access, whereas Minecraft returns the server's registry
     * access.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    /** Shows the text to the source; with allowLogging also to the other ops and the console log. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        sendSystemMessage(text);
        if (!allowLogging) return;
        // Vanilla sends this to ops as a grey italic translatable admin message and checks the
        // sendCommandFeedback and logAdminCommands game rules. This stub sends plain text and
        // consults no game rules.
        Component admin = Component.literal("[" + textName + ": " + text.getString() + "]");
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p != entity && server.getPlayerList().isOp(p.getGameProfile())) p.sendSystemMessage(admin);
        }
        if (entity != null) server.sendSystemMessage(admin);
    }

    public void sendFailure(Component message) {
        sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        if (entity == null) server.sendSystemMessage(message);
        else if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
    }
}
