// Stand-in for the game's Enemy: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.monster;

// Marker for hostile mobs; the mod tests for it with instanceof.
public interface Enemy {
}
