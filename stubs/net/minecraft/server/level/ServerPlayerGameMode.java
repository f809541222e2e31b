// Stand-in for Minecraft's ServerPlayerGameMode (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** The game mode a player is in. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** False when the player is already in that mode. */
    protected boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        gameModeForPlayer = gameType;
        return true;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }
}
