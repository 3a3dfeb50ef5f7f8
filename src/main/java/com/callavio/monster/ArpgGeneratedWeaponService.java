/*
 * Rolls item quality and affixes for weapons that monsters carry and for equipment found in
 * chests, then writes the result onto the item stack. createChestWeaponFromTemplate gates on the
 * reward chance, copies the template, and tries a treasure variant and a rune weapon before
 * rolling quality. applyQualityAndRollAffixes turns a quality into stored weapon data through
 * rollAffixesForQuality and adds cursed extras when needed. Every method is static and keeps no
 * state of its own: all randomness comes from the caller's RandomSource, and monster brackets are
 * read from ArpgMonsterConfig.current() on each call.
 */
package com.callavio.monster;

import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgAffixes;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgInfusionService;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgRuneCursedService;
import com.callavio.item.ArpgSealedFixedAffixService;
import com.callavio.item.ArpgSpecialWeaponVariantService;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.item.ArpgWeaponTransmutationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class ArpgGeneratedWeaponService {
    /**
     * Monster weapons check the cursed chance before any bracket is looked at, so about one in
     * five comes out CURSED whatever the level.
     */
    private static final double MONSTER_CURSED_CHANCE_PERCENT = 20.0D;

    private ArpgGeneratedWeaponService() {
    }

    public static ArpgItemQuality rollMonsterWeaponQuality(int level, RandomSource random) {
        if (rollPercent(random, MONSTER_CURSED_CHANCE_PERCENT)) {
            return ArpgItemQuality.CURSED;
        }

        // The last configured bracket matching the level wins.
        ArpgMonsterConfig.WeaponQualityBracket bracket = ArpgMonsterConfig.current().weaponQualityBrackets().stream()
                .filter(candidate -> candidate.minLevel() <= level
                        && (candidate.maxLevel() == null || candidate.maxLevel() < 0 || level <= candidate.maxLevel()))
                .reduce((first, second) -> second)
                .orElse(new ArpgMonsterConfig.WeaponQualityBracket(0, -1, 100.0D, 0.0D, 0.0D));
        // Weights are relative and need not sum to 100. When no bracket matches, the fallback has
        // only common weight, so the result is always COMMON unless the cursed roll hit.
        double totalWeight = bracket.commonWeightPercent() + bracket.magicWeightPercent() + bracket.rareWeightPercent();
        if (totalWeight <= 0.0D) {
            return ArpgItemQuality.COMMON;
        }

        // With weights 60/30/10 and nextDouble 0.75, roll is 75. After subtracting 60 it is 15,
        // which is not below zero. After subtracting 30 it is -15, so the result is MAGIC.
        double roll = random.nextDouble() * totalWeight;
        roll -= bracket.commonWeightPercent();
        if (roll < 0.0D) {
            return ArpgItemQuality.COMMON;
        }
        roll -= bracket.magicWeightPercent();
        if (roll < 0.0D) {
            return ArpgItemQuality.MAGIC;
        }
        return ArpgItemQuality.RARE;
    }

    /**
     * Chest rewards have no common weight, so COMMON comes back only for a null reward or when all
     * three weights are non-positive. For example, weights 50/30/20 and nextDouble 0.6 give roll
     * 60, then 10, then -20, which is RARE.
     */
    public static ArpgItemQuality rollChestEquipmentQuality(
            ArpgMonsterConfig.EquipmentReward equipmentReward,
            RandomSource random
    ) {
        if (equipmentReward == null) {
            return ArpgItemQuality.COMMON;
        }
        if (rollPercent(random, equipmentReward.cursedChancePercent())) {
            return ArpgItemQuality.CURSED;
        }

        double totalWeight = equipmentReward.magicWeightPercent()
                + equipmentReward.rareWeightPercent()
                + equipmentReward.legendaryWeightPercent();
        if (totalWeight <= 0.0D) {
            return ArpgItemQuality.COMMON;
        }

        double roll = random.nextDouble() * totalWeight;
        roll -= equipmentReward.magicWeightPercent();
        if (roll < 0.0D) {
            return ArpgItemQuality.MAGIC;
        }
        roll -= equipmentReward.rareWeightPercent();
        if (roll < 0.0D) {
            return ArpgItemQuality.RARE;
        }
        return ArpgItemQuality.LEGENDARY;
    }

    public static void applyQualityAndRollAffixes(ItemStack stack, ArpgItemQuality quality, RandomSource random) {
        if (stack.isEmpty() || quality == null) {
            return;
        }

        // COMMON items get no weapon data at all. For CURSED items, each cursed step takes the
        // data returned by the previous step, so their order here is the order in which they build
        // on one another.
        if (!quality.isCommon()) {
            List<ArpgAffixInstance> rolledAffixes = rollAffixesForQuality(stack, quality, random);
            ArpgWeaponData weaponData = new ArpgWeaponData(quality, rolledAffixes);
            if (quality == ArpgItemQuality.CURSED) {
                // When no cursed negative affix can be rolled, null is passed instead.
                weaponData = weaponData.withCursedAffix(ArpgAffixes.rollCursedNegativeAffix(stack, random).orElse(null));
                weaponData = ArpgInfusionService.withRandomInitialCursedProgress(weaponData, random);
                weaponData = ArpgCurrencyService.maybeApplyGeneratedCursedAlienEffect(stack, weaponData, random);
            }
            ArpgWeaponHelper.setWeaponData(stack, weaponData);
        }

        // Runs for every non-empty stack with a quality, COMMON included, so a common item can
        // still gain a sealed fixed affix.
        ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(stack, random);
    }

    public static boolean tryApplyChestQuality(
            ItemStack stack,
            ArpgMonsterConfig.EquipmentReward equipmentReward,
            RandomSource random
    ) {
        // Returns false without changing anything when the stack already carries weapon data, so
        // existing rolls are never overwritten.
        if (stack.isEmpty() || equipmentReward == null || !ArpgWeaponHelper.isAffixableEquipment(stack)) {
            return false;
        }
        if (ArpgWeaponHelper.peekWeaponData(stack) != null) {
            return false;
        }

        // The treasure variant is applied before quality is known, so even an item that ends up
        // common may become a variant.
        ArpgSpecialWeaponVariantService.maybeApplyTreasureVariant(stack, random);
        ArpgItemQuality quality = rollChestEquipmentQuality(equipmentReward, random);
        if (quality.isCommon()) {
            // For a common roll, the returned flag only reports whether a sealed fixed affix was
            // added.
            return ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(stack, random);
        }
        applyQualityAndRollAffixes(stack, quality, random);
        return true;
    }

    public static List<ArpgAffixInstance> rollAffixesForQuality(ItemStack stack, ArpgItemQuality quality, RandomSource random) {
        // Always returns an unmodifiable list. It may hold fewer affixes than targeted when the
        // affix pool runs out.
        if (quality.isCommon() || quality.maxAffixes() <= 0) {
            return List.of();
        }

        // Equal bounds skip the random draw. With min 1 and max 3, the count is 1, 2 or 3.
        int targetAffixCount = quality.minAffixes() == quality.maxAffixes()
                ? quality.maxAffixes()
                : random.nextIntBetweenInclusive(quality.minAffixes(), quality.maxAffixes());
        List<ArpgAffixInstance> rolledAffixes = new ArrayList<>();
        boolean guaranteeWeaponDamageAffix = ArpgWeaponHelper.isAffixableWeapon(stack)
                && (quality == ArpgItemQuality.RARE || quality == ArpgItemQuality.LEGENDARY);

        for (int affixIndex = 0; affixIndex < targetAffixCount; affixIndex++) {
            // The damage affix is forced only in the last slot, and only if none was rolled
            // earlier, so earlier slots draw from the full pool. If that forced roll finds
            // nothing, the loop ends and the list has no damage affix.
            boolean lastRoll = affixIndex == targetAffixCount - 1;
            boolean forceWeaponDamageAffix = guaranteeWeaponDamageAffix
                    && lastRoll
                    && !ArpgAffixes.hasWeaponDamageAffix(rolledAffixes);
            Optional<ArpgAffixInstance> rolledAffix = forceWeaponDamageAffix
                    ? ArpgAffixes.rollNewWeaponDamageAffix(stack, rolledAffixes, random, quality)
                    : ArpgAffixes.rollNewAffix(stack, rolledAffixes, random, quality);
            if (rolledAffix.isEmpty()) {
                break;
            }
            rolledAffixes.add(rolledAffix.get());
        }
        return List.copyOf(rolledAffixes);
    }

    public static ItemStack createChestWeaponFromTemplate(
            ItemStack templateStack,
            ArpgMonsterConfig.EquipmentReward equipmentReward,
            RandomSource random
    ) {
        // The chance roll comes before the template checks, so a random draw is consumed even for
        // an empty template.
        if (equipmentReward == null || !rollPercent(random, equipmentReward.chancePercent())) {
            return ItemStack.EMPTY;
        }
        if (templateStack.isEmpty() || !ArpgWeaponHelper.isAffixableEquipment(templateStack)) {
            return ItemStack.EMPTY;
        }

        // Works on a single-count copy, so the caller's template stack is never changed.
        ItemStack chestEquipment = ArpgCustomWeapons.maybeReplaceGeneratedSword(templateStack, random).copyWithCount(1);
        ArpgSpecialWeaponVariantService.maybeApplyTreasureVariant(chestEquipment, random);
        if (ArpgWeaponHelper.isAffixableWeapon(chestEquipment)) {
            // A rune weapon returns early and skips the quality roll and transmutation.
            Optional<ItemStack> runeWeapon = ArpgRuneCursedService.maybeRollNonCraftRuneWeapon(chestEquipment, random);
            if (runeWeapon.isPresent()) {
                ItemStack runeStack = runeWeapon.get();
                ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(runeStack, random);
                return runeStack;
            }
        }

        ArpgItemQuality quality = rollChestEquipmentQuality(equipmentReward, random);
        // A common chest roll drops the item entirely instead of giving a plain one.
        if (quality.isCommon()) {
            return ItemStack.EMPTY;
        }

        applyQualityAndRollAffixes(chestEquipment, quality, random);
        ArpgWeaponTransmutationService.maybeApplyGeneratedTransmutation(chestEquipment, random);
        return chestEquipment;
    }

    /**
     * chancePercent is on a 0-100 scale. Values of 0 or less return false without drawing, and
     * values of 100 or more always succeed because nextDouble is below 1. For example, 20 succeeds
     * when the draw is under 0.2.
     */
    private static boolean rollPercent(RandomSource random, double chancePercent) {
        return chancePercent > 0.0D && random.nextDouble() < chancePercent / 100.0D;
    }
}
