// Stand-in for Minecraft's DataComponentPatch (host stand-in, stubs/): the components a stack sets over its item's defaults.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

    /** Host-only: a snapshot of a stack's set components. */
    public DataComponentPatch(Map<DataComponentType<?>, ?> values) {
        values.forEach((k, v) -> map.put(k, Optional.ofNullable(v)));
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
