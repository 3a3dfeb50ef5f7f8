package com.callavio.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Static helpers that write weapon data onto a stack and scale damage affixes per weapon type.
 */
public final class ArpgWeaponHelper {

    /**
     * A null input clears the stack. So does data with no affixes unless it is LEGENDARY, which is
     * kept so ensureLegendaryAffixSlot can fill its slot. The steps run in order: migrate, repair
     * for the current config, sanitize, then ensure the legendary slot.
     */
    public static void setWeaponData(ItemStack stack, ArpgWeaponData weaponData) {
        if (weaponData == null) {
            clearArpgData(stack);
            return;
        }
        if (!weaponData.hasAnyData() && weaponData.quality() != ArpgItemQuality.LEGENDARY) {
            clearArpgData(stack);
            return;
        }

        ArpgWeaponData migratedWeaponData = weaponData;
        if (requiresBalanceMigration(stack)) {
            migratedWeaponData = migrateWeaponDataToCurrentBalance(stack, migratedWeaponData);
        }
        // This runs after the migration check on every write, so any "0.1.x" version, or a missing
        // one, is rewritten to "0.1.0". Moving it above the check would stop old stacks from ever
        // migrating.
        markBalanceMigrated(stack);

        ArpgWeaponData repairedWeaponData = repairUnavailableAffixesForCurrentConfig(stack, migratedWeaponData);
        ArpgWeaponData sanitizedWeaponData = ensureLegendaryAffixSlot(stack, sanitizeWeaponData(stack, repairedWeaponData));
        stack.set(ArpgDataComponents.WEAPON_DATA, sanitizedWeaponData);
        // The rune archetype survives only on CURSED data that is either a RUNE variant or an
        // ALIEN variant with a non-blank archetype.
        if (!shouldKeepRuneArchetypeComponent(stack, sanitizedWeaponData)) {
            stack.remove(ArpgDataComponents.RUNE_ARCHETYPE);
        }
        // This reads the archetype after the removal above, so dropping the archetype also drops
        // the nature state. A nature stack without a state gets the default.
        if (!"nature".equals(stack.get(ArpgDataComponents.RUNE_ARCHETYPE))) {
            stack.remove(ArpgDataComponents.RUNE_NATURE_STATE);
        } else if (stack.get(ArpgDataComponents.RUNE_NATURE_STATE) == null) {
            stack.set(ArpgDataComponents.RUNE_NATURE_STATE, ArpgRuneCursedService.defaultNatureStateId());
        }
        // The alienation counter exists only on a CURSED bloodthirst rune. Any other stack loses
        // it.
        if (ArpgRuneCursedService.isBloodthirstRune(stack) && sanitizedWeaponData.quality() == ArpgItemQuality.CURSED) {
            ArpgRuneCursedService.setBloodthirstAlienationRemaining(stack,
                    ArpgRuneCursedService.bloodthirstAlienationRemaining(stack, sanitizedWeaponData));
        } else {
            stack.remove(ArpgDataComponents.RUNE_ALIENATION_REMAINING);
        }
        if (!ArpgWeaponTransmutationService.hasOrderTransmutation(sanitizedWeaponData)) {
            stack.remove(ArpgDataComponents.TRANSMUTATION_ORDER_STATE);
        }
        if (!ArpgWeaponTransmutationService.hasTriadTransmutation(sanitizedWeaponData)) {
            stack.remove(ArpgDataComponents.TRANSMUTATION_TRIAD_STATE);
        }
        // Every write discards a pending roll and preview notes, even when the data is unchanged.
        stack.remove(ArpgDataComponents.PENDING_AFFIX_ROLL);
        stack.remove(ArpgDataComponents.PREVIEW_NOTES);
        // Derived components are refreshed last, from the data actually stored.
        refreshDerivedComponents(stack, sanitizedWeaponData);
    }

    /**
     * An empty or null stack gives 1.0. Otherwise the result is the base plus the variant delta,
     * floored at 0. For example, a greatsword with a delta of -0.2 gives 1.4 - 0.2 = 1.2.
     */
    public static double affixStrengthMultiplier(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 1.0;
        }
        double multiplier = baseAffixStrengthMultiplier(stack) + ArpgSpecialWeaponVariantService.affixStrengthDelta(stack);
        return Math.max(0.0, multiplier);
    }

    /**
     * Stacks that are not affixable weapons, and ids outside the damage set, get 1.0.
     */
    public static double affixStrengthMultiplier(ItemStack stack, String affixId) {
        if (!shouldApplyAffixStrength(stack, affixId)) {
            return 1.0;
        }
        if (PHYSICAL_AFFIX_STRENGTH_AFFIX_IDS.contains(affixId)) {
            return physicalAffixStrengthMultiplier(stack);
        }
        if (ELEMENTAL_AFFIX_STRENGTH_AFFIX_IDS.contains(affixId)) {
            return elementalAffixStrengthMultiplier(stack);
        }
        return affixStrengthMultiplier(stack);
    }

    private static boolean shouldApplyAffixStrength(ItemStack stack, String affixId) {
        return isAffixableWeapon(stack) && AFFIX_STRENGTH_AFFIX_IDS.contains(affixId);
    }

    /**
     * An unknown definition or an unsupported tier falls back to the plain formatting, without any
     * strength multiplier.
     */
    private static String formatAffixValue(ItemStack stack, ArpgAffixInstance affix) {
        if (affix == null) {
            return "";
        }
        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (definitionOptional.isEmpty()) {
            return ArpgAffixes.formatAffixValue(affix);
        }
        ArpgAffixDefinition definition = definitionOptional.get();
        if (!definition.supportsTier(affix.tier())) {
            return ArpgAffixes.formatAffixValue(affix);
        }
        double value = definition.resolveValue(affix);
        if (shouldApplyAffixStrength(stack, affix.affixId())) {
            value *= affixStrengthMultiplier(stack, affix.affixId());
        }
        return definition.valueType().format(value, definition.displayPrecision());
    }

    private static final Set<String> PHYSICAL_AFFIX_STRENGTH_AFFIX_IDS = Set.of(
            "physical_damage",
            "physical_damage_compound"
    );

    private static final Set<String> ELEMENTAL_AFFIX_STRENGTH_AFFIX_IDS = Set.of(
            "fire_damage",
            "fire_damage_compound",
            "ice_damage",
            "ice_damage_compound",
            "lightning_damage",
            "lightning_damage_compound",
            "holy_damage",
            "holy_damage_compound"
    );

    /**
     * This set must stay the union of the two sets above. An id listed there but missing here
     * would fall back to 1.0.
     */
    private static final Set<String> AFFIX_STRENGTH_AFFIX_IDS = Set.of(
            "physical_damage",
            "physical_damage_compound",
            "fire_damage",
            "fire_damage_compound",
            "ice_damage",
            "ice_damage_compound",
            "lightning_damage",
            "lightning_damage_compound",
            "holy_damage",
            "holy_damage_compound"
    );

    /**
     * An override replaces the whole result, including the scythe bonus, and is floored at 0. The
     * scythe's 0.25 is added after the general floor. For example, a base of 1.0 with no delta
     * gives 1.25, and the result is never below 0.25.
     */
    private static double physicalAffixStrengthMultiplier(ItemStack stack) {
        Double override = ArpgSpecialWeaponVariantService.physicalAffixStrengthOverride(stack);
        if (override != null) {
            return Math.max(0.0, override);
        }
        if (ArpgCustomWeapons.isScythe(stack)) {
            return affixStrengthMultiplier(stack) + 0.25;
        }
        return affixStrengthMultiplier(stack);
    }

    private static double elementalAffixStrengthMultiplier(ItemStack stack) {
        return affixStrengthMultiplier(stack);
    }

    /**
     * The checks run in order, so a stack matching dagger or spear gets 0.8 even if it also
     * matches a later check. For example, an axe that is not a dagger, spear or greatsword gets
     * 1.25.
     */
    private static double baseAffixStrengthMultiplier(ItemStack stack) {
        if (ArpgCustomWeapons.isDagger(stack) || stack.getItem().builtInRegistryHolder().is(ArpgItemTags.SPEARS)) {
            return 0.8;
        }
        if (ArpgCustomWeapons.isGreatsword(stack)) {
            return 1.4;
        }
        if (stack.getItem().builtInRegistryHolder().is(ItemTags.AXES)) {
            return 1.25;
        }
        return 1.0;
    }

    /**
     * A missing version, or anything not starting "0.1.", needs migration. For example, "0.1.7"
     * does not, while "0.2.0" does.
     */
    private static boolean requiresBalanceMigration(ItemStack stack) {
        String version = stack.get(ArpgDataComponents.WEAPON_BALANCE_VERSION);
        return version == null || !isCompatibleWeaponBalanceVersion(version);
    }

    /**
     * This is true only for a compatible version other than exactly "0.1.0", such as "0.1.3".
     */
    private static boolean needsBalanceVersionNormalization(ItemStack stack) {
        String version = stack.get(ArpgDataComponents.WEAPON_BALANCE_VERSION);
        return version != null && !"0.1.0".equals(version) && isCompatibleWeaponBalanceVersion(version);
    }

    private static boolean isCompatibleWeaponBalanceVersion(String version) {
        return "0.1.0".equals(version) || (version != null && version.startsWith("0.1."));
    }

    private static void markBalanceMigrated(ItemStack stack) {
        stack.set(ArpgDataComponents.WEAPON_BALANCE_VERSION, "0.1.0");
    }

    /**
     * A null or empty stack, or null data, is returned unchanged. A derived quality only applies
     * to MAGIC, RARE or LEGENDARY. An affix count of 0 or above 6 keeps the stored quality.
     */
    private static ArpgWeaponData migrateWeaponDataToCurrentBalance(ItemStack stack, ArpgWeaponData weaponData) {
        if (stack == null || stack.isEmpty() || weaponData == null) {
            return weaponData;
        }

        ArpgItemQuality migratedQuality = weaponData.quality();
        if (migratedQuality == ArpgItemQuality.MAGIC
                || migratedQuality == ArpgItemQuality.RARE
                || migratedQuality == ArpgItemQuality.LEGENDARY) {
            // Derive the quality tier from the affix count; other qualities are left unchanged.
            if (weaponData.legendaryAffix() != null) {
                migratedQuality = ArpgItemQuality.LEGENDARY;
            } else {
                int affixCount = weaponData.affixCount();
                if (affixCount >= 1 && affixCount <= 3) {
                    migratedQuality = ArpgItemQuality.MAGIC;
                } else if (affixCount >= 4 && affixCount <= 5) {
                    migratedQuality = ArpgItemQuality.RARE;
                } else if (affixCount == 6) {
                    migratedQuality = ArpgItemQuality.LEGENDARY;
                }
            }
        }

        // The list affixes are migrated against the quality derived above, not the stored one.
        List<ArpgAffixInstance> affixes = migrateAffixRollsToCurrentBalance(stack, weaponData.affixes(), "affixes", migratedQuality);
        List<ArpgAffixInstance> fixedAffixes = migrateAffixRollsToCurrentBalance(stack, weaponData.fixedAffixes(), "fixed_affixes", migratedQuality);
        List<ArpgAffixInstance> sealedFixedAffixes = migrateAffixRollsToCurrentBalance(stack, weaponData.sealedFixedAffixes(), "sealed_fixed_affixes", migratedQuality);
        // Single-slot affixes all use index 0 and the overload without replacement, so they are
        // only value-migrated and never swapped out.
        ArpgAffixInstance legendaryAffix = migrateAffixRollToCurrentBalance(stack, weaponData.legendaryAffix(), "legendary_affix", 0);
        ArpgAffixInstance cursedAffix = migrateAffixRollToCurrentBalance(stack, weaponData.cursedAffix(), "cursed_affix", 0);
        ArpgAffixInstance uniqueAffix = migrateAffixRollToCurrentBalance(stack, weaponData.uniqueAffix(), "unique_affix", 0);
        String legacyPurificationAffixId = "rune_purification_holy_damage_percent";
        String purificationHealAffixId = "rune_purification_on_kill_heal";
        boolean isPurificationRune = "purification".equals(stack.get(ArpgDataComponents.RUNE_ARCHETYPE));
        boolean isMoltenRune = "molten".equals(stack.get(ArpgDataComponents.RUNE_ARCHETYPE));
        boolean hasLegacyPurificationAffix = hasAffixId(affixes, legacyPurificationAffixId)
                || hasAffixId(fixedAffixes, legacyPurificationAffixId)
                || hasAffixId(sealedFixedAffixes, legacyPurificationAffixId)
                || (legendaryAffix != null && legacyPurificationAffixId.equals(legendaryAffix.affixId()))
                || (cursedAffix != null && legacyPurificationAffixId.equals(cursedAffix.affixId()))
                || (uniqueAffix != null && legacyPurificationAffixId.equals(uniqueAffix.affixId()));
        // The legacy holy-damage affix is removed from every slot, and the on-kill heal is added
        // to the fixed affixes once. A purification rune gets the heal even if it never had the
        // legacy affix.
        if (isPurificationRune || hasLegacyPurificationAffix) {
            affixes = removeAffixId(affixes, legacyPurificationAffixId);
            sealedFixedAffixes = removeAffixId(sealedFixedAffixes, legacyPurificationAffixId);
            List<ArpgAffixInstance> migratedFixedAffixes = removeAffixId(fixedAffixes, legacyPurificationAffixId);
            if (!hasAffixId(migratedFixedAffixes, purificationHealAffixId)) {
                List<ArpgAffixInstance> withHeal = new ArrayList<>(migratedFixedAffixes);
                // The heal is added at T3 with a roll of 0.0, after any existing fixed affixes.
                withHeal.add(new ArpgAffixInstance(purificationHealAffixId, ArpgAffixTier.T3, 0.0f));
                migratedFixedAffixes = List.copyOf(withHeal);
            }
            fixedAffixes = migratedFixedAffixes;
            if (cursedAffix != null && legacyPurificationAffixId.equals(cursedAffix.affixId())) {
                cursedAffix = null;
            }
            if (uniqueAffix != null && legacyPurificationAffixId.equals(uniqueAffix.affixId())) {
                uniqueAffix = null;
            }
            if (legendaryAffix != null && legacyPurificationAffixId.equals(legendaryAffix.affixId())) {
                legendaryAffix = null;
            }
        }
        if (isMoltenRune) {
            affixes = migrateMoltenRuneTieredAffixes(affixes);
            fixedAffixes = migrateMoltenRuneFixedAffixes(stack, fixedAffixes);
            sealedFixedAffixes = migrateMoltenRuneFixedAffixes(stack, sealedFixedAffixes);
        }
        if (ArpgRuneCursedService.isAncientRune(stack)) {
            // The sealed damage affix is built from the data migrated so far, not from the stored
            // data.
            ArpgAffixInstance ancientSealedDamageAffix = ArpgRuneCursedService.buildAncientSealedDamageAffix(
                    stack,
                    new ArpgWeaponData(
                            migratedQuality,
                            affixes,
                            fixedAffixes,
                            sealedFixedAffixes,
                            legendaryAffix,
                            cursedAffix,
                            uniqueAffix,
                            weaponData.cursedAffixOptional(),
                            weaponData.cursedVariant(),
                            weaponData.infusionProgress(),
                            weaponData.infusionAffix()
                    )
            );
            // It is prepended only when no sealed entry already has the same id and tier. The roll
            // is not compared, so an existing entry with a different roll still blocks it.
            if (ancientSealedDamageAffix != null && !hasMatchingSealedAncientDamage(sealedFixedAffixes, ancientSealedDamageAffix)) {
                List<ArpgAffixInstance> migratedSealedFixedAffixes = new ArrayList<>(sealedFixedAffixes);
                migratedSealedFixedAffixes.add(0, ancientSealedDamageAffix);
                sealedFixedAffixes = List.copyOf(migratedSealedFixedAffixes);
            }
        }
        ArpgAffixInstance infusionAffix = weaponData.infusionAffix();
        if (ArpgRuneCursedService.isNatureRune(stack)) {
            if (infusionAffix == null) {
                ArpgWeaponData migratedNatureData = new ArpgWeaponData(
                        migratedQuality,
                        affixes,
                        fixedAffixes,
                        sealedFixedAffixes,
                        legendaryAffix,
                        cursedAffix,
                        uniqueAffix,
                        weaponData.cursedAffixOptional(),
                        weaponData.cursedVariant(),
                        weaponData.infusionProgress(),
                        null
                );
                // Deterministic seed per item type so the migration rolls the same result each time.
                long migrationSeed = 22026878647944524L + ((long) BuiltInRegistries.ITEM.getId(stack.getItem()) * 31L);
                // If the roll yields nothing, the infusion stays null and the nature stack is
                // written without one.
                infusionAffix = ArpgInfusionService.rollGuaranteedMaxInfusionAffix(
                        stack,
                        migratedNatureData,
                        RandomSource.create(migrationSeed)
                ).orElse(null);
            } else {
                infusionAffix = normalizeNatureInfusionAffixForMigration(stack, infusionAffix);
            }
        }
        // This writes the alienation counter onto the stack as a side effect of migration, before
        // the caller stores any data.
        if (ArpgRuneCursedService.isBloodthirstRune(stack) && migratedQuality == ArpgItemQuality.CURSED) {
            ArpgRuneCursedService.setBloodthirstAlienationRemaining(
                    stack,
                    ArpgRuneCursedService.bloodthirstAlienationRemaining(
                            stack,
                            new ArpgWeaponData(
                                    migratedQuality,
                                    affixes,
                                    fixedAffixes,
                                    sealedFixedAffixes,
                                    legendaryAffix,
                                    cursedAffix,
                                    uniqueAffix,
                                    weaponData.cursedAffixOptional(),
                                    weaponData.cursedVariant(),
                                    weaponData.infusionProgress(),
                                    infusionAffix
                            )
                    )
            );
        }
        // When nothing changed, the same instance is returned. cursedAffixOptional, cursedVariant
        // and infusionProgress are always carried over as they were.
        if (migratedQuality == weaponData.quality()
                && affixes.equals(weaponData.affixes())
                && fixedAffixes.equals(weaponData.fixedAffixes())
                && sealedFixedAffixes.equals(weaponData.sealedFixedAffixes())
                && Objects.equals(legendaryAffix, weaponData.legendaryAffix())
                && Objects.equals(cursedAffix, weaponData.cursedAffix())
                && Objects.equals(uniqueAffix, weaponData.uniqueAffix())
                && Objects.equals(infusionAffix, weaponData.infusionAffix())) {
            return weaponData;
        }
        return new ArpgWeaponData(
                migratedQuality,
                affixes,
                fixedAffixes,
                sealedFixedAffixes,
                legendaryAffix,
                cursedAffix,
                uniqueAffix,
                weaponData.cursedAffixOptional(),
                weaponData.cursedVariant(),
                weaponData.infusionProgress(),
                infusionAffix
        );
    }

    /**
     * Entries are matched on id and tier only, and null entries are skipped.
     */
    private static boolean hasMatchingSealedAncientDamage(List<ArpgAffixInstance> sealedFixedAffixes, ArpgAffixInstance targetAffix) {
        if (targetAffix == null || sealedFixedAffixes == null || sealedFixedAffixes.isEmpty()) {
            return false;
        }
        for (ArpgAffixInstance affix : sealedFixedAffixes) {
            if (affix == null) {
                continue;
            }
            if (targetAffix.affixId().equals(affix.affixId()) && targetAffix.tier() == affix.tier()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The expected tier is T3 for affixable armor and T2 otherwise. Only an infusion at that tier
     * with a roll below 1.0 is raised to 1.0. The negated comparison also catches a NaN roll,
     * because NaN >= 1.0f is false. Other tiers are returned untouched.
     */
    private static ArpgAffixInstance normalizeNatureInfusionAffixForMigration(ItemStack stack, ArpgAffixInstance infusionAffix) {
        if (infusionAffix == null || infusionAffix.tier() == null) {
            return infusionAffix;
        }
        ArpgAffixTier expectedTier = isAffixableArmor(stack) ? ArpgAffixTier.T3 : ArpgAffixTier.T2;
        if (infusionAffix.tier() == expectedTier && !(infusionAffix.roll() >= 1.0f)) {
            return new ArpgAffixInstance(infusionAffix.affixId(), infusionAffix.tier(), 1.0f);
        }
        return infusionAffix;
    }

    private static boolean shouldKeepRuneArchetypeComponent(ItemStack stack, ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.quality() != ArpgItemQuality.CURSED) {
            return false;
        }
        if (weaponData.cursedVariant() == ArpgCursedVariant.RUNE) {
            return true;
        }
        String runeArchetype = stack.get(ArpgDataComponents.RUNE_ARCHETYPE);
        return weaponData.cursedVariant() == ArpgCursedVariant.ALIEN && runeArchetype != null && !runeArchetype.isBlank();
    }

    /**
     * Only the three affix lists are repaired; single-slot affixes pass through. The same instance
     * is returned when no list changed.
     */
    private static ArpgWeaponData repairUnavailableAffixesForCurrentConfig(ItemStack stack, ArpgWeaponData weaponData) {
        if (stack == null || stack.isEmpty() || weaponData == null) {
            return weaponData;
        }

        List<ArpgAffixInstance> affixes = repairUnavailableAffixesForCurrentConfig(stack, weaponData.affixes(), "affixes_config_repair", weaponData.quality());
        List<ArpgAffixInstance> fixedAffixes = repairUnavailableAffixesForCurrentConfig(stack, weaponData.fixedAffixes(), "fixed_affixes_config_repair", weaponData.quality());
        List<ArpgAffixInstance> sealedFixedAffixes = repairUnavailableAffixesForCurrentConfig(stack, weaponData.sealedFixedAffixes(), "sealed_fixed_affixes_config_repair", weaponData.quality());

        if (affixes.equals(weaponData.affixes())
                && fixedAffixes.equals(weaponData.fixedAffixes())
                && sealedFixedAffixes.equals(weaponData.sealedFixedAffixes())) {
            return weaponData;
        }

        return new ArpgWeaponData(
                weaponData.quality(),
                affixes,
                fixedAffixes,
                sealedFixedAffixes,
                weaponData.legendaryAffix(),
                weaponData.cursedAffix(),
                weaponData.uniqueAffix(),
                weaponData.cursedAffixOptional(),
                weaponData.cursedVariant(),
                weaponData.infusionProgress(),
                weaponData.infusionAffix()
        );
    }

    private static List<ArpgAffixInstance> repairUnavailableAffixesForCurrentConfig(
            ItemStack stack,
            List<ArpgAffixInstance> affixes,
            String seedNamespace,
            ArpgItemQuality quality
    ) {
        // Null or empty input always becomes an immutable empty list.
        if (affixes == null || affixes.isEmpty()) {
            return List.of();
        }

        // Identity comparison against the raw entry means a new instance returned by
        // normalizeAffixInstance alone is enough to rebuild the list.
        boolean changed = false;
        List<ArpgAffixInstance> repaired = new ArrayList<>(affixes.size());
        for (int i = 0; i < affixes.size(); i++) {
            ArpgAffixInstance affix = affixes.get(i);
            ArpgAffixInstance normalizedAffix = normalizeAffixInstance(stack, affix);
            // The index and namespace give each slot its own replacement roll. The prefix holds
            // only entries accepted so far, not later ones.
            ArpgAffixInstance updated = repairUnavailableAffixForCurrentConfig(stack, normalizedAffix, seedNamespace, i, repaired, affixes, quality);
            if (updated != affix) {
                changed = true;
            }
            if (updated != null) {
                repaired.add(updated);
            }
        }

        return changed ? List.copyOf(repaired) : affixes;
    }

    private static ArpgAffixInstance repairUnavailableAffixForCurrentConfig(
            ItemStack stack,
            ArpgAffixInstance affix,
            String seedNamespace,
            int index,
            List<ArpgAffixInstance> repairedPrefix,
            List<ArpgAffixInstance> originalAffixes,
            ArpgItemQuality quality
    ) {
        // Null tiers, T0 and stored overflow T0 affixes are never replaced.
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0 || isStoredOverflowT0Affix(affix)) {
            return affix;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (!shouldReplaceUnavailableAffix(stack, affix, definitionOptional)) {
            return affix;
        }
        // When no replacement can be rolled, the original affix is kept.
        return rollReplacementAffixAtSameTier(stack, affix, seedNamespace, index, repairedPrefix, originalAffixes, quality)
                .orElse(affix);
    }

    private static List<ArpgAffixInstance> migrateAffixRollsToCurrentBalance(
            ItemStack stack,
            List<ArpgAffixInstance> affixes,
            String seedNamespace,
            ArpgItemQuality quality
    ) {
        if (affixes == null || affixes.isEmpty()) {
            return List.of();
        }

        // Change is detected by identity. A null entry comes back as null, so it counts as
        // unchanged and is not added. Nulls are therefore dropped only when some other entry
        // changes; otherwise the original list, nulls included, is returned.
        boolean changed = false;
        List<ArpgAffixInstance> migrated = new ArrayList<>(affixes.size());
        for (int i = 0; i < affixes.size(); i++) {
            ArpgAffixInstance affix = affixes.get(i);
            ArpgAffixInstance updated = migrateAffixRollToCurrentBalance(stack, affix, seedNamespace, i, migrated, affixes, quality);
            if (updated != affix) {
                changed = true;
            }
            if (updated != null) {
                migrated.add(updated);
            }
        }

        return changed ? List.copyOf(migrated) : affixes;
    }

    /**
     * This overload never replaces an affix; it only migrates the value.
     */
    private static ArpgAffixInstance migrateAffixRollToCurrentBalance(ItemStack stack, ArpgAffixInstance affix, String seedNamespace, int index) {
        return migrateAffixRollValueToCurrentBalance(stack, affix, seedNamespace, index);
    }

    private static ArpgAffixInstance migrateAffixRollToCurrentBalance(
            ItemStack stack,
            ArpgAffixInstance affix,
            String seedNamespace,
            int index,
            List<ArpgAffixInstance> migratedPrefix,
            List<ArpgAffixInstance> originalAffixes,
            ArpgItemQuality quality
    ) {
        // Null tiers, T0 and stored overflow T0 affixes keep their stored roll.
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0 || isStoredOverflowT0Affix(affix)) {
            return affix;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        // A replacement is value-migrated like any other affix. If no replacement can be rolled,
        // the original affix is kept with its roll clamped to the unit interval.
        if (shouldReplaceUnavailableAffix(stack, affix, definitionOptional)) {
            return rollReplacementAffixAtSameTier(stack, affix, seedNamespace, index, migratedPrefix, originalAffixes, quality)
                    .map(replacement -> migrateAffixRollValueToCurrentBalance(stack, replacement, seedNamespace, index))
                    .orElseGet(() -> clampAffixRollToUnitInterval(affix));
        }
        return migrateAffixRollValueToCurrentBalance(stack, affix, seedNamespace, index);
    }

}
