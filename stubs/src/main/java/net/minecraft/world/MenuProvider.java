// Stand-in for the game's MenuProvider: only the members this mod calls, plain state, no game rules.
package net.minecraft.world;

// A thing that can open a menu for a player; the mod only tests for it with instanceof.
public interface MenuProvider {
}
