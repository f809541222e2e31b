// Stand-in for NeoForge's ModelEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

public abstract class ModelEvent extends net.neoforged.bus.api.Event {
    public static class RegisterGeometryLoaders extends ModelEvent {
        private final Map<ResourceLocation, IGeometryLoader<?>> loaders = new HashMap<>();

        public void register(ResourceLocation key, IGeometryLoader<?> loader) {
            loaders.put(key, loader);
        }

        // Host-only: the loader a model's "loader" field names, or null.
        public IGeometryLoader<?> loader(ResourceLocation key) {
            return loaders.get(key);
        }
    }
}
