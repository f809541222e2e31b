// Stand-in for NeoForge's ServerChatEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

// Posted before a chat line is broadcast; the host broadcasts getMessage() unless cancelled.
public class ServerChatEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final ServerPlayer player;
    private final String rawText;
    private Component message;

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.rawText = rawText;
        this.message = message;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getRawText() {
        return rawText;
    }

    public Component getMessage() {
        return message;
    }
}
