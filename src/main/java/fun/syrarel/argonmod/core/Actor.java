package fun.syrarel.argonmod.core;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Who is performing an action: name, uuid, source and (for in-game players) the player. */
public record Actor(String name, String uuid, String source, String discordId, ServerPlayer player) {

    public static Actor of(CommandSourceStack source) {
        ServerPlayer p = source.getPlayer();
        if (p != null) {
            return new Actor(p.getGameProfile().getName(), p.getStringUUID(), "game", null, p);
        }
        // With no player on the source the actor is the console. It has no uuid.
        return new Actor("Консоль", null, "console", null, null);
    }

    public static Actor site(String name, String discordId) {
        // A null or blank name falls back to the default site label.
        return new Actor(name == null || name.isBlank() ? "Сайт" : name, null, "site", discordId, null);
    }

    /** Console/site calls are trusted; only in-game players are gated. */
    public boolean trusted() {
        return player == null;
    }

    public String display() {
        // Only site actors get the site suffix.
        return "site".equals(source) ? name + " (сайт)" : name;
    }
}
