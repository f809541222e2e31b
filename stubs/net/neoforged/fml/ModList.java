// Stand-in for NeoForge's ModList (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.fml;

import java.util.Arrays;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    // The start's setting: system property standin.mods (comma list); unset means every mod is loaded.
    public boolean isLoaded(String modId) {
        String mods = System.getProperty("standin.mods");
        if (mods == null) return true;
        return Arrays.stream(mods.split(",")).map(String::trim).anyMatch(modId::equals);
    }
}
