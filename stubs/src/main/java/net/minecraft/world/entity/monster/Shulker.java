// Stand-in for the game's Shulker: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Shulker extends PathfinderMob implements Enemy {
    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }
}
