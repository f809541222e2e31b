// Stand-in for NeoForge's BlockCapability (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.capabilities;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class BlockCapability<T, C> {
    private final BiFunction<Level, BlockPos, T> provider;

    BlockCapability(BiFunction<Level, BlockPos, T> provider) {
        this.provider = provider;
    }

    // Host-only: what Level.getCapability(cap, pos, side) answers (null = no handler there).
    public T query(Level level, BlockPos pos) {
        return provider.apply(level, pos);
    }
}
