// Stand-in for the game's Blaze: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Blaze extends Monster {
    private boolean charged;

    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }

    // Private as in the game; the mod reaches it through an invoker mixin.
    private void setCharged(boolean charged) {
        this.charged = charged;
    }
}
