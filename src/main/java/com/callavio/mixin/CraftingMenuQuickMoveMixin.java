/*
 * Replaces the crafting table's preview result with a finalized item just before a shift-click
 * moves it. The hook runs at the head of quickMoveStack and only for slot 0, the result slot. When
 * the preview needs finalization, the crafting-result service builds the real stack from the
 * current grid input and the player. That stack is put into the slot, so vanilla moves it instead
 * of the preview.
 */
package com.callavio.mixin;

import com.callavio.item.ArpgCraftingResultService;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingMenu.class)
public abstract class CraftingMenuQuickMoveMixin {
    @Inject(
            method = "quickMoveStack",
            at = @At("HEAD")
    )
    private void callavio$finalizeQuickMovedCraftingResult(Player player, int slotIndex, CallbackInfoReturnable<ItemStack> cir) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        if (slotIndex != 0 || menu.slots.isEmpty()) {
            return;
        }

        // Slot 0 of the crafting menu is the result slot, so the first entry is the stack a
        // shift-click on index 0 would move.
        Slot resultSlot = menu.slots.getFirst();
        if (resultSlot == null || !resultSlot.hasItem()) {
            return;
        }

        ItemStack previewStack = resultSlot.getItem();
        if (!ArpgCraftingResultService.needsPreviewFinalization(previewStack)) {
            return;
        }

        ArpgCraftingResultService.createFinalizedResult(
                        ((AbstractCraftingMenuAccessor) this).callavio$getCraftSlots().asPositionedCraftInput().input(),
                        player,
                        previewStack
                )
                .ifPresent(finalizedStack -> {
                    resultSlot.set(finalizedStack);
                    resultSlot.setChanged();
                });
    }
}
