// Stand-in for NeoForge's ServerStartedEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
