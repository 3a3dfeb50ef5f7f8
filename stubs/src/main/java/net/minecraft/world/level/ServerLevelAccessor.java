// Stand-in for the game's ServerLevelAccessor: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor {
    ServerLevel getLevel();
}
