// Stand-in for NeoForge's ServerLifecycleEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public abstract class ServerLifecycleEvent extends net.neoforged.bus.api.Event {
    protected final MinecraftServer server;

    public ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
