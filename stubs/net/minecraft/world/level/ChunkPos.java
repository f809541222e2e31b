// Stand-in for Minecraft's ChunkPos (host stand-in, stubs/): a 16x16 chunk column position.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** From the packed form of toLong(). */
    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >>> 32));
    }

    public long toLong() {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }

    public int getMiddleBlockX() {
        return (x << 4) + 7;
    }

    public int getMiddleBlockZ() {
        return (z << 4) + 7;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long, unlike the game's ChunkPos, which mixes x and z with its own
        // formula.
        return Long.hashCode(toLong());
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
