// Small working replacement for Fabric API's DynamicRegistrySetupCallback: fired when a world's data-driven registries are set up.
package net.fabricmc.fabric.api.event.registry;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface DynamicRegistrySetupCallback {
    Event<DynamicRegistrySetupCallback> EVENT = EventFactory.createArrayBacked(DynamicRegistrySetupCallback.class,
            listeners -> registryView -> {
                for (DynamicRegistrySetupCallback listener : listeners) {
                    listener.onRegistrySetup(registryView);
                }
            });

    void onRegistrySetup(DynamicRegistryView registryView);
}
