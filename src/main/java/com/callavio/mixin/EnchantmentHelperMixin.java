/*
 * Removes enchantment options that clash with an item's affixes from the list that
 * getAvailableEnchantmentResults produces. At return, each candidate instance is checked against
 * the item stack and dropped when the conflict service disallows it. Callers therefore only see
 * allowed options.
 */
package com.callavio.mixin;

import com.callavio.enchantment.ArpgEnchantmentAffixConflictService;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentHelper.class)
public abstract class EnchantmentHelperMixin {
    @Inject(
            method = "getAvailableEnchantmentResults",
            at = @At("RETURN")
    )
    private static void callavio$filterAffixConflictingEnchantments(
            int value,
            ItemStack itemStack,
            Stream<Holder<Enchantment>> source,
            CallbackInfoReturnable<List<EnchantmentInstance>> cir
    ) {
        List<EnchantmentInstance> results = cir.getReturnValue();
        if (results == null || results.isEmpty()) {
            return;
        }

        // The list is edited in place with removeIf rather than replaced through the callback, so
        // callers receive the same list object with fewer entries.
        results.removeIf(enchantment -> !ArpgEnchantmentAffixConflictService.isEnchantmentAllowedOnStack(itemStack, enchantment.enchantment()));
    }
}
