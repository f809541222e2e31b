// Stand-in for Minecraft's ServerChunkCache (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** The chunks of a level; a chunk counts as loaded while an entity is in it. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public int getLoadedChunksCount() {
        Set<ChunkPos> chunks = new HashSet<>();
        for (Entity e : level.getAllEntities()) chunks.add(e.chunkPosition());
        return chunks.size();
    }
}
