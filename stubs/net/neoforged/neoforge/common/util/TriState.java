// Stand-in for NeoForge's TriState (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
