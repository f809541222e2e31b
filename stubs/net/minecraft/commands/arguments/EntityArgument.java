// Stand-in for Minecraft's EntityArgument (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** A player name or a selector (@a, @p, @s, @r), read as one word and resolved when the command runs. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        // Vanilla parses full selector syntax such as @a[limit=1]. This reads the whole word up to
        // the next space, and any word other than @a, @p, @s or @r is looked up as a player name.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        EntitySelector selector = new EntitySelector(text);
        if (single && selector.maxResults() > 1) {
            reader.setCursor(start);
            throw EntitySelector.ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
        }
        return selector;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
    }
}
