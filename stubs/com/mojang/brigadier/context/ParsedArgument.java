// Stand-in for brigadier's ParsedArgument (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier.context;

/** The value an argument node read, with where it stood. */
public class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
