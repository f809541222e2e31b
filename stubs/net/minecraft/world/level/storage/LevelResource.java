// Stand-in for Minecraft's LevelResource (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.level.storage;

/** A path inside the world folder; ROOT is the world folder itself. */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
