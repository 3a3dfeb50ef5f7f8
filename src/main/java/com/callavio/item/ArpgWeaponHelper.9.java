package com.callavio.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Validates and repairs affix data on weapon and armor stacks. It renames legacy ids, removes
 * affixes a stack cannot hold, and keeps the legendary slot consistent with quality.
 */
public final class ArpgWeaponHelper {
    private static final Set<String> TRIDENT_FIRE_AFFIX_IDS = Set.of(
            "fire_damage",
            "fire_damage_compound",
            "physical_as_fire_percent"
    );
    private static final Set<String> TRIDENT_BLESSING_AFFIX_IDS = Set.of(
            "sun_blessing_percent",
            "shadow_blessing_percent",
            "storm_blessing_percent",
            "otherworld_blessing_percent"
    );
    private static final Set<String> MELEE_ONLY_AFFIX_IDS = Set.of(
            "attack_speed",
            "attack_range",
            "leap_attack_damage",
            "dash_attack_damage",
            "weapon_skill_damage",
            "sweeping_damage",
            "knockback_distance",
            "single_wield_damage",
            "cursed_attack_speed",
            "cursed_attack_range",
            "cursed_knockback_distance"
    );
    private static final Set<String> RANGED_ONLY_AFFIX_IDS = Set.of(
            "projectile_speed",
            "extra_projectile_chance",
            "infinite_ammo_chance",
            "distance_damage_percent",
            "cursed_projectile_speed"
    );
    private static final Set<String> BOW_ONLY_AFFIX_IDS = Set.of(
            "bow_draw_speed",
            "cursed_bow_draw_speed"
    );
    private static final Set<String> CROSSBOW_ONLY_AFFIX_IDS = Set.of(
            "crossbow_charge_speed",
            "cursed_crossbow_charge_speed"
    );
    /**
     * Only bows are excluded here; crossbows can still roll these.
     */
    private static final Set<String> NO_BOW_AFFIX_IDS = Set.of(
            "undead_damage",
            "human_damage",
            "giant_damage"
    );
    /**
     * These affixes are blocked on hoes, pickaxes and shovels, whether matched by the vanilla or
     * the c: tags.
     */
    private static final Set<String> TOOL_UNSUPPORTED_SPECIAL_AFFIX_IDS = Set.of(
            "weapon_skill_damage",
            "leap_attack_damage",
            "dash_attack_damage",
            "sweeping_damage",
            "single_wield_damage"
    );
    private static final Set<String> LEGACY_LEGENDARY_FIXED_AFFIX_IDS = Set.of(
            "legendary_all_damage_percent",
            "legendary_all_damage_reduction_percent"
    );
    /**
     * Example: "cursed_attack_speed" becomes "Cursed Attack Speed". Empty pieces from repeated
     * underscores are skipped, and letters after the first are left as they are.
     */
    private static String humanizeAffixId(String affixId) {
        String[] parts = affixId.split("_");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(parts[i].charAt(0)));
            if (parts[i].length() > 1) {
                builder.append(parts[i].substring(1));
            }
        }
        return builder.toString();
    }

    private static ArpgWeaponData sanitizeWeaponData(ItemStack stack, ArpgWeaponData weaponData) {
        List<ArpgAffixInstance> sanitizedAffixes = weaponData.affixes().stream()
                .map(affix -> normalizeAffixInstance(stack, affix))
                .filter(affix -> affixAllowedOnStack(stack, affix.affixId()))
                .toList();
        List<ArpgAffixInstance> sanitizedFixedAffixes = weaponData.fixedAffixes().stream()
                .map(affix -> normalizeAffixInstance(stack, affix))
                .filter(affix -> affixAllowedOnStack(stack, affix.affixId()))
                .toList();
        List<ArpgAffixInstance> sanitizedSealedFixedAffixes = weaponData.sealedFixedAffixes().stream()
                .map(affix -> normalizeAffixInstance(stack, affix))
                .filter(affix -> affixAllowedOnStack(stack, affix.affixId()))
                .toList();
        ArpgAffixInstance normalizedLegendaryAffix = normalizeAffixInstance(stack, weaponData.legendaryAffix());
        // The legendary affix goes through two passes: the general rename first, then the T1
        // check. If the affix is not allowed on this stack it is dropped, leaving the slot null.
        ArpgAffixInstance sanitizedLegendaryAffix = normalizeLegendaryAffix(stack, normalizedLegendaryAffix).orElse(null);
        ArpgAffixInstance normalizedCursedAffix = normalizeAffixInstance(stack, weaponData.cursedAffix());
        ArpgAffixInstance normalizedUniqueAffix = normalizeAffixInstance(stack, weaponData.uniqueAffix());
        ArpgAffixInstance sanitizedCursedAffix = normalizedCursedAffix != null && affixAllowedOnStack(stack, normalizedCursedAffix.affixId())
                ? normalizedCursedAffix
                : null;
        ArpgAffixInstance sanitizedUniqueAffix = normalizedUniqueAffix != null && affixAllowedOnStack(stack, normalizedUniqueAffix.affixId())
                ? normalizedUniqueAffix
                : null;
        ArpgAffixInstance normalizedInfusionAffix = normalizeAffixInstance(stack, weaponData.infusionAffix());
        ArpgAffixInstance sanitizedInfusionAffix = normalizedInfusionAffix != null
                && ArpgInfusionService.isInfusionAffixAllowedOnStack(stack, normalizedInfusionAffix.affixId())
                ? normalizedInfusionAffix
                : null;
        // Infusion progress is kept only when the stack is infusible, and is otherwise reset to
        // 0.0.
        double sanitizedInfusionProgress = ArpgInfusionService.isInfusibleEquipment(stack, weaponData)
                ? weaponData.infusionProgress()
                : 0.0D;
        // When every field survives unchanged the original instance is returned, so an item that
        // needs no cleanup comes back as the same object.
        if (sanitizedAffixes.equals(weaponData.affixes())
                && sanitizedFixedAffixes.equals(weaponData.fixedAffixes())
                && sanitizedSealedFixedAffixes.equals(weaponData.sealedFixedAffixes())
                && Objects.equals(sanitizedLegendaryAffix, weaponData.legendaryAffix())
                && Objects.equals(sanitizedCursedAffix, weaponData.cursedAffix())
                && Objects.equals(sanitizedUniqueAffix, weaponData.uniqueAffix())
                && sanitizedInfusionProgress == weaponData.infusionProgress()
                && Objects.equals(sanitizedInfusionAffix, weaponData.infusionAffix())) {
            return weaponData;
        }
        // Quality, the optional-curse flag and the cursed variant always pass through as they are;
        // only the affix slots and infusion fields change.
        return new ArpgWeaponData(
                weaponData.quality(),
                sanitizedAffixes,
                sanitizedFixedAffixes,
                sanitizedSealedFixedAffixes,
                sanitizedLegendaryAffix,
                sanitizedCursedAffix,
                sanitizedUniqueAffix,
                weaponData.cursedAffixOptional(),
                weaponData.cursedVariant(),
                sanitizedInfusionProgress,
                sanitizedInfusionAffix);
    }

    /**
     * This is true only for a legendary item with an empty legendary slot while
     * peekPendingAffixRoll returns non-null.
     */
    private static boolean shouldDelayLegendaryAffixRepair(ItemStack stack, ArpgWeaponData weaponData) {
        return weaponData != null
                && weaponData.quality() == ArpgItemQuality.LEGENDARY
                && weaponData.legendaryAffix() == null
                && peekPendingAffixRoll(stack) != null;
    }

    /**
     * For a legendary item this keeps exactly one fixed legendary affix for its kind and holds the
     * legendary affix at T1. It removes random affixes that share the legendary id, promotes one
     * if the slot is empty, trims to randomAffixLimit, and rolls a new one as a last resort. For
     * any other quality, all legendary data is removed.
     */
    private static ArpgWeaponData ensureLegendaryAffixSlot(ItemStack stack, ArpgWeaponData weaponData) {
        if (weaponData == null) {
            return null;
        }
        List<ArpgAffixInstance> affixes = new ArrayList<>(weaponData.affixes());
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>(weaponData.fixedAffixes());
        ArpgAffixInstance legendaryAffix = weaponData.legendaryAffix();
        boolean changed = false;
        if (weaponData.quality() != ArpgItemQuality.LEGENDARY) {
            if (removeLegendaryFixedAffixes(fixedAffixes, null)) {
                changed = true;
            }
            if (legendaryAffix != null) {
                legendaryAffix = null;
                changed = true;
            }
            // The non-legendary path leaves the random affixes untrimmed and does not check them
            // against any limit.
            return changed
                    ? new ArpgWeaponData(
                    weaponData.quality(),
                    affixes,
                    List.copyOf(fixedAffixes),
                    weaponData.sealedFixedAffixes(),
                    legendaryAffix,
                    weaponData.cursedAffix(),
                    weaponData.uniqueAffix(),
                    weaponData.cursedAffixOptional(),
                    weaponData.cursedVariant(),
                    weaponData.infusionProgress(),
                    weaponData.infusionAffix())
                    : weaponData;
        }

        ArpgAffixInstance fixedLegendaryAffix = fixedLegendaryAffixForStack(stack);
        // Only one copy matching the stack's fixed legendary affix survives. When the stack is
        // neither an affixable weapon nor armor, the target is null and every legacy legendary
        // fixed affix is removed.
        if (removeLegendaryFixedAffixes(fixedAffixes, fixedLegendaryAffix)) {
            changed = true;
        }
        if (fixedLegendaryAffix != null && !hasMatchingLegendaryFixedAffix(fixedAffixes, fixedLegendaryAffix)) {
            // The fixed legendary affix is inserted at the front of the fixed list.
            fixedAffixes.add(0, fixedLegendaryAffix);
            changed = true;
        }

        if (legendaryAffix != null) {
            Optional<ArpgAffixInstance> normalizedLegendaryAffix = normalizeLegendaryAffix(stack, legendaryAffix);
            if (normalizedLegendaryAffix.isPresent()) {
                if (!normalizedLegendaryAffix.get().equals(legendaryAffix)) {
                    changed = true;
                }
                legendaryAffix = normalizedLegendaryAffix.get();
            } else {
                legendaryAffix = null;
                changed = true;
            }
        }
        if (legendaryAffix != null) {
            String legendaryAffixId = legendaryAffix.affixId();
            // The loop walks backwards so that removing duplicates of the legendary id does not
            // skip entries.
            for (int i = affixes.size() - 1; i >= 0; i--) {
                if (legendaryAffixId.equals(affixes.get(i).affixId())) {
                    affixes.remove(i);
                    changed = true;
                }
            }
        }
        // A random affix is promoted before trimming, so the one that leaves the random list frees
        // its place instead of being cut off.
        if (legendaryAffix == null) {
            Optional<SelectedLegendaryAffix> selected = selectLegacyLegendaryAffix(stack, affixes);
            if (selected.isPresent()) {
                legendaryAffix = selected.get().affix();
                affixes.remove(selected.get().index());
                changed = true;
            }
        }
        // Trimming drops affixes from the end of the list, so the earliest affixes are the ones
        // that stay.
        while (affixes.size() > weaponData.randomAffixLimit()) {
            affixes.remove(affixes.size() - 1);
            changed = true;
        }
        // The roll runs after trimming, so the list of existing affixes it avoids is the final
        // one.
        if (legendaryAffix == null) {
            legendaryAffix = rollMissingLegendaryAffix(stack, weaponData, affixes, fixedAffixes);
            if (legendaryAffix != null) {
                changed = true;
            }
        }
        return changed
                ? new ArpgWeaponData(
                weaponData.quality(),
                List.copyOf(affixes),
                List.copyOf(fixedAffixes),
                weaponData.sealedFixedAffixes(),
                legendaryAffix,
                weaponData.cursedAffix(),
                weaponData.uniqueAffix(),
                weaponData.cursedAffixOptional(),
                weaponData.cursedVariant(),
                weaponData.infusionProgress(),
                weaponData.infusionAffix())
                : weaponData;
    }

    /**
     * The loop walks backwards so that removals do not shift entries it has not visited yet. Only
     * ids in LEGACY_LEGENDARY_FIXED_AFFIX_IDS are touched. The one copy kept is the last one in
     * the list that matches by id and tier.
     */
    private static boolean removeLegendaryFixedAffixes(
            List<ArpgAffixInstance> fixedAffixes,
            ArpgAffixInstance allowedAffix) {
        boolean changed = false;
        boolean keptAllowedAffix = false;
        for (int i = fixedAffixes.size() - 1; i >= 0; i--) {
            ArpgAffixInstance affix = fixedAffixes.get(i);
            String affixId = affix.affixId();
            if (!LEGACY_LEGENDARY_FIXED_AFFIX_IDS.contains(affixId)) {
                continue;
            }
            if (matchesLegendaryFixedAffix(affix, allowedAffix) && !keptAllowedAffix) {
                keptAllowedAffix = true;
                continue;
            }
            fixedAffixes.remove(i);
            changed = true;
        }
        return changed;
    }

    private static boolean hasMatchingLegendaryFixedAffix(
            List<ArpgAffixInstance> fixedAffixes,
            ArpgAffixInstance targetAffix) {
        return fixedAffixes.stream().anyMatch(affix -> matchesLegendaryFixedAffix(affix, targetAffix));
    }

    private static boolean matchesLegendaryFixedAffix(ArpgAffixInstance affix, ArpgAffixInstance targetAffix) {
        return affix != null
                && targetAffix != null
                && affix.affixId().equals(targetAffix.affixId())
                && affix.tier() == targetAffix.tier();
    }

    /**
     * Weapons are checked before armor. The instance is T0 with roll 0.0, and neither tier nor
     * roll varies by stack.
     */
    private static ArpgAffixInstance fixedLegendaryAffixForStack(ItemStack stack) {
        if (isAffixableWeapon(stack)) {
            return new ArpgAffixInstance("legendary_all_damage_percent", ArpgAffixTier.T0, 0.0F);
        }
        if (isAffixableArmor(stack)) {
            return new ArpgAffixInstance("legendary_all_damage_reduction_percent", ArpgAffixTier.T0, 0.0F);
        }
        return null;
    }

    /**
     * Existing T1 affixes are preferred, searching from the end. Failing that, any affix that can
     * be raised to T1 is taken. The returned index points into the list that was passed in, and
     * the caller removes the entry at that index.
     */
    private static Optional<SelectedLegendaryAffix> selectLegacyLegendaryAffix(
            ItemStack stack,
            List<ArpgAffixInstance> affixes) {
        if (affixes == null || affixes.isEmpty()) {
            return Optional.empty();
        }
        for (int i = affixes.size() - 1; i >= 0; i--) {
            ArpgAffixInstance affix = affixes.get(i);
            if (affix == null || affix.tier() != ArpgAffixTier.T1) {
                continue;
            }
            Optional<ArpgAffixInstance> normalized = normalizeLegendaryAffix(stack, affix);
            if (normalized.isPresent()) {
                return Optional.of(new SelectedLegendaryAffix(i, normalized.get()));
            }
        }
        for (int i = affixes.size() - 1; i >= 0; i--) {
            Optional<ArpgAffixInstance> normalized = normalizeLegendaryAffix(stack, affixes.get(i));
            if (normalized.isPresent()) {
                return Optional.of(new SelectedLegendaryAffix(i, normalized.get()));
            }
        }
        return Optional.empty();
    }

    /**
     * Valid legendary affixes are returned at T1 with the roll unchanged. The preview placeholder
     * skips all definition checks. Non-random special affixes, and ids that are unknown, lack T1,
     * or are not allowed on the stack, give an empty result.
     */
    private static Optional<ArpgAffixInstance> normalizeLegendaryAffix(ItemStack stack, ArpgAffixInstance affix) {
        if (affix == null || affix.affixId() == null) {
            return Optional.empty();
        }
        if ("preview_random_t1_affix".equals(affix.affixId())) {
            return Optional.of(new ArpgAffixInstance(affix.affixId(), ArpgAffixTier.T1, affix.roll()));
        }
        if (ArpgAffixes.isNonRandomSpecialAffix(affix.affixId())) {
            return Optional.empty();
        }
        Optional<ArpgAffixDefinition> definition = ArpgAffixes.getDefinition(affix.affixId());
        if (definition.isEmpty()
                || !definition.get().supportsTier(ArpgAffixTier.T1)
                || !definition.get().appliesTo(stack)
                || !affixAllowedOnStack(stack, affix.affixId())) {
            return Optional.empty();
        }
        return Optional.of(new ArpgAffixInstance(affix.affixId(), ArpgAffixTier.T1, affix.roll()));
    }

    /**
     * Existing affixes cover every slot except the legendary one. The rolled random source is
     * seeded from the stack, so the same data always rolls the same affix. If that roll fails, the
     * fallback takes the first eligible definition in config order, with roll 1.0. The result is
     * null when nothing qualifies.
     */
    private static ArpgAffixInstance rollMissingLegendaryAffix(
            ItemStack stack,
            ArpgWeaponData weaponData,
            List<ArpgAffixInstance> affixes,
            List<ArpgAffixInstance> fixedAffixes) {
        List<ArpgAffixInstance> existingAffixes = new ArrayList<>(affixes);
        existingAffixes.addAll(fixedAffixes);
        existingAffixes.addAll(weaponData.sealedFixedAffixes());
        if (weaponData.cursedAffix() != null) {
            existingAffixes.add(weaponData.cursedAffix());
        }
        if (weaponData.uniqueAffix() != null) {
            existingAffixes.add(weaponData.uniqueAffix());
        }
        return ArpgAffixes.rollNewAffix(
                stack,
                existingAffixes,
                RandomSource.create(legendaryAffixMigrationSeed(stack, weaponData)),
                List.of(ArpgAffixTier.T1),
                ArpgItemQuality.LEGENDARY)
                .orElseGet(() -> ArpgAffixConfig.definitions().stream()
                        .filter(definition -> definition.supportsTier(ArpgAffixTier.T1))
                        .filter(definition -> !ArpgAffixes.isNonRandomSpecialAffix(definition.id()))
                        .filter(definition -> definition.appliesTo(stack))
                        .filter(definition -> affixAllowedOnStack(stack, definition.id()))
                        .filter(definition -> ArpgAffixes.canRollAffix(stack, existingAffixes, definition.id()))
                        .findFirst()
                        .map(definition -> new ArpgAffixInstance(
                                definition.id(),
                                ArpgAffixTier.T1,
                                1.0F))
                        .orElse(null));
    }

    /**
     * The seed uses a base-31 hash of the item and of each random affix's id, tier ordinal and
     * roll bits. It reads weaponData.affixes(), the list before trimming. An empty or null stack
     * contributes 0. Long arithmetic wraps on overflow.
     */
    private static long legendaryAffixMigrationSeed(ItemStack stack, ArpgWeaponData weaponData) {
        long seed = 7640891576956012809L;
        seed = 31L * seed + (stack == null || stack.isEmpty() ? 0L : stack.getItem().toString().hashCode());
        for (ArpgAffixInstance affix : weaponData.affixes()) {
            seed = 31L * seed + affix.affixId().hashCode();
            seed = 31L * seed + affix.tier().ordinal();
            seed = 31L * seed + Float.floatToIntBits(affix.roll());
        }
        return seed;
    }

    private record SelectedLegendaryAffix(int index, ArpgAffixInstance affix) {
    }

    /**
     * Preview and transmutation ids are accepted before any definition lookup. Every other id
     * needs a definition that applies to the stack and must then pass the exclusions below.
     */
    private static boolean affixAllowedOnStack(ItemStack stack, String affixId) {
        if ("preview_random_affix".equals(affixId)
                || "preview_random_t1_affix".equals(affixId)
                || "preview_rune_fixed_t2_affix".equals(affixId)
                || "preview_rune_fixed_t3_affix".equals(affixId)
                || "preview_rune_ancient_conversion_percent".equals(affixId)
                || "preview_rune_ancient_damage_percent".equals(affixId)
                || "preview_rune_resonance_conversion_percent".equals(affixId)
                || ArpgWeaponTransmutationService.isTransmutationAffix(affixId)) {
            return true;
        }
        if (ArpgAffixes.getDefinition(affixId).filter(definition -> definition.appliesTo(stack)).isEmpty()) {
            return false;
        }
        // Tridents reject fire affixes and every blessing except storm. normalizeAffixInstance
        // maps these first, so during sanitizing they are converted rather than dropped.
        if (isTrident(stack)) {
            if (TRIDENT_FIRE_AFFIX_IDS.contains(affixId)) {
                return false;
            }
            if (TRIDENT_BLESSING_AFFIX_IDS.contains(affixId) && !"storm_blessing_percent".equals(affixId)) {
                return false;
            }
            if ("dash_attack_damage".equals(affixId) || "sweeping_damage".equals(affixId)) {
                return false;
            }
        }
        if (isMace(stack) && ("weapon_skill_damage".equals(affixId)
                || "dash_attack_damage".equals(affixId)
                || "sweeping_damage".equals(affixId))) {
            return false;
        }
        if (MELEE_ONLY_AFFIX_IDS.contains(affixId) && isRangedWeapon(stack)) {
            return false;
        }
        if (RANGED_ONLY_AFFIX_IDS.contains(affixId) && !isRangedWeapon(stack)) {
            return false;
        }
        if (BOW_ONLY_AFFIX_IDS.contains(affixId) && !isBow(stack)) {
            return false;
        }
        if (CROSSBOW_ONLY_AFFIX_IDS.contains(affixId) && !isCrossbow(stack)) {
            return false;
        }
        if (NO_BOW_AFFIX_IDS.contains(affixId) && isBow(stack)) {
            return false;
        }
        if (TOOL_UNSUPPORTED_SPECIAL_AFFIX_IDS.contains(affixId) && isUtilityTool(stack)) {
            return false;
        }
        if ("sweeping_damage".equals(affixId)
                && (ArpgCustomWeapons.isRapier(stack)
                || ArpgCustomWeapons.isDagger(stack)
                || stack.getItem().builtInRegistryHolder().is(ItemTags.AXES)
                || stack.getItem().builtInRegistryHolder().is(ArpgItemTags.SPEARS))) {
            return false;
        }
        if ("knockback_distance".equals(affixId)
                && (ArpgCustomWeapons.isDagger(stack) || ArpgCustomWeapons.isRapier(stack))) {
            return false;
        }
        if ("attack_range".equals(affixId) && ArpgCustomWeapons.isDagger(stack)) {
            return false;
        }
        if ("attack_speed".equals(affixId) && ArpgCustomWeapons.isGreatsword(stack)) {
            return false;
        }
        if ("leap_attack_damage".equals(affixId) && ArpgCustomWeapons.isScythe(stack)) {
            return false;
        }
        return true;
    }

    private static boolean isUtilityTool(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && (stack.is(ItemTags.HOES)
                || stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.SHOVELS)
                || stack.is(ArpgItemTags.C_HOES)
                || stack.is(ArpgItemTags.C_PICKAXES)
                || stack.is(ArpgItemTags.C_SHOVELS));
    }

    private static boolean isTrident(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(Items.TRIDENT);
    }

    private static boolean isMace(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(Items.MACE);
    }

    /**
     * Order matters here. The generic renames run first, then trident fire becomes ice, then any
     * non-storm blessing on a trident becomes storm. Tier and roll are always kept.
     */
    private static ArpgAffixInstance normalizeAffixInstance(ItemStack stack, ArpgAffixInstance affix) {
        ArpgAffixInstance normalized = normalizeAffixInstance(affix);
        if (normalized == null) {
            return null;
        }
        if (isTrident(stack)) {
            normalized = normalizeLegacyTridentAffix(normalized);
        }
        if (isTrident(stack)
                && TRIDENT_BLESSING_AFFIX_IDS.contains(normalized.affixId())
                && !"storm_blessing_percent".equals(normalized.affixId())) {
            return new ArpgAffixInstance("storm_blessing_percent", normalized.tier(), normalized.roll());
        }
        return normalized;
    }

    private static ArpgAffixInstance normalizeLegacyTridentAffix(ArpgAffixInstance affix) {
        return switch (affix.affixId()) {
            case "fire_damage" -> new ArpgAffixInstance("ice_damage", affix.tier(), affix.roll());
            case "fire_damage_compound" -> new ArpgAffixInstance("ice_damage_compound", affix.tier(), affix.roll());
            case "physical_as_fire_percent" -> new ArpgAffixInstance("physical_as_ice_percent", affix.tier(), affix.roll());
            default -> affix;
        };
    }

    /**
     * Legacy ids are renamed while keeping tier and roll. A null input gives null.
     */
    private static ArpgAffixInstance normalizeAffixInstance(ArpgAffixInstance affix) {
        if (affix == null) {
            return null;
        }
        if ("raider_damage".equals(affix.affixId())) {
            return new ArpgAffixInstance("human_damage", affix.tier(), affix.roll());
        }
        if ("leggings_dodge_chance".equals(affix.affixId()) || "boots_dodge_chance".equals(affix.affixId())) {
            return new ArpgAffixInstance("dodge_chance", affix.tier(), affix.roll());
        }
        return affix;
    }

    /**
     * The order is random, legendary, fixed, sealed, unique, cursed. A null input gives an empty
     * immutable list; otherwise the result is a new mutable list.
     */
    public static List<ArpgAffixInstance> collectAllAffixes(ArpgWeaponData weaponData) {
        if (weaponData == null) {
            return List.of();
        }
        List<ArpgAffixInstance> affixes = new ArrayList<>(weaponData.affixes());
        if (weaponData.legendaryAffix() != null) {
            affixes.add(weaponData.legendaryAffix());
        }
        affixes.addAll(weaponData.fixedAffixes());
        affixes.addAll(weaponData.sealedFixedAffixes());
        if (weaponData.uniqueAffix() != null) {
            affixes.add(weaponData.uniqueAffix());
        }
        if (weaponData.cursedAffix() != null) {
            affixes.add(weaponData.cursedAffix());
        }
        return affixes;
    }

    /**
     * This is true only for a common-quality item whose sole affixes are sealed fixed ones.
     */
    private static boolean hasOnlySealedFixedAffixes(ArpgWeaponData weaponData) {
        return weaponData != null
                && weaponData.quality().isCommon()
                && weaponData.affixCount() == 0
                && weaponData.fixedAffixes().isEmpty()
                && weaponData.legendaryAffix() == null
                && weaponData.cursedAffix() == null
                && weaponData.uniqueAffix() == null
                && !weaponData.sealedFixedAffixes().isEmpty();
    }
}
