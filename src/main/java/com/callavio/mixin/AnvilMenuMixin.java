/*
 * Vetoes anvil results for affixable equipment after vanilla has computed them. The hook runs at
 * the end of createResult and reads both input slots and the result slot. It clears the result and
 * zeroes the level cost when a cursed-item rule, an enchantment-affix conflict or a repair ban
 * applies.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgCursedPenaltyService;
import com.callavio.enchantment.ArpgEnchantmentAffixConflictService;
import com.callavio.item.ArpgWeaponHelper;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilMenu.class)
public abstract class AnvilMenuMixin {
    @Shadow @Final private DataSlot cost;

    @Inject(method = "createResult", at = @At("TAIL"))
    private void callavio$enforceArpgAnvilRules(CallbackInfo ci) {
        ItemCombinerMenuAccessor menuAccessor = (ItemCombinerMenuAccessor) this;
        ItemStack baseStack = menuAccessor.callavio$getInputSlots().getItem(0);
        ItemStack additionStack = menuAccessor.callavio$getInputSlots().getItem(1);
        // Empty or non-affixable base items keep the vanilla result and cost.
        if (baseStack.isEmpty() || !ArpgWeaponHelper.isAffixableEquipment(baseStack)) {
            return;
        }

        ItemStack resultStack = menuAccessor.callavio$getResultSlots().getItem(0);
        // With no result in the slot there is nothing to veto.
        if (resultStack.isEmpty()) {
            return;
        }

        if (!additionStack.isEmpty() && ArpgCursedPenaltyService.blocksAdditionalEnchanting(baseStack, additionStack)) {
            clearResult(menuAccessor);
            return;
        }

        if (!additionStack.isEmpty()
                && ArpgEnchantmentAffixConflictService.blocksAnvilEnchantmentApplication(baseStack, resultStack, additionStack)) {
            clearResult(menuAccessor);
            return;
        }

        // A lower damage value on the result means durability was restored. For example, base
        // damage 50 and result damage 20 counts as a repair and is blocked when the quality
        // disables repair.
        if (ArpgWeaponHelper.peekQuality(baseStack).disablesRepair() && resultStack.getDamageValue() < baseStack.getDamageValue()) {
            clearResult(menuAccessor);
        }
    }

    /**
     * Both the result slot and the cost data slot are reset, so the menu shows no output and
     * charges no levels.
     */
    private void clearResult(ItemCombinerMenuAccessor menuAccessor) {
        menuAccessor.callavio$getResultSlots().setItem(0, ItemStack.EMPTY);
        this.cost.set(0);
    }
}
