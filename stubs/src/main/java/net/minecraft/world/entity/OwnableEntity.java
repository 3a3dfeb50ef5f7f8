// Stand-in for the game's OwnableEntity: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

// The mod only tests for this marker; tamed animals implement it.
public interface OwnableEntity {
}
