/*
 * Reads and writes masterwork data kept as a data component on an ItemStack: a quality value and a
 * list of affix ids. A weapon affix is scaled by 1 + quality/100 when its id is in that list and
 * the instance is one of the weapon's main affixes. Every mutator builds a new record and passes
 * it to the private setData. That method drops the component when the record holds no quality and
 * no ids, and refreshes derived components unless called from normalize. Reinforcement raises
 * quality up to 25, while overlimit quality is rolled or set between 30 and 50.
 */
package com.callavio.item;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class ArpgMasterworkService {
    /**
     * normalize and addMasterworkAffixes trim to this cap, and reinforce adds an id only when the
     * list is empty.
     */
    public static final int MAX_AFFIXES = 2;
    public static final double NORMAL_MAX_QUALITY = 25.0D;
    public static final double OVERLIMIT_MAX_QUALITY = 50.0D;
    private static final double INITIAL_QUALITY = 1.0D;
    private static final double REINFORCEMENT_MIN_GAIN = 1.0D;
    /**
     * nextInt(31) yields 0 to 30, so the rolled gain runs from 1.0 to 4.0 in steps of 0.1.
     */
    private static final int REINFORCEMENT_GAIN_STEPS = 31;

    private ArpgMasterworkService() {
    }

    /**
     * Null means an empty stack or no component, and the readers below treat that as quality 0 and
     * no ids.
     */
    public static ArpgMasterworkData getData(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.get(ArpgDataComponents.MASTERWORK_DATA);
    }

    public static double quality(ItemStack stack) {
        ArpgMasterworkData data = getData(stack);
        return data != null ? data.quality() : 0.0D;
    }

    public static List<String> affixIds(ItemStack stack) {
        ArpgMasterworkData data = getData(stack);
        return data != null ? data.affixIds() : List.of();
    }

    public static boolean hasMasterworkAffixes(ItemStack stack) {
        return !affixIds(stack).isEmpty();
    }

    public static boolean hasEffectiveMasterwork(ItemStack stack) {
        return quality(stack) > 0.0D && hasMasterworkAffixes(stack);
    }

    /**
     * Cursed items and items without main affixes are refused.
     */
    public static boolean canUseCelestialMasterworkCurrency(ItemStack stack, ArpgWeaponData data) {
        return stack != null
                && !stack.isEmpty()
                && data != null
                && data.quality() != ArpgItemQuality.CURSED
                && !eligibleAffixes(data).isEmpty();
    }

    public static List<ArpgAffixInstance> eligibleAffixes(ArpgWeaponData data) {
        return data == null ? List.of() : data.mainAffixes();
    }

    /**
     * Both checks must pass, and the second uses equals, so a main affix with the same id but
     * different contents is not boosted.
     */
    public static boolean isMasterworked(ItemStack stack, ArpgAffixInstance affix) {
        if (affix == null || !affixIds(stack).contains(affix.affixId())) {
            return false;
        }
        ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(stack);
        return data != null && data.mainAffixes().stream().anyMatch(candidate -> candidate.equals(affix));
    }

    public static double valueMultiplier(ItemStack stack, ArpgAffixInstance affix) {
        // Example: quality 12.5 gives 1.125, so a resolved value of 40 becomes 45.
        return isMasterworked(stack, affix) ? 1.0D + quality(stack) / 100.0D : 1.0D;
    }

    public static double resolveAffixValue(ItemStack stack, ArpgAffixInstance affix) {
        // Same scaling as resolveCompoundDamagePercent; only the flag passed to resolveValue
        // differs.
        return ArpgInfusedGemService.resolveValue(stack, affix, false) * valueMultiplier(stack, affix);
    }

    public static double resolveCompoundDamagePercent(ItemStack stack, ArpgAffixInstance affix) {
        return ArpgInfusedGemService.resolveValue(stack, affix, true) * valueMultiplier(stack, affix);
    }

    /**
     * Null entries and other ids are skipped, and a null list gives 0.
     */
    public static double sumValues(ItemStack stack, String affixId, List<ArpgAffixInstance> affixes) {
        double total = 0.0D;
        if (affixes == null) {
            return total;
        }
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null && affix.affixId().equals(affixId)) {
                total += resolveAffixValue(stack, affix);
            }
        }
        return total;
    }

    public static void normalize(ItemStack stack, ArpgWeaponData data) {
        ArpgMasterworkData masterworkData = getData(stack);
        if (masterworkData == null) {
            return;
        }
        Set<String> eligibleIds = new LinkedHashSet<>();
        for (ArpgAffixInstance affix : eligibleAffixes(data)) {
            eligibleIds.add(affix.affixId());
        }
        // Stored order is kept, ids no longer among the main affixes are dropped, then the list is
        // cut to the cap.
        List<String> normalizedIds = masterworkData.affixIds().stream()
                .filter(eligibleIds::contains)
                .limit(MAX_AFFIXES)
                .toList();
        // Quality is kept even when every id is filtered out, and derived components are not
        // refreshed here.
        setData(stack, new ArpgMasterworkData(masterworkData.quality(), normalizedIds), false);
    }

    public static void setData(ItemStack stack, ArpgMasterworkData data) {
        setData(stack, data, true);
    }

    private static void setData(ItemStack stack, ArpgMasterworkData data, boolean refreshDerivedComponents) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // A positive quality with no ids is still stored.
        if (data == null || (data.quality() <= 0.0D && data.affixIds().isEmpty())) {
            stack.remove(ArpgDataComponents.MASTERWORK_DATA);
        } else {
            stack.set(ArpgDataComponents.MASTERWORK_DATA, data);
        }
        if (refreshDerivedComponents) {
            ArpgWeaponHelper.refreshMasterworkDerivedComponents(stack);
        }
    }

    public static void replaceMasterworkAffix(ItemStack stack, String currentAffixId, String newAffixId) {
        ArpgMasterworkData data = getData(stack);
        if (data == null || currentAffixId == null || newAffixId == null) {
            return;
        }
        List<String> affixIds = new ArrayList<>(data.affixIds());
        if (!affixIds.contains(currentAffixId)) {
            return;
        }
        // The first match is overwritten in place, so the list keeps its order and size.
        int index = affixIds.indexOf(currentAffixId);
        affixIds.set(index, newAffixId);
        setData(stack, new ArpgMasterworkData(data.quality(), affixIds));
    }

    public static void addMasterworkAffixes(ItemStack stack, List<String> addedAffixIds, boolean initializeQualityWhenEmpty) {
        ArpgMasterworkData existing = getData(stack);
        double quality = existing != null ? existing.quality() : 0.0D;
        // The set drops duplicates and keeps existing ids first, so with [a] stored and [b, c]
        // added the capped result is [a, b].
        LinkedHashSet<String> affixIds = new LinkedHashSet<>(existing != null ? existing.affixIds() : List.of());
        if (addedAffixIds != null) {
            affixIds.addAll(addedAffixIds);
        }
        // Quality starts at 1.0 only when asked, when quality is not positive, and when at least
        // one id exists.
        if (initializeQualityWhenEmpty && quality <= 0.0D && !affixIds.isEmpty()) {
            quality = INITIAL_QUALITY;
        }
        setData(stack, new ArpgMasterworkData(quality, affixIds.stream().limit(MAX_AFFIXES).toList()));
    }

    public static void reinforce(ItemStack stack, String initialMasterworkAffixId, RandomSource random) {
        ArpgMasterworkData existing = getData(stack);
        double oldQuality = existing != null ? existing.quality() : 0.0D;
        List<String> affixIds = new ArrayList<>(existing != null ? existing.affixIds() : List.of());
        // The initial id is taken only if the list is empty and the id is not blank.
        boolean gainedInitialAffix = affixIds.isEmpty() && initialMasterworkAffixId != null && !initialMasterworkAffixId.isBlank();
        if (gainedInitialAffix) {
            affixIds.add(initialMasterworkAffixId);
        }
        RandomSource resolvedRandom = random != null ? random : RandomSource.create();
        // Gain is rolled in tenths of a quality point.
        double gain = REINFORCEMENT_MIN_GAIN + resolvedRandom.nextInt(REINFORCEMENT_GAIN_STEPS) / 10.0D;
        // Example: a fresh item gaining its first affix with a roll of 5 gets 1.5 + 1 = 2.5.
        if (gainedInitialAffix && oldQuality <= 0.0D) {
            gain += 1.0D;
        }
        // Example: old quality 24 plus a gain of 3.0 is capped at 25.
        double quality = Math.min(NORMAL_MAX_QUALITY, oldQuality + gain);
        setData(stack, new ArpgMasterworkData(quality, affixIds));
    }

    public static double rollOverlimitQuality(double originalMasterworkQuality, RandomSource random) {
        // Base is clamped to 5..25, so the minimum runs from 30 to 40. Example: 15 gives 30 + 10 ×
        // 0.5 = 35, and the roll is 350..500 tenths, or 35.0 to 50.0.
        double baseQuality = Math.max(5.0D, Math.min(NORMAL_MAX_QUALITY, originalMasterworkQuality));
        // Higher existing quality raises the lower bound of the roll.
        double minimum = 30.0D + (baseQuality - 5.0D) * 0.5D;
        int minimumTenths = (int) Math.round(minimum * 10.0D);
        int maximumTenths = (int) Math.round(OVERLIMIT_MAX_QUALITY * 10.0D);
        RandomSource resolvedRandom = random != null ? random : RandomSource.create();
        return resolvedRandom.nextIntBetweenInclusive(minimumTenths, maximumTenths) / 10.0D;
    }

    public static void setOverlimitQuality(ItemStack stack, double quality) {
        ArpgMasterworkData data = getData(stack);
        if (data == null || data.affixIds().isEmpty()) {
            return;
        }
        // Needs existing ids, and the quality is clamped to 30..50.
        setData(stack, new ArpgMasterworkData(Math.max(30.0D, Math.min(OVERLIMIT_MAX_QUALITY, quality)), data.affixIds()));
    }

    /**
     * Returns the first main affix with that id, or empty when data is null or nothing matches.
     */
    public static Optional<ArpgAffixInstance> findById(ArpgWeaponData data, String affixId) {
        return eligibleAffixes(data).stream()
                .filter(affix -> affix.affixId().equals(affixId))
                .findFirst();
    }

    public static double roundQuality(double value) {
        // Rounds to one decimal place, for example 12.34 becomes 123.4, then 123, then 12.3.
        return Math.round(value * 10.0D) / 10.0D;
    }
}
