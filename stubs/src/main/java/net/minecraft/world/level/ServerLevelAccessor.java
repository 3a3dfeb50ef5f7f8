// Stand-in for the game's ServerLevelAccessor: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level;

public interface ServerLevelAccessor {
}
