/*
 * Adjusts the grindstone result after vanilla createResult has filled it, based on what sits in
 * the two input slots. A single input keeps its ARPG data on the result. Two matching affixable
 * items either keep the vanilla repair with sealed fixed affixes removed, or lose the result
 * entirely when either one carries weapon data.
 */
package com.callavio.mixin;

import com.callavio.item.ArpgWeaponHelper;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings("UnusedMixin")
@Mixin(GrindstoneMenu.class)
public abstract class GrindstoneMenuMixin {
	@Shadow @Final private Container repairSlots;
	@Shadow @Final private Container resultSlots;

	@Inject(method = "createResult", at = @At("TAIL"))
	private void callavio$blockQualityRepair(CallbackInfo ci) {
		ItemStack first = this.repairSlots.getItem(0);
		ItemStack second = this.repairSlots.getItem(1);

		// Exactly one filled slot means a single-item use rather than a two-item repair.
		if (first.isEmpty() != second.isEmpty()) {
			ItemStack input = first.isEmpty() ? second : first;
			ItemStack result = this.resultSlots.getItem(0);
			if (!result.isEmpty()) {
				ArpgWeaponHelper.preserveArpgDataAfterGrindstone(input, result);
				this.resultSlots.setItem(0, result);
			}
			return;
		}

		if (first.isEmpty() || second.isEmpty() || !ItemStack.isSameItem(first, second)) {
			return;
		}

		if (!ArpgWeaponHelper.isAffixableEquipment(first) || !ArpgWeaponHelper.isAffixableEquipment(second)) {
			return;
		}

		if (ArpgWeaponHelper.canUseVanillaStyleCommonRepair(first) && ArpgWeaponHelper.canUseVanillaStyleCommonRepair(second)) {
			ItemStack result = this.resultSlots.getItem(0);
			// If either input has sealed fixed affixes, they are stripped from the repaired
			// result.
			if (!result.isEmpty() && (ArpgWeaponHelper.hasSealedFixedAffixes(first) || ArpgWeaponHelper.hasSealedFixedAffixes(second))) {
				ArpgWeaponHelper.removeSealedFixedAffixes(result);
				this.resultSlots.setItem(0, result);
			}
			return;
		}

		if (ArpgWeaponHelper.peekWeaponData(first) == null && ArpgWeaponHelper.peekWeaponData(second) == null) {
			return;
		}

		// Clearing the result blocks combining two items with ARPG weapon data outside the
		// common-repair case.
		this.resultSlots.setItem(0, ItemStack.EMPTY);
	}
}
