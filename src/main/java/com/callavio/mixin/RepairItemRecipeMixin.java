/*
 * Vetoes vanilla repair crafting at the start of matches. The hook counts the non-empty grid
 * stacks and forces a no-match only when there are exactly two stacks of the same item, both
 * affixable, and at least one of them carries weapon data. In every other case vanilla matching
 * runs unchanged.
 */
package com.callavio.mixin;

import com.callavio.item.ArpgWeaponHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RepairItemRecipe.class)
public abstract class RepairItemRecipeMixin {
    // Prevents the vanilla two-item repair recipe from merging equipment that carries ARPG weapon data.
    @Inject(method = "matches", at = @At("HEAD"), cancellable = true)
    private void callavio$blockQualityRepair(CraftingInput input, Level level, CallbackInfoReturnable<Boolean> cir) {
        List<ItemStack> nonEmptyInputs = new ArrayList<>();
        for (ItemStack stack : input.items()) {
            if (!stack.isEmpty()) {
                nonEmptyInputs.add(stack);
            }
        }

        // Vanilla repair works on exactly two stacks, so any other count is left for vanilla to
        // judge.
        if (nonEmptyInputs.size() != 2) {
            return;
        }

        ItemStack first = nonEmptyInputs.get(0);
        ItemStack second = nonEmptyInputs.get(1);
        if (!ItemStack.isSameItem(first, second)) {
            return;
        }

        if (!ArpgWeaponHelper.isAffixableEquipment(first) || !ArpgWeaponHelper.isAffixableEquipment(second)) {
            return;
        }

        // Two affixable items with no weapon data on either still repair normally, and data on
        // just one of them is enough to block the repair.
        if (ArpgWeaponHelper.peekWeaponData(first) == null && ArpgWeaponHelper.peekWeaponData(second) == null) {
            return;
        }

        // Setting the return value cancels the rest of matches, so vanilla's own check never runs.
        cir.setReturnValue(false);
    }
}
