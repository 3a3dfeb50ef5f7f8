// Stand-in for the game's RegistryAccess: the server's table of registries (dynamic ones it fills, built-in ones as fallback).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    // The plain way to fill a dynamic registry (damage types, enchantments): get it, creating it empty when absent.
    @SuppressWarnings("unchecked")
    public <T> MappedRegistry<T> getOrCreate(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) registries.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> own = registries.get(key);
        if (own != null) {
            return Optional.of((Registry<E>) own);
        }
        return BuiltInRegistries.<E>lookup(key);
    }

    @Override
    public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.identifier()));
    }

    public Stream<Registry<?>> registries() {
        return registries.values().stream();
    }
}
