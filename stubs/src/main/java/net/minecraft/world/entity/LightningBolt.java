// Stand-in for the game's LightningBolt: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private static final int FLASH_TICKS = 3;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    // A bolt is a short flash: it leaves the level a few ticks after it appears.
    @Override
    public void tick() {
        super.tick();
        if (this.tickCount >= FLASH_TICKS) {
            this.discard();
        }
    }
}
