// Stand-in for the game's DataComponentPatch: changes from an item's defaults (a value, or Optional.empty() = removed).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    private final Map<DataComponentType<?>, Optional<?>> entries;

    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> entries) {
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public Map<DataComponentType<?>, Optional<?>> entries() {
        return entries;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DataComponentPatch other && entries.equals(other.entries));
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
