// Stand-in for the game's FishingHook: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    private boolean openWaterFishing = true;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public boolean isOpenWaterFishing() {
        return this.openWaterFishing;
    }

    public void setOpenWaterFishing(boolean openWaterFishing) {
        this.openWaterFishing = openWaterFishing;
    }
}
