// Stand-in for brigadier's CommandExceptionType (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier.exceptions;

/** Marks a kind of command error; the exception keeps which kind it is. */
public interface CommandExceptionType {
}
