// Small working replacement for Fabric API's DynamicRegistryView: the per-world (data-driven) registries being set up.
package net.fabricmc.fabric.api.event.registry;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface DynamicRegistryView {
    <T> Optional<Registry<T>> getOptional(ResourceKey<? extends Registry<? extends T>> registryKey);

    // A view over any lookup from registry key to registry (null when absent).
    static DynamicRegistryView of(Function<ResourceKey<?>, Registry<?>> lookup) {
        return new DynamicRegistryView() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<Registry<T>> getOptional(ResourceKey<? extends Registry<? extends T>> registryKey) {
                return Optional.ofNullable((Registry<T>) lookup.apply(registryKey));
            }
        };
    }
}
