// Stand-in for Minecraft's ServerBossEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * A boss bar shown to a set of players. A viewer is shown "name progress" when added and whenever that text
 * changes (progress with two decimals), and "bossbar removed" when taken off.
 */
public class ServerBossEvent extends net.minecraft.world.BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private String shown;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
        shown = text();
    }

    @Override
    public void setName(Component name) {
        super.setName(name);
        showIfChanged();
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        showIfChanged();
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) player.show("bossbar", shown);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) player.show("bossbar removed", name.getString());
    }

    public void removeAllPlayers() {
        for (ServerPlayer p : List.copyOf(players)) removePlayer(p);
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    private String text() {
        return name.getString() + " " + String.format(Locale.ROOT, "%.2f", progress);
    }

    private void showIfChanged() {
        String now = text();
        if (now.equals(shown)) return;
        shown = now;
        for (ServerPlayer p : players) p.show("bossbar", shown);
    }
}
