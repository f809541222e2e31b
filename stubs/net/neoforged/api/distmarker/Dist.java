// Stand-in for NeoForge's Dist (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER
}
