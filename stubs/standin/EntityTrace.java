// A host print of the stand-in server (stubs/): with -Dstandin.traceEntities=N, every N ticks one line lists every
// entity of every level with its position, so entities that move by themselves (pets) can be followed from outside.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class EntityTrace {
    private EntityTrace() {}

    public static void start() {
        int every = Integer.getInteger("standin.traceEntities", 0);
        if (every <= 0) return;
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> {
            if (e.getServer().getTickCount() % every == 0) print(e.getServer());
        });
    }

    // "[entities] overworld player:Steve 0.50 64.00 0.50 | overworld argonmod:chibik_pet 1.70 65.10 0.50"
    static void print(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                String what = e instanceof Player p ? "player:" + p.getGameProfile().getName()
                        : String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
                out.add(String.format(Locale.ROOT, "%s %s %.2f %.2f %.2f", level.dimension().location().getPath(), what,
                        e.getX(), e.getY(), e.getZ()));
            }
        }
        MinecraftServer.print("[entities] " + (out.isEmpty() ? "none" : String.join(" | ", out)));
    }
}
