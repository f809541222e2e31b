// Stand-in for NeoForge's FMLClientSetupEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

public class FMLClientSetupEvent extends net.neoforged.bus.api.Event {
    // The stand-in has no separate main thread to queue onto, so the work runs at once.
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
