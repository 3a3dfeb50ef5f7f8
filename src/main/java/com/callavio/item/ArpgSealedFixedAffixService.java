/*
 * Adds at most one sealed fixed affix to an affixable weapon stack, through three routes. The
 * first stores a pending flag on the stack, which resolvePendingSealedFixedAffixRoll later
 * consumes. The second is a 1% chance roll for items that were not crafted. The third applies the
 * affix unconditionally. Every route ends in applyGuaranteedRandomSealedFixedAffix, which rolls a
 * new affix and writes it back into the stack's weapon data.
 */
package com.callavio.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class ArpgSealedFixedAffixService {

    private static final double NON_CRAFT_SEALED_FIXED_AFFIX_CHANCE = 0.01D;

    private ArpgSealedFixedAffixService() {
    }

    public static boolean hasPendingSealedFixedAffixRoll(ItemStack stack) {
        return stack != null
            && !stack.isEmpty()
            && Boolean.TRUE.equals(stack.get(ArpgDataComponents.PENDING_SEALED_FIXED_AFFIX_ROLL));
    }

    public static void setPendingSealedFixedAffixRoll(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        stack.set(ArpgDataComponents.PENDING_SEALED_FIXED_AFFIX_ROLL, true);
    }

    /**
     * Fails when there is no pending flag or no random source, and leaves the stack unchanged in
     * that case.
     */
    public static boolean resolvePendingSealedFixedAffixRoll(ItemStack stack, RandomSource random) {
        if (!hasPendingSealedFixedAffixRoll(stack) || random == null) {
            return false;
        }
        // The flag is removed before the affix is applied, so a pending roll is used up even when
        // the apply step returns false.
        stack.remove(ArpgDataComponents.PENDING_SEALED_FIXED_AFFIX_ROLL);
        return applyGuaranteedRandomSealedFixedAffix(stack, random);
    }

    public static boolean maybeApplyNonCraftSealedFixedAffix(ItemStack stack, RandomSource random) {
        if (stack == null || stack.isEmpty() || random == null) {
            return false;
        }
        // nextDouble returns a value in [0, 1), so only values below 0.01 continue, which is about
        // one item in a hundred.
        if (random.nextDouble() >= NON_CRAFT_SEALED_FIXED_AFFIX_CHANCE) {
            return false;
        }
        return applyGuaranteedRandomSealedFixedAffix(stack, random);
    }

    public static boolean applyGuaranteedRandomSealedFixedAffix(ItemStack stack, RandomSource random) {
        if (stack == null
            || stack.isEmpty()
            || random == null
            || !ArpgWeaponHelper.isAffixableWeapon(stack)) {
            return false;
        }
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        // Only one sealed fixed affix per item.
        if (weaponData != null && !weaponData.sealedFixedAffixes().isEmpty()) {
            return false;
        }

        List<ArpgAffixInstance> existingAffixes = ArpgWeaponHelper.collectAllAffixes(weaponData);
        // A stack with no weapon data rolls as COMMON quality.
        ArpgItemQuality quality = weaponData != null ? weaponData.quality() : ArpgItemQuality.COMMON;
        Optional<ArpgAffixInstance> rolledAffix = ArpgAffixes.rollNewAffix(stack, existingAffixes, random, quality);
        if (rolledAffix.isEmpty()) {
            return false;
        }

        // The sealed copy keeps the rolled affix id and tier but fixes the third value at 1.0F.
        ArpgAffixInstance sealedAffix = new ArpgAffixInstance(rolledAffix.get().affixId(), rolledAffix.get().tier(), 1.0F);
        ArpgWeaponData updatedData = weaponData != null
            ? weaponData.withAddedSealedFixedAffix(sealedAffix)
            : new ArpgWeaponData(ArpgItemQuality.COMMON, List.of(), List.of(), List.of(sealedAffix));
        ArpgWeaponHelper.setWeaponData(stack, updatedData);
        return true;
    }
}
