// Stand-in for NeoForge's NeoForge (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    // The game bus: a real net.neoforged.bus event bus.
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
