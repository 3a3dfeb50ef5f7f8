/*
 * Reads and writes a container's chest tier id, label and level; a blank tier id means no tier.
 */
package com.callavio.monster;

public interface ArpgChestTierAccess {
    String callavio$getChestTierId();

    String callavio$getChestTierLabel();

    int callavio$getChestLevel();

    void callavio$setChestTier(String tierId, String tierLabel, int level);

    default boolean callavio$hasChestTier() {
        return !callavio$getChestTierId().isBlank();
    }
}
