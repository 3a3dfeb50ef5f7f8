/*
 * Adds bonus loot to loot-table containers the first time they are opened into a menu. At the
 * start of createMenu, it records whether a loot table was present and which one. Vanilla unpacks
 * and clears the loot table during that call, so that check has to happen before. At the return,
 * if a menu was created, a table was present, and no bonus was generated yet, a container with a
 * chest tier gets ArpgChestLootService bonus loot, and the flag is set.
 */
package com.callavio.mixin;

import com.callavio.monster.ArpgChestLootService;
import com.callavio.monster.ArpgChestRewardAccess;
import com.callavio.monster.ArpgChestTierAccess;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RandomizableContainerBlockEntity.class)
public abstract class RandomizableContainerBlockEntityMixin implements ArpgChestRewardAccess {
    /**
     * Set at the start of createMenu. It tells the return hook whether this open is the one that
     * unpacks a loot table.
     */
    @Unique
    private boolean callavio$hadLootTableBeforeOpen;

    /**
     * Never null: the setter and the capture hook both store an empty string when there is no loot
     * table.
     */
    @Unique
    private String callavio$lootTableIdBeforeOpen = "";

    /**
     * Once true, the return hook adds no more bonus loot to this container.
     */
    @Unique
    private boolean callavio$generatedBonusLoot;

    @Override
    public boolean callavio$hadLootTableBeforeOpen() {
        return this.callavio$hadLootTableBeforeOpen;
    }

    @Override
    public void callavio$setHadLootTableBeforeOpen(boolean hadLootTable) {
        this.callavio$hadLootTableBeforeOpen = hadLootTable;
    }

    @Override
    public String callavio$getLootTableIdBeforeOpen() {
        return this.callavio$lootTableIdBeforeOpen;
    }

    @Override
    public void callavio$setLootTableIdBeforeOpen(String lootTableId) {
        this.callavio$lootTableIdBeforeOpen = lootTableId == null ? "" : lootTableId;
    }

    @Override
    public boolean callavio$hasGeneratedBonusLoot() {
        return this.callavio$generatedBonusLoot;
    }

    @Override
    public void callavio$setGeneratedBonusLoot(boolean generatedBonusLoot) {
        this.callavio$generatedBonusLoot = generatedBonusLoot;
    }

    @Inject(method = "createMenu", at = @At("HEAD"))
    private void callavio$captureLootState(
            int containerId,
            Inventory inventory,
            Player player,
            CallbackInfoReturnable<AbstractContainerMenu> cir
    ) {
        RandomizableContainerBlockEntity blockEntity = (RandomizableContainerBlockEntity) (Object) this;
        // Read before vanilla runs, because unpacking the loot table inside createMenu clears the
        // table reference.
        this.callavio$hadLootTableBeforeOpen = blockEntity.getLootTable() != null;
        this.callavio$lootTableIdBeforeOpen = this.callavio$hadLootTableBeforeOpen
                ? blockEntity.getLootTable().identifier().toString()
                : "";
    }

    @Inject(method = "createMenu", at = @At("RETURN"))
    private void callavio$appendBonusLootAfterUnpack(
            int containerId,
            Inventory inventory,
            Player player,
            CallbackInfoReturnable<AbstractContainerMenu> cir
    ) {
        // A null menu means the open did not go through. No loot table means the container was
        // already unpacked or never had one.
        if (
                cir.getReturnValue() == null
                        || !this.callavio$hadLootTableBeforeOpen
                        || this.callavio$generatedBonusLoot
        ) {
            return;
        }

        RandomizableContainerBlockEntity blockEntity = (RandomizableContainerBlockEntity) (Object) this;
        // Containers without a chest tier get no bonus and keep the flag false.
        if (
                blockEntity instanceof ArpgChestTierAccess chestTierAccess
                        && chestTierAccess.callavio$hasChestTier()
        ) {
            ArpgChestLootService.populateBonusLoot(
                    blockEntity,
                    chestTierAccess.callavio$getChestTierId(),
                    this.callavio$lootTableIdBeforeOpen
            );
            // Set only after bonus loot is populated, so a later open of the same container adds
            // no more.
            this.callavio$generatedBonusLoot = true;
        }
    }
}
