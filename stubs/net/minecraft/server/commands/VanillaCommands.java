// Stand-in for Minecraft's vanilla commands (net.minecraft.server.commands.*; host stand-in, stubs/): the roots ArgonMod replaces and those the jobs use.
package net.minecraft.server.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * Small working versions of the vanilla roots ArgonMod replaces (ban, ban-ip, pardon, pardon-ip, kick, banlist,
 * gamemode) and of those the jobs use (tp/teleport, msg/tell/w, say, me, give, help). Commands registers them.
 */
public final class VanillaCommands {
    private static final DynamicCommandExceptionType UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));
    private static final DynamicCommandExceptionType BAD_COORDINATE =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Expected a coordinate, found '" + v + "'"));

    /** One coordinate: a number, or ~ / ~n relative to the source. */
    private record Coord(boolean relative, double value) {
        double resolve(double base) {
            return relative ? base + value : value;
        }
    }

    private static final ArgumentType<Coord> COORD = reader -> {
        String token = token(reader);
        boolean relative = token.startsWith("~");
        String number = relative ? token.substring(1) : token;
        try {
            // Vanilla adds 0.5 to a whole absolute x or z written without a decimal point (10
            // becomes 10.5) and also takes ^ local coordinates; here a number is used as written,
            // and ^ fails to parse and gives BAD_COORDINATE.
            return new Coord(relative, number.isEmpty() && relative ? 0 : Double.parseDouble(number));
        } catch (NumberFormatException e) {
            throw BAD_COORDINATE.create(token);
        }
    };

    /** Any text up to the next space (item ids such as minecraft:diamond). */
    private static final ArgumentType<String> TOKEN = VanillaCommands::token;

    private VanillaCommands() {
    }

    private static String token(com.mojang.brigadier.StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static Predicate<CommandSourceStack> op(int level) {
        return s -> s.hasPermission(level);
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // ---- the roots ArgonMod replaces ----
        d.register(literal("ban").requires(op(3))
                .then(argument("targets", word()).executes(c -> ban(c, "Banned by an operator."))
                        .then(argument("reason", greedyString()).executes(c -> ban(c, getString(c, "reason"))))));
        d.register(literal("ban-ip").requires(op(3))
                .then(argument("target", word()).executes(c -> banIp(c, "Banned by an operator."))
                        .then(argument("reason", greedyString()).executes(c -> banIp(c, getString(c, "reason"))))));
        d.register(literal("pardon").requires(op(3))
                .then(argument("targets", word()).executes(VanillaCommands::pardon)));
        d.register(literal("pardon-ip").requires(op(3))
                .then(argument("target", word()).executes(VanillaCommands::pardonIp)));
        d.register(literal("banlist").requires(op(3)).executes(VanillaCommands::banlist));
        d.register(literal("kick").requires(op(3))
                .then(argument("targets", EntityArgument.players()).executes(c -> kick(c, "Kicked by an operator"))
                        .then(argument("reason", greedyString()).executes(c -> kick(c, getString(c, "reason"))))));
        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode").requires(op(2));
        for (GameType type : GameType.values()) {
            gamemode.then(literal(type.getName())
                    .executes(c -> gamemode(c, type, List.of(c.getSource().getPlayerOrException())))
                    .then(argument("target", EntityArgument.players())
                            .executes(c -> gamemode(c, type, EntityArgument.getPlayers(c, "target")))));
        }
        d.register(gamemode);

        // ---- commands the jobs use ----
        for (String name : List.of("teleport", "tp")) {
            // Vanilla's targets for teleport accept any entities; this stub takes only players.
            d.register(literal(name).requires(op(2))
                    .then(argument("x", COORD).then(argument("y", COORD).then(argument("z", COORD)
                            .executes(c -> tpTo(c, List.of(c.getSource().getEntityOrException()))))))
                    .then(argument("destination", EntityArgument.player())
                            .executes(c -> tpToPlayer(c, List.of(c.getSource().getEntityOrException()))))
                    .then(argument("targets", EntityArgument.players())
                            .then(argument("x", COORD).then(argument("y", COORD).then(argument("z", COORD)
                                    .executes(c -> tpTo(c, EntityArgument.getPlayers(c, "targets"))))))
                            .then(argument("destination", EntityArgument.player())
                                    .executes(c -> tpToPlayer(c, EntityArgument.getPlayers(c, "targets"))))));
        }
        CommandNode<CommandSourceStack> msg = d.register(literal("msg")
                .then(argument("targets", EntityArgument.players())
                        .then(argument("message", greedyString()).executes(VanillaCommands::msg))));
        d.register(literal("tell").redirect(msg));
        d.register(literal("w").redirect(msg));
        d.register(literal("say").requires(op(2))
                .then(argument("message", greedyString()).executes(c -> broadcast(c,
                        "[" + c.getSource().getTextName() + "] " + getString(c, "message")))));
        d.register(literal("me")
                .then(argument("action", greedyString()).executes(c -> broadcast(c,
                        "* " + c.getSource().getTextName() + " " + getString(c, "action")))));
        d.register(literal("give").requires(op(2))
                .then(argument("targets", EntityArgument.players()).then(argument("item", TOKEN)
                        .executes(c -> give(c, 1))
                        .then(argument("count", IntegerArgumentType.integer(1))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(literal("help").executes(c -> help(c, d)));
    }

    // ---- bans and kicks ----

    /** The profile behind a name: the online player's, else the offline-mode one. */
    private static GameProfile profile(MinecraftServer server, String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        // Vanilla takes several targets and looks an offline name up in the profile cache, failing
        // if none is found; here a single name that is not online always gets an offline-mode
        // UUID.
        return online != null ? online.getGameProfile() : new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
    }

    private static int ban(CommandContext<CommandSourceStack> c, String reason) {
        MinecraftServer server = c.getSource().getServer();
        GameProfile profile = profile(server, getString(c, "targets"));
        if (server.getPlayerList().getBans().put(profile.getId(), profile.getName()) != null) {
            c.getSource().sendFailure(Component.literal("Nothing changed. The player is already banned"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("Banned " + profile.getName() + ": " + reason), true);
        ServerPlayer online = server.getPlayerList().getPlayer(profile.getId());
        if (online != null) online.connection.disconnect(Component.literal("You are banned from this server."));
        return 1;
    }

    private static int banIp(CommandContext<CommandSourceStack> c, String reason) {
        MinecraftServer server = c.getSource().getServer();
        String target = getString(c, "target");
        ServerPlayer named = server.getPlayerList().getPlayerByName(target);
        String ip = named != null ? named.getIpAddress() : target;
        if (named == null && !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            c.getSource().sendFailure(Component.literal("Invalid IP address or unknown player"));
            return 0;
        }
        if (!server.getPlayerList().getIpBans().add(ip)) {
            c.getSource().sendFailure(Component.literal("Nothing changed. That IP is already banned"));
            return 0;
        }
        List<ServerPlayer> hit = server.getPlayerList().getPlayers().stream()
                .filter(p -> ip.equals(p.getIpAddress())).toList();
        c.getSource().sendSuccess(() -> Component.literal("Banned IP " + ip + ": " + reason), true);
        for (ServerPlayer p : hit) p.connection.disconnect(Component.literal("You have been IP banned from this server."));
        return hit.size();
    }

    private static int pardon(CommandContext<CommandSourceStack> c) {
        String name = getString(c, "targets");
        Map<UUID, String> bans = c.getSource().getServer().getPlayerList().getBans();
        if (!bans.values().removeIf(n -> n.equalsIgnoreCase(name))) {
            c.getSource().sendFailure(Component.literal("Nothing changed. The player isn't banned"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("Unbanned " + name), true);
        return 1;
    }

    private static int pardonIp(CommandContext<CommandSourceStack> c) {
        String ip = getString(c, "target");
        if (!c.getSource().getServer().getPlayerList().getIpBans().remove(ip)) {
            c.getSource().sendFailure(Component.literal("Nothing changed. That IP isn't banned"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("Unbanned IP " + ip), true);
        return 1;
    }

    private static int banlist(CommandContext<CommandSourceStack> c) {
        PlayerList list = c.getSource().getServer().getPlayerList();
        int count = list.getBans().size() + list.getIpBans().size();
        c.getSource().sendSuccess(() -> Component.literal(count == 0 ? "There are no bans" : "There are " + count + " ban(s):"), false);
        // Vanilla prints each ban with its source and reason; this stub keeps no reason, so only
        // the name or IP is listed.
        for (String name : list.getBans().values()) c.getSource().sendSuccess(() -> Component.literal(name), false);
        for (String ip : list.getIpBans()) c.getSource().sendSuccess(() -> Component.literal(ip), false);
        return count;
    }

    private static int kick(CommandContext<CommandSourceStack> c, String reason) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer p : targets) {
            p.connection.disconnect(Component.literal(reason));
            c.getSource().sendSuccess(() -> Component.literal("Kicked " + p.getGameProfile().getName() + ": " + reason), true);
        }
        return targets.size();
    }

    private static int gamemode(CommandContext<CommandSourceStack> c, GameType type, Collection<ServerPlayer> targets) {
        int done = 0;
        String mode = type.getName().substring(0, 1).toUpperCase(Locale.ROOT) + type.getName().substring(1) + " Mode";
        for (ServerPlayer p : targets) {
            if (!p.setGameMode(type)) continue;
            done++;
            if (p == c.getSource().getEntity()) {
                c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + mode), true);
            } else {
                p.sendSystemMessage(Component.literal("Your game mode has been updated to " + mode));
                c.getSource().sendSuccess(() -> Component.literal("Set " + p.getGameProfile().getName() + "'s game mode to " + mode), true);
            }
        }
        return done;
    }

    // ---- teleport ----

    private static int tpTo(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets) {
        Entity self = c.getSource().getEntity();
        ServerLevel level = self != null ? (ServerLevel) self.level() : c.getSource().getServer().overworld();
        // With no entity behind the source, ~ counts from 0 here, while vanilla counts from the
        // source's position, which for the console is the world spawn.
        double x = c.getArgument("x", Coord.class).resolve(self == null ? 0 : self.getX());
        double y = c.getArgument("y", Coord.class).resolve(self == null ? 0 : self.getY());
        double z = c.getArgument("z", Coord.class).resolve(self == null ? 0 : self.getZ());
        int done = 0;
        for (Entity e : targets) {
            if (teleport(e, level, x, y, z)) done++;
        }
        String where = String.format(Locale.ROOT, "%f, %f, %f", x, y, z);
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + names(targets) + " to " + where), true);
        return done;
    }

    private static int tpToPlayer(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets) throws CommandSyntaxException {
        ServerPlayer dest = EntityArgument.getPlayer(c, "destination");
        int done = 0;
        for (Entity e : targets) {
            if (teleport(e, dest.serverLevel(), dest.getX(), dest.getY(), dest.getZ())) done++;
        }
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + names(targets) + " to " + dest.getGameProfile().getName()), true);
        return done;
    }

    /** Posts EntityTeleportEvent.TeleportCommand; moves the entity unless it was cancelled. */
    private static boolean teleport(Entity e, ServerLevel level, double x, double y, double z) {
        EntityTeleportEvent.TeleportCommand event = NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(e, x, y, z));
        if (event.isCanceled()) return false;
        if (e instanceof ServerPlayer p) {
            p.teleportTo(level, event.getTargetX(), event.getTargetY(), event.getTargetZ(), p.getYRot(), p.getXRot());
        } else {
            // Unlike vanilla, a non-player target is only moved within its own level, and the
            // level argument is ignored.
            e.moveTo(event.getTargetX(), event.getTargetY(), event.getTargetZ(), e.getYRot(), e.getXRot());
        }
        return true;
    }

    private static String names(Collection<? extends Entity> entities) {
        return entities.size() == 1 ? entities.iterator().next().getName().getString() : entities.size() + " entities";
    }

    // ---- chat ----

    private static int msg(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        String text = getString(c, "message");
        for (ServerPlayer p : targets) {
            p.sendSystemMessage(Component.literal(c.getSource().getTextName() + " whispers to you: " + text));
            c.getSource().sendSystemMessage(Component.literal("You whisper to " + p.getGameProfile().getName() + ": " + text));
        }
        return targets.size();
    }

    private static int broadcast(CommandContext<CommandSourceStack> c, String line) {
        c.getSource().getServer().getPlayerList().broadcastSystemMessage(Component.literal(line), false);
        return 1;
    }

    // ---- items ----

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        String id = getString(c, "item");
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) throw UNKNOWN_ITEM.create(id);
        Item item = BuiltInRegistries.ITEM.get(key);
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer p : targets) {
            // Vanilla splits the count into stacks of the item's maximum size and refuses more
            // than 100 stacks; here one stack holds the whole count.
            ItemStack stack = new ItemStack(item, count);
            if (!p.getInventory().add(stack) && !stack.isEmpty()) p.drop(stack, false);
        }
        String name = new ItemStack(item).getHoverName().getString();
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to " + names(targets)), true);
        return targets.size();
    }

    // ---- help ----

    private static int help(CommandContext<CommandSourceStack> c, CommandDispatcher<CommandSourceStack> d) {
        // Vanilla help prints each command's usage with its arguments; this stub lists only the
        // root names the source may use.
        int shown = 0;
        for (CommandNode<CommandSourceStack> node : d.getRoot().getChildren()) {
            if (!node.canUse(c.getSource())) continue;
            c.getSource().sendSuccess(() -> Component.literal("/" + node.getName()), false);
            shown++;
        }
        return shown;
    }
}
