// Small working replacement for Fabric API's FabricRegistry: implemented by the registry stand-in, which honours the alias on lookups.
package net.fabricmc.fabric.api.event.registry;

import net.minecraft.resources.Identifier;

public interface FabricRegistry {
    // Makes oldId resolve to the entry registered under newId.
    void addAlias(Identifier oldId, Identifier newId);
}
