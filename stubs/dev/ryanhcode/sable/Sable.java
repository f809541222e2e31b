// Stand-in for the Sable mod's entry class (host stand-in, stubs/): only what ArgonMod calls.
package dev.ryanhcode.sable;

public final class Sable {
    public static final SubLevelHelper HELPER = new SubLevelHelper();

    private Sable() {}
}
