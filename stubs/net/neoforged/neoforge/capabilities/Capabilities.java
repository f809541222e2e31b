// Stand-in for NeoForge's Capabilities (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;

public final class Capabilities {
    public static final class ItemHandler {
        // The stand-in's item handler is the block entity's Container itself.
        public static final BlockCapability<Container, Direction> BLOCK =
                new BlockCapability<>((level, pos) -> level.getBlockEntity(pos) instanceof Container c ? c : null);
    }
}
