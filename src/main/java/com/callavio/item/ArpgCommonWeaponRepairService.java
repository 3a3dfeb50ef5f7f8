/*
 * Implements a grid repair for affixable weapons that combines two single copies of the same item
 * into a fresh stack of that item. findCraftingInputs validates the grid and returns the pair, and
 * previewResult builds the output from it. The result's durability is the sum of both remaining
 * durabilities plus a 5% bonus, rescaled to the new stack's max damage. Only curse enchantments
 * are carried over; nothing else from the inputs is copied onto the new stack.
 */
package com.callavio.item;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ArpgCommonWeaponRepairService {
    private ArpgCommonWeaponRepairService() {
    }

    public static Optional<RepairInputs> findCraftingInputs(CraftingInput input) {
        List<ItemStack> nonEmptyInputs = new ArrayList<>();
        for (ItemStack stack : input.items()) {
            if (!stack.isEmpty()) {
                nonEmptyInputs.add(stack);
            }
        }

        // Needs exactly two non-empty slots, in any grid positions.
        if (nonEmptyInputs.size() != 2) {
            return Optional.empty();
        }

        ItemStack first = nonEmptyInputs.get(0);
        ItemStack second = nonEmptyInputs.get(1);
        if (!ItemStack.isSameItem(first, second)) {
            return Optional.empty();
        }

        if (first.getCount() != 1 || second.getCount() != 1) {
            return Optional.empty();
        }

        // Both stacks must pass canUseVanillaStyleCommonRepair and isAffixableWeapon; either one
        // failing rejects the pair.
        if (!ArpgWeaponHelper.canUseVanillaStyleCommonRepair(first) || !ArpgWeaponHelper.canUseVanillaStyleCommonRepair(second)) {
            return Optional.empty();
        }

        if (!ArpgWeaponHelper.isAffixableWeapon(first) || !ArpgWeaponHelper.isAffixableWeapon(second)) {
            return Optional.empty();
        }

        return Optional.of(new RepairInputs(first, second));
    }

    public static ItemStack previewResult(RepairInputs repairInputs) {
        return buildResult(repairInputs.first(), repairInputs.second());
    }

    private static ItemStack buildResult(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // The larger of the two max damage values serves as the scale for summing durability.
        int durability = Math.max(first.getMaxDamage(), second.getMaxDamage());
        if (durability <= 0) {
            return ItemStack.EMPTY;
        }

        int firstRemainingDurability = first.getMaxDamage() - first.getDamageValue();
        int secondRemainingDurability = second.getMaxDamage() - second.getDamageValue();
        // Example: with max 100 and remaining durabilities of 40 and 30, the sum is 40 + 30 + 100
        // × 5 / 100 = 75, so the combined damage is 100 − 75 = 25. Integer division drops any
        // fraction of the bonus.
        int repairedDurability = firstRemainingDurability + secondRemainingDurability + durability * 5 / 100;
        ItemStack result = new ItemStack(first.getItem());
        // The new stack's default max damage can differ from the inputs' max damage, so the damage
        // is rescaled onto it below.
        int baseMaxDamage = result.getMaxDamage();
        if (baseMaxDamage <= 0) {
            return ItemStack.EMPTY;
        }

        // Clamped at 0, so repairing past full leaves the result undamaged.
        int combinedDamage = Math.max(durability - repairedDurability, 0);
        int scaledDamage = scaleDamage(combinedDamage, durability, baseMaxDamage);
        result.setDamageValue(scaledDamage);
        copyCurseEnchantments(first, second, result);
        return result;
    }

    private static void copyCurseEnchantments(ItemStack first, ItemStack second, ItemStack result) {
        // getEnchantmentsForCrafting reads stored enchantments from books and applied enchantments
        // from other items.
        ItemEnchantments firstEnchantments = EnchantmentHelper.getEnchantmentsForCrafting(first);
        ItemEnchantments secondEnchantments = EnchantmentHelper.getEnchantmentsForCrafting(second);

        EnchantmentHelper.updateEnchantments(result, mutableEnchantments -> {
            for (Holder<Enchantment> enchantment : Sets.union(firstEnchantments.keySet(), secondEnchantments.keySet())) {
                if (!enchantment.is(EnchantmentTags.CURSE)) {
                    continue;
                }

                // A curse present on both inputs keeps the higher of its two levels.
                int enchantLevel = Math.max(
                        firstEnchantments.getLevel(enchantment),
                        secondEnchantments.getLevel(enchantment));
                mutableEnchantments.set(enchantment, enchantLevel);
            }
        });
    }

    /**
     * Rescales damage proportionally, rounds to the nearest integer and clamps the result to the
     * range from 0 to targetMaxDamage. Example: 25 damage out of 100 mapped onto 250 gives 62.5,
     * which rounds to 63.
     */
    private static int scaleDamage(int currentDamage, int currentMaxDamage, int targetMaxDamage) {
        if (currentDamage <= 0 || currentMaxDamage <= 0 || targetMaxDamage <= 0) {
            return 0;
        }

        return Math.max(0, Math.min(targetMaxDamage, (int) Math.round((currentDamage * (double) targetMaxDamage) / currentMaxDamage)));
    }

    /**
     * Validated pair handed from findCraftingInputs to previewResult.
     */
    public record RepairInputs(ItemStack first, ItemStack second) {
    }
}
