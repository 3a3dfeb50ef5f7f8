// Stand-in for the game's HasCustomInventoryScreen: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

// The mod only tests for this marker.
public interface HasCustomInventoryScreen {
}
