// Stand-in for brigadier's LiteralMessage (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier;

/** A Message holding plain text. */
public class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
