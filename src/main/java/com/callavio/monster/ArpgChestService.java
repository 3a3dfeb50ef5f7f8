/*
 * Registers server hooks that tag each loaded loot-table container with its configured chest tier
 * and clear the weapon pool cache when the server starts. Tiers are resolved in two steps: the
 * loot table id maps to a tier id, which then maps to a tier record.
 */
package com.callavio.monster;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public final class ArpgChestService {
    private ArpgChestService() {
    }

    public static void register() {
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register(ArpgChestService::onBlockEntityLoad);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> ArpgChestWeaponPoolService.clearCache());
    }

    private static void onBlockEntityLoad(BlockEntity blockEntity, ServerLevel level) {
        if (!(blockEntity instanceof RandomizableContainerBlockEntity randomizableContainerBlockEntity)
                || !(blockEntity instanceof ArpgChestTierAccess chestTierAccess)) {
            return;
        }

        if (randomizableContainerBlockEntity.getLootTable() == null) {
            // A blank tier id with level -1 marks the container as having no tier, which
            // hasChestTier reports as false.
            chestTierAccess.callavio$setChestTier("", "", -1);
            return;
        }

        // Resolution goes through two config lists: the first chestLootTables entry whose table id
        // matches gives the tier id, and the first chestTiers entry with that id gives the tier. A
        // miss at either step returns null.
        ArpgMonsterConfig.ChestTier chestTier = resolveChestTier(randomizableContainerBlockEntity.getLootTable().identifier().toString());
        if (chestTier == null) {
            chestTierAccess.callavio$setChestTier("", "", -1);
            return;
        }

        // Tier id and label are stored, while the level stays -1 at load time.
        chestTierAccess.callavio$setChestTier(chestTier.id(), chestTier.label(), -1);
    }

    private static ArpgMonsterConfig.ChestTier resolveChestTier(String lootTableId) {
        String tierId = ArpgMonsterConfig.current().chestLootTables().stream()
                .filter(chestLootTable -> chestLootTable.lootTable().equals(lootTableId))
                .map(ArpgMonsterConfig.ChestLootTable::tierId)
                .findFirst()
                .orElse(null);
        if (tierId == null) {
            return null;
        }

        return ArpgMonsterConfig.current().chestTiers().stream()
                .filter(chestTier -> chestTier.id().equals(tierId))
                .findFirst()
                .orElse(null);
    }
}
