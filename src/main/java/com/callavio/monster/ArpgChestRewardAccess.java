/*
 * Per-container state: whether a loot table existed before opening, that table's id, and whether
 * bonus loot was already generated.
 */
package com.callavio.monster;

public interface ArpgChestRewardAccess {
    boolean callavio$hadLootTableBeforeOpen();

    void callavio$setHadLootTableBeforeOpen(boolean hadLootTable);

    String callavio$getLootTableIdBeforeOpen();

    void callavio$setLootTableIdBeforeOpen(String lootTableId);

    boolean callavio$hasGeneratedBonusLoot();

    void callavio$setGeneratedBonusLoot(boolean generated);
}
