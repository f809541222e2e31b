// Stand-in for brigadier's CommandDispatcher (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the command tree, parses a command line against it and runs the command reached.
 * Words are separated by single spaces; a node is tried only if its requirement passes for the source.
 */
public class CommandDispatcher<S> {
    private static final BuiltInExceptions ERR = CommandSyntaxException.BUILT_IN_EXCEPTIONS;

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a command to the root (merged into a root of the same name) and returns the node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseChildren(root, command, new CommandContextBuilder<>(source, root, command.getCursor()));
    }

    // Tries each usable child of `node` on the text at the reader's cursor and keeps the best attempt;
    // with none, the result stays at the cursor and carries the children's errors.
    private ParseResults<S> parseChildren(CommandNode<S> node, StringReader reader, CommandContextBuilder<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(context.getSource())) continue;
            ParseResults<S> attempt = parseChild(child, new StringReader(reader), context.copy(), errors);
            if (attempt != null && (best == null || better(attempt, best))) best = attempt;
        }
        return best != null ? best : new ParseResults<>(context, reader, errors);
    }

    // Parses `child` and then whatever follows it; null (and an entry in errors) if the child does not fit.
    private ParseResults<S> parseChild(CommandNode<S> child, StringReader reader, CommandContextBuilder<S> context,
                                       Map<CommandNode<S>, CommandSyntaxException> errors) {
        try {
            child.parse(reader, context);
            if (reader.canRead() && reader.peek() != ' ') {
                throw ERR.dispatcherExpectedArgumentSeparator().createWithContext(reader);
            }
        } catch (CommandSyntaxException e) {
            errors.put(child, e);
            return null;
        }
        context.withCommand(child.getCommand());
        CommandNode<S> target = child.getRedirect();
        if (target != null) {
            if (!reader.canRead()) return new ParseResults<>(context, reader, Map.of());
            // An alias: the rest is parsed in a child context that starts at the target.
            reader.skip();
            CommandContextBuilder<S> sub = new CommandContextBuilder<>(context.getSource(), target, reader.getCursor());
            ParseResults<S> rest = parseChildren(target, reader, sub);
            context.withChild(rest.getContext());
            return new ParseResults<>(context, rest.getReader(), rest.getExceptions());
        }
        // Stop at the end of the line (a lone trailing space is left unread).
        if (!reader.canRead(2)) return new ParseResults<>(context, reader, Map.of());
        reader.skip();
        return parseChildren(child, reader, context);
    }

    // An attempt that read the whole line wins, then one without errors, then the one that read further.
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        boolean aDone = !a.getReader().canRead();
        boolean bDone = !b.getReader().canRead();
        if (aDone != bDone) return aDone;
        boolean aClean = a.getExceptions().isEmpty();
        boolean bClean = b.getExceptions().isEmpty();
        if (aClean != bClean) return aClean;
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    /**
     * Runs the command the parse reached: the one of the last parsed node, following redirects into
     * their child contexts. Fails if the line was not read to its end or no command was reached.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            SimpleCommandExceptionType type = parse.getContext().getRange().isEmpty()
                    ? ERR.dispatcherUnknownCommand() : ERR.dispatcherUnknownArgument();
            throw type.createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        while (context.getChild() != null && !context.getChild().getNodes().isEmpty()) context = context.getChild();
        if (context.getCommand() == null) throw ERR.dispatcherUnknownCommand().createWithContext(reader);
        return context.getCommand().run(context);
    }
}
