// Stand-in for Minecraft's Registry (host stand-in, stubs/): id <-> value map with what ArgonMod and the host call.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /** defaultKey: the entry a missing id or value falls back to (null for none), as in a defaulted registry. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /** Host-only: adds an entry; an id may be registered once. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value == null && defaultKey != null ? byId.get(defaultKey) : value;
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? defaultKey : id;
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
