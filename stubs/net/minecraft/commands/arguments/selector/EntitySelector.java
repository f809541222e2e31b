// Stand-in for Minecraft's EntitySelector (host stand-in, stubs/): only what the host's EntityArgument needs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A parsed target: a player name, or @a (all), @p (nearest), @s (the source itself), @r (random). */
public class EntitySelector {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public int maxResults() {
        return text.equals("@a") ? Integer.MAX_VALUE : 1;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw NO_PLAYERS_FOUND.create();
        return found.get(0);
    }

    /** The players meant; an empty result is an error, as in vanilla. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        Entity self = source.getEntity();
        List<ServerPlayer> found = new ArrayList<>();
        switch (text) {
            case "@a" -> found.addAll(online);
            case "@s" -> {
                if (self instanceof ServerPlayer p) found.add(p);
            }
            case "@r" -> {
                if (!online.isEmpty()) found.add(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            }
            case "@p" -> {
                // nearest to the source in its level; the console picks the first player
                Comparator<ServerPlayer> near = self == null ? (a, b) -> 0
                        : Comparator.comparingDouble(p -> p.level() == self.level()
                                ? p.distanceToSqr(self.getX(), self.getY(), self.getZ()) : Double.MAX_VALUE);
                online.stream().min(near).ifPresent(found::add);
            }
            default -> {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
                if (p != null) found.add(p);
            }
        }
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }
}
