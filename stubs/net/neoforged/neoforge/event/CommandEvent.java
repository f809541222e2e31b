// Stand-in for NeoForge's CommandEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;

// Posted before a command runs; the host runs getParseResults() unless cancelled and throws getException() if set.
public class CommandEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private ParseResults<CommandSourceStack> parse;
    private Throwable exception;

    public CommandEvent(ParseResults<CommandSourceStack> parse) {
        this.parse = parse;
    }

    public ParseResults<CommandSourceStack> getParseResults() {
        return parse;
    }

    public Throwable getException() {
        return exception;
    }
}
