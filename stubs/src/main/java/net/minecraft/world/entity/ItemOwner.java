// Stand-in for the game's ItemOwner: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

// Whatever holds an item being drawn; only passed through by the client side of the mod.
public interface ItemOwner {
}
