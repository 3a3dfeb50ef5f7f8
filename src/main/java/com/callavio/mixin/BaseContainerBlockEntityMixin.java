/*
 * Adds chest tier data to every container block entity through ArpgChestTierAccess. The data is an
 * id, a label and a level, stored as plain fields with getters and one setter.
 */
package com.callavio.mixin;

import com.callavio.monster.ArpgChestTierAccess;

import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(BaseContainerBlockEntity.class)
public abstract class BaseContainerBlockEntityMixin implements ArpgChestTierAccess {
    @Unique
    private String callavio$chestTierId = "";

    @Unique
    private String callavio$chestTierLabel = "";

    /**
     * Stays -1 until callavio$setChestTier is called.
     */
    @Unique
    private int callavio$chestLevel = -1;

    @Override
    public String callavio$getChestTierId() {
        return this.callavio$chestTierId;
    }

    @Override
    public String callavio$getChestTierLabel() {
        return this.callavio$chestTierLabel;
    }

    @Override
    public int callavio$getChestLevel() {
        return this.callavio$chestLevel;
    }

    @Override
    public void callavio$setChestTier(String tierId, String tierLabel, int chestLevel) {
        // A null id or label is stored as the empty string, so the getters never return null.
        this.callavio$chestTierId = tierId == null ? "" : tierId;
        this.callavio$chestTierLabel = tierLabel == null ? "" : tierLabel;
        this.callavio$chestLevel = chestLevel;
    }
}
