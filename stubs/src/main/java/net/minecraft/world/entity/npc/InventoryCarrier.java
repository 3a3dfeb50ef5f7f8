// Stand-in for the game's InventoryCarrier: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.npc;

// The mod only tests for this marker.
public interface InventoryCarrier {
}
