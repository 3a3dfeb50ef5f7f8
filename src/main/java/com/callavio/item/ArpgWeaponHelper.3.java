package com.callavio.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ArpgWeaponHelper {

    private static final long MIGRATION_SALT_RANDOM_AFFIX = 230204440428271L;
    /**
     * The two salts keep the reroll stream and the replacement-affix stream apart for identical
     * inputs.
     */
    private static final long MIGRATION_SALT_AFFIX_REROLL = 0x9E3779B97F4A7C95L;
    private static final Set<String> DEDICATED_LEGACY_MIGRATION_AFFIX_IDS = Set.of(
            "rune_purification_holy_damage_percent");
    
    private static ArpgAffixInstance migrateAffixRollValueToCurrentBalance(ItemStack stack,
                                                                           ArpgAffixInstance affix,
                                                                           String seedNamespace,
                                                                           int index) {
        // T0 affixes and overflow rolls stored on the top tier are left exactly as stored; only
        // ordinary tiered rolls are rebalanced.
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0 || isStoredOverflowT0Affix(affix)) {
            return affix;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        // Without a definition, or without a legacy range for this tier, the only change is
        // capping the roll at 1.
        if (definitionOptional.isEmpty() || !definitionOptional.get().supportsTier(affix.tier())) {
            return clampAffixRollToUnitInterval(affix);
        }

        ArpgAffixDefinition definition = definitionOptional.get();
        ArpgAffixRange currentRange = definition.tierRanges().get(affix.tier());
        Map<ArpgAffixTier, ArpgAffixRange> legacyRanges = PRE_0_1_3B_AFFIX_RANGES.get(affix.affixId());
        ArpgAffixRange legacyRange = legacyRanges == null ? null : legacyRanges.get(affix.tier());
        if (currentRange == null || legacyRange == null) {
            return clampAffixRollToUnitInterval(affix);
        }

        // Negative stored rolls count as 0. The roll is mapped onto the legacy range and then back
        // onto the current one. For example, legacy 10..20 with roll 0.5 gives 15, and current
        // 12..22 then gives roll 0.3.
        double rawRoll = Math.max(0.0F, affix.roll());
        double legacyValue = legacyRange.min() + (legacyRange.max() - legacyRange.min()) * rawRoll;
        // A legacy value above the current maximum is pinned to the top of the current range.
        if (legacyValue > currentRange.max()) {
            return new ArpgAffixInstance(affix.affixId(), affix.tier(), 1.0F);
        }
        // A legacy value below the current minimum cannot be placed in the new range, so it gets a
        // deterministic reroll instead.
        if (legacyValue < currentRange.min()) {
            return new ArpgAffixInstance(affix.affixId(), affix.tier(), rerollLegacyAffixRoll(stack, affix, seedNamespace, index));
        }

        float adjustedRoll = rollForValue(currentRange, legacyValue);
        // The original instance is returned when the shift is within float noise, so unchanged
        // affixes keep their identity.
        if (Math.abs(adjustedRoll - affix.roll()) < 1.0E-6F) {
            return affix;
        }

        return new ArpgAffixInstance(affix.affixId(), affix.tier(), adjustedRoll);
    }
    
    private static boolean shouldReplaceUnavailableAffix(ItemStack stack,
                                                         ArpgAffixInstance affix,
                                                         Optional<ArpgAffixDefinition> definitionOptional) {
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0) {
            return false;
        }
        // These ids have their own migration and are never swapped for a random affix here.
        if (DEDICATED_LEGACY_MIGRATION_AFFIX_IDS.contains(affix.affixId())) {
            return false;
        }

        // An unknown affix id is replaced only when the stack does not allow it.
        if (definitionOptional.isEmpty()) {
            return !affixAllowedOnStack(stack, affix.affixId());
        }

        ArpgAffixDefinition definition = definitionOptional.get();
        return !definition.supportsTier(affix.tier())
                || !definition.appliesTo(stack)
                || !affixAllowedOnStack(stack, affix.affixId());
    }

    private static Optional<ArpgAffixInstance> rollReplacementAffixAtSameTier(
            ItemStack stack,
            ArpgAffixInstance unavailableAffix,
            String seedNamespace,
            int index,
            List<ArpgAffixInstance> migratedPrefix,
            List<ArpgAffixInstance> originalAffixes,
            ArpgItemQuality quality) {
        if (stack == null || stack.isEmpty() || unavailableAffix == null || unavailableAffix.tier() == null || unavailableAffix.tier() == ArpgAffixTier.T0) {
            return Optional.empty();
        }

        List<ArpgAffixInstance> existingAffixes = replacementContextForUnavailableAffix(stack, migratedPrefix, originalAffixes, index);
        RandomSource random = RandomSource.create(migrationSeed(stack, unavailableAffix, seedNamespace, index, MIGRATION_SALT_RANDOM_AFFIX));
        // A null quality rolls as COMMON. The replacement is restricted to the same tier as the
        // affix it replaces.
        ArpgItemQuality replacementQuality = quality == null ? ArpgItemQuality.COMMON : quality;
        return ArpgAffixes.rollNewAffix(stack, existingAffixes, random, List.of(unavailableAffix.tier()), replacementQuality);
    }

    /**
     * The context is the already-migrated affixes before the slot plus the normalized originals
     * after it. The slot being replaced is never included.
     */
    private static List<ArpgAffixInstance> replacementContextForUnavailableAffix(
            ItemStack stack,
            List<ArpgAffixInstance> migratedPrefix,
            List<ArpgAffixInstance> originalAffixes,
            int index) {
        List<ArpgAffixInstance> existingAffixes = new ArrayList<>();

        if (migratedPrefix != null) {
            for (ArpgAffixInstance affix : migratedPrefix) {
                if (canKeepAffixAsReplacementContext(stack, affix)) {
                    existingAffixes.add(affix);
                }
            }
        }

        if (originalAffixes != null) {
            for (int i = index + 1; i < originalAffixes.size(); i++) {
                ArpgAffixInstance affix = originalAffixes.get(i);
                if (affix == null) {
                    continue;
                }

                ArpgAffixInstance normalizedAffix = normalizeAffixInstance(stack, affix);
                if (canKeepAffixAsReplacementContext(stack, normalizedAffix)) {
                    existingAffixes.add(normalizedAffix);
                }
            }
        }

        return existingAffixes;
    }

    private static boolean canKeepAffixAsReplacementContext(ItemStack stack, ArpgAffixInstance affix) {
        if (affix == null || affix.tier() == null) {
            return false;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (definitionOptional.isEmpty()) {
            return false;
        }

        ArpgAffixDefinition definition = definitionOptional.get();
        return definition.supportsTier(affix.tier())
                && definition.appliesTo(stack)
                && affixAllowedOnStack(stack, affix.affixId());
    }
    
    /**
     * A roll above 1 counts as a stored overflow only on the last tier in the definition's
     * available tiers.
     */
    private static boolean isStoredOverflowT0Affix(ArpgAffixInstance affix) {
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0 || affix.roll() <= 1.0F) {
            return false;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (definitionOptional.isEmpty()) {
            return false;
        }

        ArpgAffixDefinition definition = definitionOptional.get();
        if (!definition.supportsTier(affix.tier())) {
            return false;
        }

        List<ArpgAffixTier> availableTiers = definition.availableTiers();
        return !availableTiers.isEmpty() && availableTiers.get(availableTiers.size() - 1) == affix.tier();
    }
    
    /**
     * Only the upper bound is clamped; negative rolls are kept.
     */
    private static ArpgAffixInstance clampAffixRollToUnitInterval(ArpgAffixInstance affix) {
        float clamped = Math.min(1.0F, affix.roll());
        if (Math.abs(clamped - affix.roll()) < 1.0E-6F) {
            return affix;
        }
        return new ArpgAffixInstance(affix.affixId(), affix.tier(), clamped);
    }
    
    private static float rerollLegacyAffixRoll(ItemStack stack, ArpgAffixInstance affix, String seedNamespace, int index) {
        return RandomSource.create(migrationSeed(stack, affix, seedNamespace, index, MIGRATION_SALT_AFFIX_REROLL)).nextFloat();
    }
    
    /**
     * The seed is deterministic, so the same item, affix, tier, namespace, slot index and damage
     * value always give the same migrated roll. A change in damage value changes the seed. Long
     * overflow just wraps. The affix tier and seedNamespace must be non-null.
     */
    private static long migrationSeed(ItemStack stack, ArpgAffixInstance affix, String seedNamespace, int index, long salt) {
        long seed = salt;
        seed = seed * 31L + Item.getId(stack.getItem());
        seed = seed * 31L + affix.affixId().hashCode();
        seed = seed * 31L + affix.tier().ordinal();
        seed = seed * 31L + seedNamespace.hashCode();
        seed = seed * 31L + index;
        seed = seed * 31L + stack.getDamageValue();
        return seed;
    }
    
    /**
     * A zero-width or inverted range yields 0. The result is not clamped, so values outside the
     * range give rolls outside 0..1.
     */
    private static float rollForValue(ArpgAffixRange range, double value) {
        if (range.max() <= range.min()) {
            return 0.0F;
        }
        return (float) ((value - range.min()) / (range.max() - range.min()));
    }
    
    private static boolean hasAffixId(List<ArpgAffixInstance> affixes, String affixId) {
        if (affixes == null || affixes.isEmpty() || affixId == null || affixId.isBlank()) {
            return false;
        }
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null && affixId.equals(affix.affixId())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A null input gives an empty list. When nothing matched, the input list itself is returned;
     * otherwise an immutable copy without every matching entry is returned.
     */
    private static List<ArpgAffixInstance> removeAffixId(List<ArpgAffixInstance> affixes, String affixId) {
        if (affixes == null || affixes.isEmpty() || affixId == null || affixId.isBlank()) {
            return affixes == null ? List.of() : affixes;
        }
        boolean changed = false;
        List<ArpgAffixInstance> filtered = new ArrayList<>(affixes.size());
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null && affixId.equals(affix.affixId())) {
                changed = true;
                continue;
            }
            filtered.add(affix);
        }
        return changed ? List.copyOf(filtered) : affixes;
    }
    
    /**
     * Only T3 physical_damage is converted, keeping its roll; other tiers of it stay as they are.
     */
    private static List<ArpgAffixInstance> migrateMoltenRuneTieredAffixes(List<ArpgAffixInstance> affixes) {
        if (affixes == null || affixes.isEmpty()) {
            return List.of();
        }

        boolean changed = false;
        List<ArpgAffixInstance> migrated = new ArrayList<>(affixes.size());
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null
                    && "physical_damage".equals(affix.affixId())
                    && affix.tier() == ArpgAffixTier.T3) {
                migrated.add(new ArpgAffixInstance(
                        "elemental_damage_percent",
                        ArpgAffixTier.T3,
                        affix.roll()
                ));
                changed = true;
                continue;
            }
            migrated.add(affix);
        }

        return changed ? List.copyOf(migrated) : affixes;
    }
    
    private static List<ArpgAffixInstance> migrateMoltenRuneFixedAffixes(ItemStack stack, List<ArpgAffixInstance> affixes) {
        if (affixes == null || affixes.isEmpty()) {
            return List.of();
        }

        // If the fixed attack range value cannot be rebuilt, the list is returned untouched.
        // Otherwise every allowed attack_range entry is replaced regardless of its current roll.
        ArpgAffixInstance upgradedAttackRange = ArpgAffixes.rebuildAffixForValue("attack_range", 0.5D).orElse(null);
        if (upgradedAttackRange == null) {
            return affixes;
        }
        boolean changed = false;
        List<ArpgAffixInstance> migrated = new ArrayList<>(affixes.size());
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null
                    && "attack_range".equals(affix.affixId())
                    && isAffixAllowedOnStack(stack, affix.affixId())) {
                migrated.add(new ArpgAffixInstance(
                        upgradedAttackRange.affixId(),
                        upgradedAttackRange.tier(),
                        upgradedAttackRange.roll()));
                changed = true;
                continue;
            }
            migrated.add(affix);
        }

        return changed ? List.copyOf(migrated) : affixes;
    }
    
    public static boolean hasSealedFixedAffixes(ItemStack stack) {
        ArpgWeaponData weaponData = peekWeaponData(stack);
        return weaponData != null && !weaponData.sealedFixedAffixes().isEmpty();
    }
    
    public static boolean canUseVanillaStyleCommonRepair(ItemStack stack) {
        // Only COMMON affixable weapons that have no weapon data, or carry nothing but sealed
        // fixed affixes, qualify.
        if (stack == null || stack.isEmpty() || !isAffixableWeapon(stack) || peekQuality(stack) != ArpgItemQuality.COMMON) {
            return false;
        }
        ArpgWeaponData weaponData = peekWeaponData(stack);
        return weaponData == null || hasOnlySealedFixedAffixes(weaponData);
    }
    
    public static void clearMutableArpgDataPreservingSealed(ItemStack stack) {
        ArpgWeaponData weaponData = peekWeaponData(stack);
        if (weaponData == null || weaponData.sealedFixedAffixes().isEmpty()) {
            clearArpgData(stack);
            return;
        }

        // Any quality other than LEGENDARY drops to COMMON. Both affix lists are emptied while the
        // sealed fixed affixes are kept.
        ArpgItemQuality preservedQuality = weaponData.quality() == ArpgItemQuality.LEGENDARY
                ? ArpgItemQuality.LEGENDARY
                : ArpgItemQuality.COMMON;
        setWeaponData(stack, new ArpgWeaponData(
                preservedQuality,
                List.of(),
                List.of(),
                weaponData.sealedFixedAffixes()));
    }
    
    public static void removeSealedFixedAffixes(ItemStack stack) {
        ArpgWeaponData weaponData = peekWeaponData(stack);
        if (weaponData == null || weaponData.sealedFixedAffixes().isEmpty()) {
            return;
        }

        ArpgWeaponData updated = weaponData.withSealedFixedAffixes(List.of());
        // If removing the sealed affixes leaves no data, the whole component is cleared instead of
        // storing an empty record.
        if (updated.hasAnyData()) {
            setWeaponData(stack, updated);
        } else {
            clearArpgData(stack);
        }
    }
    
    public static void setPendingAffixRoll(ItemStack stack, ArpgPendingAffixRoll pendingAffixRoll) {
        if (pendingAffixRoll == null) {
            stack.remove(ArpgDataComponents.PENDING_AFFIX_ROLL);
            return;
        }
        stack.set(ArpgDataComponents.PENDING_AFFIX_ROLL, pendingAffixRoll);
    }
    
    public static void setWeaponDataWithPendingAffixRoll(ItemStack stack,
                                                         ArpgWeaponData weaponData,
                                                         ArpgPendingAffixRoll pendingAffixRoll) {
        // If either argument is null, the separate setters handle removal.
        if (weaponData == null || pendingAffixRoll == null) {
            setWeaponData(stack, weaponData);
            setPendingAffixRoll(stack, pendingAffixRoll);
            return;
        }

        // Repair runs before sanitizing so replacement affixes are sanitized too.
        ArpgWeaponData repairedWeaponData = repairUnavailableAffixesForCurrentConfig(stack, weaponData);
        ArpgWeaponData sanitizedWeaponData = sanitizeWeaponData(stack, repairedWeaponData);
        stack.set(ArpgDataComponents.WEAPON_DATA, sanitizedWeaponData);
        // The stored data has already been repaired and sanitized, so it is flagged as migrated
        // only after it is written.
        markBalanceMigrated(stack);
        stack.set(ArpgDataComponents.PENDING_AFFIX_ROLL, pendingAffixRoll);
        // Old preview notes are dropped whenever a new pending roll is attached.
        stack.remove(ArpgDataComponents.PREVIEW_NOTES);
        // Derived components are rebuilt from the sanitized data, not from the argument.
        refreshDerivedComponents(stack, sanitizedWeaponData);
    }

    public static void setPreviewNotes(ItemStack stack, ArpgPreviewNotes previewNotes) {
        // An empty note list is treated the same as null and removes the component.
        if (previewNotes == null || previewNotes.noteIds().isEmpty()) {
            stack.remove(ArpgDataComponents.PREVIEW_NOTES);
            return;
        }
        stack.set(ArpgDataComponents.PREVIEW_NOTES, previewNotes);
    }

    public static List<Component> buildTooltipLines(ItemStack stack) {
        return buildTooltipLines(stack, null, false);
    }
    
}
