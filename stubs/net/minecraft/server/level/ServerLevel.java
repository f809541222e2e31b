// Stand-in for Minecraft's ServerLevel (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * A dimension of the running server. The whole level stays loaded, but entities tick only within the simulation
 * distance (10 chunks, the default) of a player in it.
 */
public class ServerLevel extends net.minecraft.world.level.Level {
    private final MinecraftServer server;
    private static final int SIMULATION_DISTANCE = 10;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved()) all.add(e);
        }
        return all;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) found.add(t);
        }
        return found;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> list = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer p) list.add(p);
        }
        return list;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        for (ServerPlayer p : players()) {
            int dx = Math.abs((p.getBlockX() >> 4) - cx), dz = Math.abs((p.getBlockZ() >> 4) - cz);
            if (Math.max(dx, dz) <= SIMULATION_DISTANCE) return true;
        }
        return false;
    }

    /** Host-only: where new players appear. */
    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, 64, 0);
    }

    /** Host-only: one game tick — every entity ticks, removed ones are dropped. */
    public void tick() {
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved() && isPositionEntityTicking(e.blockPosition())) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }
}
