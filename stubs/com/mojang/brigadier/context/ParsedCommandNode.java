// Stand-in for brigadier's ParsedCommandNode (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the parse went through, with the text it matched. */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    @Override
    public String toString() {
        return node.getName() + "@" + range.getStart() + ".." + range.getEnd();
    }
}
