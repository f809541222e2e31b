// Stand-in for brigadier's ImmutableStringReader (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier;

/** Read-only view of a StringReader (what ParseResults hands out and errors take their position from). */
public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead();

    boolean canRead(int length);

    char peek();
}
