/*
 * Before vanilla shift-click handling moves the player inventory's crafting result, replaces the
 * preview stack in that slot with a finalized stack built from the current grid and the player.
 * The moved item is therefore the finalized one. If finalization yields nothing, the preview stays
 * and is moved as it is.
 */
package com.callavio.mixin;

import com.callavio.item.ArpgCraftingResultService;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@SuppressWarnings("UnusedMixin")
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuQuickMoveMixin {
	@Inject(method = "quickMoveStack", at = @At("HEAD"))
	private void callavio$finalizeQuickMovedCraftingResult(Player player, int slotIndex, CallbackInfoReturnable<ItemStack> cir) {
		AbstractContainerMenu menu = (AbstractContainerMenu)(Object)this;
		// Index 0 is the crafting result slot of the inventory menu; quick moves from every other
		// slot are left to vanilla.
		if (slotIndex != 0 || menu.slots.isEmpty()) {
			return;
		}

		Slot resultSlot = menu.slots.getFirst();
		if (resultSlot == null || !resultSlot.hasItem()) {
			return;
		}

		ItemStack previewStack = resultSlot.getItem();
		if (!ArpgCraftingResultService.needsPreviewFinalization(previewStack)) {
			return;
		}

		ArpgCraftingResultService.createFinalizedResult(((AbstractCraftingMenuAccessor)this).callavio$getCraftSlots().asPositionedCraftInput().input(), player, previewStack)
				.ifPresent(finalizedStack -> {
					resultSlot.set(finalizedStack);
					resultSlot.setChanged();
				});
	}
}
