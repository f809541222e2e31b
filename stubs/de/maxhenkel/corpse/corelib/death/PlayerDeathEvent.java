// Stand-in for the Corpse mod's PlayerDeathEvent, posted on NeoForge's bus (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.corpse.corelib.death;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class PlayerDeathEvent extends Event {
    private final Death death;
    private final ServerPlayer player;

    public PlayerDeathEvent(Death death, ServerPlayer player) {
        this.death = death;
        this.player = player;
    }

    public Death getDeath() {
        return death;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The corpse keeps none of the player's items. */
    public void removeDrops() {
        death.getItems().clear();
        death.getAdditionalItems().clear();
    }
}
