// Stand-in for the game's IoSupplier: only the members this mod calls, plain state, no game rules.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
