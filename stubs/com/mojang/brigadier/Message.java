// Stand-in for brigadier's Message (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier;

/** A text shown to the user, e.g. the text of a command error. */
public interface Message {
    String getString();
}
