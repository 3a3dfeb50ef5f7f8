// Stand-in for the game's ResourceManager: only the members this mod calls, plain state, no game rules.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    // Every resource under this id, lowest pack first (the last one wins).
    List<Resource> getResourceStack(Identifier id);

    // Top resource of every id whose path starts with the folder and passes the filter.
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);
}
