/*
 * Rolls, validates and evaluates item affixes named by string ids, with definitions taken from
 * ArpgAffixConfig. A random roll first passes every configured definition through canRollAffix.
 * That check covers item applicability, per-stack permission, duplicate ids, group and element
 * conflicts with ids already on the item, and prerequisites. The roll then picks a survivor
 * uniformly, draws a tier with weights that move toward better tiers as a quality coefficient
 * grows, and attaches a uniform roll fraction. The coefficient adds a material base, read from the
 * item's registry path, to the quality's bonus and is clamped. The value helpers resolve or format
 * instances through their definitions, and rebuildAffixForValue maps a value back to a tier and
 * roll; the only shared state is the immutable id sets below.
 */
package com.callavio.item;

import com.callavio.combat.ArpgWeaponCombatStats;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class ArpgAffixes {
    /**
     * Slayer affixes exclude one another: a candidate from this set is refused while any other
     * member is already on the item.
     */
    private static final Set<String> SLAYER_AFFIXES = Set.of("undead_damage", "human_damage", "giant_damage");
    /**
     * Fixed physical-to-element conversions; at most one may be present, and on a nature rune none
     * may join an existing random conversion.
     */
    private static final Set<String> CONVERSION_AFFIXES = Set.of(
            "physical_as_fire_percent",
            "physical_as_ice_percent",
            "physical_as_lightning_percent",
            "physical_as_holy_percent"
    );
    /**
     * Refused for random rolls through NON_RANDOM_SPECIAL_AFFIXES, but still counts as an
     * elemental prerequisite and blocks fixed conversions on nature runes.
     */
    private static final String NATURE_RANDOM_CONVERSION_AFFIX = "rune_nature_random_conversion_percent";
    /**
     * Element side sets drive the opposing-element rules: a fire-side candidate is refused while
     * any ice-side id is present and the reverse, with the same pairing for lightning and holy;
     * each side is also tied to one blessing.
     */
    private static final Set<String> FIRE_SIDE_AFFIXES = Set.of("fire_damage", "fire_damage_compound", "physical_as_fire_percent");
    private static final Set<String> ICE_SIDE_AFFIXES = Set.of("ice_damage", "ice_damage_compound", "physical_as_ice_percent");
    private static final Set<String> LIGHTNING_SIDE_AFFIXES = Set.of("lightning_damage", "lightning_damage_compound", "physical_as_lightning_percent");
    private static final Set<String> HOLY_SIDE_AFFIXES = Set.of("holy_damage", "holy_damage_compound", "physical_as_holy_percent");
    /**
     * Only ids in this set get a value from resolveCompoundDamagePercent, which uses its own
     * hardcoded ranges instead of the config.
     */
    private static final Set<String> COMPOUND_DAMAGE_AFFIXES = Set.of(
            "physical_damage_compound",
            "fire_damage_compound",
            "ice_damage_compound",
            "lightning_damage_compound",
            "holy_damage_compound"
    );
    /**
     * Flat and compound damage ids for every element, used to test for and to roll a damage affix
     * specifically.
     */
    private static final Set<String> WEAPON_DAMAGE_AFFIXES = Set.of(
            "physical_damage",
            "fire_damage",
            "ice_damage",
            "lightning_damage",
            "holy_damage",
            "physical_damage_compound",
            "fire_damage_compound",
            "ice_damage_compound",
            "lightning_damage_compound",
            "holy_damage_compound"
    );
    /**
     * One blessing per item; each blessing also excludes one element side (sun with ice, shadow
     * with holy, storm with fire, otherworld with lightning).
     */
    private static final Set<String> BLESSING_AFFIXES = Set.of(
            "sun_blessing_percent",
            "shadow_blessing_percent",
            "storm_blessing_percent",
            "otherworld_blessing_percent"
    );
    /**
     * At most one shelter affix per item.
     */
    private static final Set<String> SHELTER_AFFIXES = Set.of(
            "sun_shelter_percent",
            "shadow_shelter_percent",
            "storm_shelter_percent",
            "otherworld_shelter_percent"
    );
    /**
     * At most one of these helmet damage affixes per item.
     */
    private static final Set<String> HELMET_DAMAGE_AFFIXES = Set.of(
            "helmet_elemental_damage_percent",
            "helmet_physical_damage_percent"
    );
    /**
     * At most one special-attack damage affix per item.
     */
    private static final Set<String> MELEE_SPECIAL_DAMAGE_AFFIXES = Set.of(
            "leap_attack_damage",
            "dash_attack_damage",
            "weapon_skill_damage",
            "sweeping_damage"
    );
    /**
     * The two range ids exclude each other, so an existing rune_nature_attack_range blocks rolling
     * attack_range.
     */
    private static final Set<String> ATTACK_RANGE_AFFIXES = Set.of(
            "attack_range",
            "rune_nature_attack_range"
    );
    /**
     * Ids that satisfy the elemental prerequisite; every id here also appears in the next set, so
     * a match in either amounts to a match in the wider one.
     */
    private static final Set<String> ELEMENTAL_PENETRATION_PREREQUISITE_AFFIXES = Set.of(
            "fire_damage",
            "ice_damage",
            "lightning_damage",
            "holy_damage",
            "fire_damage_compound",
            "ice_damage_compound",
            "lightning_damage_compound",
            "holy_damage_compound",
            "physical_as_fire_percent",
            "physical_as_ice_percent",
            "physical_as_lightning_percent",
            "physical_as_holy_percent",
            NATURE_RANDOM_CONVERSION_AFFIX
    );
    /**
     * Wider prerequisite list that also admits the resonance and preview conversion ids and
     * transmutation_pure.
     */
    private static final Set<String> ELEMENTAL_DAMAGE_PERCENT_PREREQUISITE_AFFIXES = Set.of(
            "fire_damage",
            "ice_damage",
            "lightning_damage",
            "holy_damage",
            "fire_damage_compound",
            "ice_damage_compound",
            "lightning_damage_compound",
            "holy_damage_compound",
            "physical_as_fire_percent",
            "physical_as_ice_percent",
            "physical_as_lightning_percent",
            "physical_as_holy_percent",
            "rune_resonance_random_conversion_percent",
            NATURE_RANDOM_CONVERSION_AFFIX,
            "preview_rune_resonance_conversion_percent",
            "transmutation_pure"
    );
    /**
     * At most one of these damage reduction affixes per item.
     */
    private static final Set<String> ARMOR_REDUCTION_AFFIXES = Set.of(
            "melee_damage_reduction_percent",
            "projectile_damage_reduction_percent",
            "explosion_damage_reduction_percent",
            "fire_damage_reduction_percent",
            "chest_physical_damage_reduction_percent",
            "chest_elemental_damage_reduction_percent",
            "helmet_suffocation_damage_reduction_percent"
    );
    /**
     * Single blessing ids used by the blessing-versus-element rules in conflictsWithExisting.
     */
    private static final String SUN_BLESSING = "sun_blessing_percent";
    private static final String SHADOW_BLESSING = "shadow_blessing_percent";
    private static final String STORM_BLESSING = "storm_blessing_percent";
    private static final String OTHERWORLD_BLESSING = "otherworld_blessing_percent";
    /**
     * canRollAffix refuses these for every random roll, so within this class only
     * rollCursedNegativeAffix draws them.
     */
    private static final Set<String> CURSED_NEGATIVE_AFFIXES = Set.of(
            "cursed_durability_percent",
            "cursed_attack_range",
            "cursed_attack_speed",
            "cursed_knockback_distance",
            "cursed_physical_damage_percent",
            "cursed_elemental_damage_percent",
            "cursed_gluttony",
            "cursed_natural_regen_percent",
            "cursed_projectile_speed",
            "cursed_bow_draw_speed",
            "cursed_crossbow_charge_speed",
            "cursed_max_health",
            "cursed_armor_percent",
            "cursed_armor_toughness_percent",
            "cursed_movement_speed_percent",
            "cursed_elemental_vulnerability_percent",
            "cursed_debuff_duration_percent"
    );
    /**
     * Candidates for rollUniqueT0Affix; two of them need an element side already present, per
     * uniqueT0RequirementsMet.
     */
    private static final Set<String> UNIQUE_T0_AFFIXES = Set.of(
            "unique_unbreakable",
            "unique_all_damage_percent",
            "unique_all_damage_reduction_percent",
            "unique_regen_per_5s",
            "unique_lightning_on_hit",
            "unique_explosion_on_hit",
            "unique_ignore_armor",
            "unique_keep_on_death"
    );
    /**
     * Reported as non-random by isNonRandomSpecialAffix together with the set below.
     */
    private static final Set<String> LEGENDARY_FIXED_AFFIXES = Set.of(
            "legendary_all_damage_percent",
            "legendary_all_damage_reduction_percent"
    );
    /**
     * canRollAffix refuses these ids, so none of the weighted or unique rolls here can produce
     * them.
     */
    private static final Set<String> NON_RANDOM_SPECIAL_AFFIXES = Set.of(
            "rune_nature_attack_range",
            "rune_ancient_ice_damage_percent",
            "rune_ancient_lightning_damage_percent",
            "rune_military_all_damage_percent",
            "rune_purification_on_kill_heal",
            "rune_resonance_random_conversion_percent",
            NATURE_RANDOM_CONVERSION_AFFIX,
            "preview_rune_ancient_conversion_percent",
            "preview_rune_ancient_damage_percent",
            "preview_rune_resonance_conversion_percent",
            "rune_bloodthirst_critical_strike_chance_percent",
            "rune_bloodthirst_critical_strike_damage_percent"
    );
    /**
     * Base coefficient for items whose registry path matches none of the known material prefixes.
     */
    private static final double DEFAULT_QUALITY_COEFFICIENT = 0.5;
    /**
     * Upper clamp on base plus bonus; at 1.5 the T4 weight 48 - 32 * 1.5 reaches exactly 0.
     */
    private static final double MAX_QUALITY_COEFFICIENT = 1.5;

    private ArpgAffixes() {
    }

    /**
     * Default roll over T4 to T1 with the quality read from the stack; T0 is never offered here.
     */
    public static Optional<ArpgAffixInstance> rollNewAffix(
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes,
            RandomSource random
    ) {
        return rollNewAffix(stack, existingAffixes, random,
                List.of(ArpgAffixTier.T4, ArpgAffixTier.T3, ArpgAffixTier.T2, ArpgAffixTier.T1),
                ArpgWeaponHelper.peekQuality(stack));
    }

    /**
     * Restricts the roll to the given tiers while still reading the quality from the stack.
     */
    public static Optional<ArpgAffixInstance> rollNewAffix(
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes,
            RandomSource random,
            List<ArpgAffixTier> allowedTiers
    ) {
        return rollNewAffix(stack, existingAffixes, random, allowedTiers, ArpgWeaponHelper.peekQuality(stack));
    }

    /**
     * Uses an explicit quality instead of the stack's stored one, with the default four tiers.
     */
    public static Optional<ArpgAffixInstance> rollNewAffix(
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes,
            RandomSource random,
            ArpgItemQuality quality
    ) {
        return rollNewAffix(stack, existingAffixes, random,
                List.of(ArpgAffixTier.T4, ArpgAffixTier.T3, ArpgAffixTier.T2, ArpgAffixTier.T1),
                quality);
    }

    /**
     * Core roll: keep the legal definitions that share at least one tier with allowedTiers, pick
     * one uniformly, weight-roll a tier among the shared tiers, and attach a roll fraction in [0,
     * 1) from nextFloat.
     */
    public static Optional<ArpgAffixInstance> rollNewAffix(
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes,
            RandomSource random,
            List<ArpgAffixTier> allowedTiers,
            ArpgItemQuality quality
    ) {
        List<ArpgAffixDefinition> available = getAvailableDefinitions(stack, existingAffixes);
        // With no tiers allowed, no definition could pass the next filter, so both cases return
        // empty early instead of failing.
        if (available.isEmpty() || allowedTiers.isEmpty()) {
            return Optional.empty();
        }

        List<ArpgAffixDefinition> compatibleDefinitions = available.stream()
                .filter(candidate -> candidate.availableTiers().stream().anyMatch(allowedTiers::contains))
                .toList();
        if (compatibleDefinitions.isEmpty()) {
            return Optional.empty();
        }

        // Every compatible definition is equally likely, however many tiers it offers.
        ArpgAffixDefinition definition = compatibleDefinitions.get(random.nextInt(compatibleDefinitions.size()));
        // Kept in the definition's own tier order, which decides the tier rollTier falls back to
        // when the draw runs past the end.
        List<ArpgAffixTier> compatibleTiers = definition.availableTiers().stream()
                .filter(allowedTiers::contains)
                .toList();
        ArpgAffixTier tier = rollTier(stack, quality, random, compatibleTiers);
        return Optional.of(new ArpgAffixInstance(definition.id(), tier, random.nextFloat()));
    }

    /**
     * Picks one cursed affix that fits the stack at its definition's first listed tier; existing
     * affixes, duplicates and conflicts are not consulted.
     */
    public static Optional<ArpgAffixInstance> rollCursedNegativeAffix(ItemStack stack, RandomSource random) {
        List<ArpgAffixDefinition> available = ArpgAffixConfig.definitions().stream()
                .filter(candidate -> CURSED_NEGATIVE_AFFIXES.contains(candidate.id()))
                .filter(candidate -> candidate.appliesTo(stack))
                .filter(candidate -> ArpgWeaponHelper.isAffixAllowedOnStack(stack, candidate.id()))
                .toList();
        if (available.isEmpty()) {
            return Optional.empty();
        }

        ArpgAffixDefinition definition = available.get(random.nextInt(available.size()));
        // Requires every cursed definition to list at least one tier, since getFirst on an empty
        // list throws NoSuchElementException.
        return Optional.of(new ArpgAffixInstance(
                definition.id(),
                definition.availableTiers().getFirst(),
                random.nextFloat()
        ));
    }

    /**
     * Draws a T0 affix from the unique set among definitions that pass the normal roll rules,
     * support T0 and meet uniqueT0RequirementsMet. Example: unique_explosion_on_hit is offered
     * only when a fire-side id such as fire_damage is already present.
     */
    public static Optional<ArpgAffixInstance> rollUniqueT0Affix(
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes,
            RandomSource random
    ) {
        // Ids are collected again because uniqueT0RequirementsMet needs them and
        // getAvailableDefinitions does not expose its own set.
        Set<String> existingIds = existingAffixes.stream()
                .map(ArpgAffixInstance::affixId)
                .collect(Collectors.toSet());
        List<ArpgAffixDefinition> available = getAvailableDefinitions(stack, existingAffixes).stream()
                .filter(candidate -> UNIQUE_T0_AFFIXES.contains(candidate.id()))
                .filter(candidate -> candidate.supportsTier(ArpgAffixTier.T0))
                .filter(candidate -> uniqueT0RequirementsMet(candidate.id(), existingIds))
                .toList();
        if (available.isEmpty()) {
            return Optional.empty();
        }

        ArpgAffixDefinition definition = available.get(random.nextInt(available.size()));
        return Optional.of(new ArpgAffixInstance(definition.id(), ArpgAffixTier.T0, random.nextFloat()));
    }

    public static boolean isUniqueT0Affix(String affixId) {
        return UNIQUE_T0_AFFIXES.contains(affixId);
    }

    /**
     * Every tier, T0 included, that isEqualOrBetterThan accepts for the given tier, returned in
     * enum declaration order.
     */
    public static List<ArpgAffixTier> tiersEqualOrBetterThan(ArpgAffixTier tier) {
        return List.of(ArpgAffixTier.values()).stream()
                .filter(candidate -> candidate.isEqualOrBetterThan(tier))
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .toList();
    }

    /**
     * Shared candidate filter for all random rolls except the cursed one; existing ids become a
     * set once, so the duplicate, conflict and prerequisite checks are lookups.
     */
    private static List<ArpgAffixDefinition> getAvailableDefinitions(
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes
    ) {
        Set<String> existingIds = existingAffixes.stream()
                .map(ArpgAffixInstance::affixId)
                .collect(Collectors.toSet());
        return ArpgAffixConfig.definitions().stream()
                .filter(definition -> canRollAffix(definition, stack, existingIds))
                .toList();
    }

    public static Optional<ArpgAffixDefinition> getDefinition(String affixId) {
        return ArpgAffixConfig.getDefinition(affixId);
    }

    /**
     * Public check for a single id: false for a null or empty stack, a blank id or an id missing
     * from config; a null affix list counts as no affixes.
     */
    public static boolean canRollAffix(ItemStack stack, List<ArpgAffixInstance> existingAffixes, String candidateId) {
        if (stack == null || stack.isEmpty() || candidateId == null || candidateId.isBlank()) {
            return false;
        }
        Optional<ArpgAffixDefinition> definition = getDefinition(candidateId);
        if (definition.isEmpty()) {
            return false;
        }
        Set<String> existingIds = existingAffixes == null
                ? Set.of()
                : existingAffixes.stream().map(ArpgAffixInstance::affixId).collect(Collectors.toSet());
        return canRollAffix(definition.get(), stack, existingIds);
    }

    /**
     * Id-level conflict check only: unlike the stack-aware overload it skips the nature rune rule,
     * and it does not report an identical id, since containsAnyOther ignores the candidate itself.
     */
    public static boolean conflictsWithExisting(String candidateId, List<ArpgAffixInstance> existingAffixes) {
        if (candidateId == null || existingAffixes == null || existingAffixes.isEmpty()) {
            return false;
        }
        Set<String> existingIds = existingAffixes.stream()
                .map(ArpgAffixInstance::affixId)
                .collect(Collectors.toSet());
        return conflictsWithExisting(candidateId, existingIds);
    }

    /**
     * A null affix list is treated as empty before the prerequisite check.
     */
    public static boolean additionalRollRequirementsMet(
            String candidateId,
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes
    ) {
        Set<String> existingIds = existingAffixes == null
                ? Set.of()
                : existingAffixes.stream().map(ArpgAffixInstance::affixId).collect(Collectors.toSet());
        return additionalRollRequirementsMet(candidateId, stack, existingIds);
    }

    /**
     * Formats through the definition when it supports the instance's tier; otherwise falls back to
     * the raw roll as a percentage, e.g. a roll of 0.426 gives "+43%".
     */
    public static String formatAffixValue(ArpgAffixInstance affix) {
        return getDefinition(affix.affixId())
                .filter(definition -> definition.supportsTier(affix.tier()))
                .map(definition -> definition.formatValue(affix))
                .orElse("+" + Math.round(affix.roll() * 100.0F) + "%");
    }

    /**
     * Unknown ids and tiers the definition does not support resolve to 0.0, so such affixes add
     * nothing to sums.
     */
    public static double resolveAffixValue(ArpgAffixInstance affix) {
        return getDefinition(affix.affixId())
                .filter(definition -> definition.supportsTier(affix.tier()))
                .map(definition -> definition.resolveValue(affix))
                .orElse(0.0);
    }

    /**
     * Adds the resolved value of every instance with this id; repeated ids all count, and a list
     * without the id gives 0.0.
     */
    public static double sumValues(String affixId, List<ArpgAffixInstance> affixes) {
        double total = 0.0;
        for (ArpgAffixInstance affix : affixes) {
            if (affix.affixId().equals(affixId)) {
                total += resolveAffixValue(affix);
            }
        }
        return total;
    }

    public static boolean isCursedNegativeAffix(String affixId) {
        return CURSED_NEGATIVE_AFFIXES.contains(affixId);
    }

    /**
     * True for the special ids and the legendary fixed ids alike.
     */
    public static boolean isNonRandomSpecialAffix(String affixId) {
        return NON_RANDOM_SPECIAL_AFFIXES.contains(affixId) || LEGENDARY_FIXED_AFFIXES.contains(affixId);
    }

    public static boolean isCompoundDamageAffix(String affixId) {
        return COMPOUND_DAMAGE_AFFIXES.contains(affixId);
    }

    public static boolean isWeaponDamageAffix(String affixId) {
        return WEAPON_DAMAGE_AFFIXES.contains(affixId);
    }

    /**
     * Null lists, empty lists and null entries are all tolerated and yield false.
     */
    public static boolean hasWeaponDamageAffix(List<ArpgAffixInstance> affixes) {
        if (affixes == null || affixes.isEmpty()) {
            return false;
        }
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null && isWeaponDamageAffix(affix.affixId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Weight-rolls a damage affix over the default T4 to T1 tiers.
     */
    public static Optional<ArpgAffixInstance> rollNewWeaponDamageAffix(
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes,
            RandomSource random,
            ArpgItemQuality quality
    ) {
        return rollNewWeaponDamageAffix(stack, existingAffixes, random,
                List.of(ArpgAffixTier.T4, ArpgAffixTier.T3, ArpgAffixTier.T2, ArpgAffixTier.T1),
                quality);
    }

    /**
     * Same steps as the core rollNewAffix, narrowed to WEAPON_DAMAGE_AFFIXES first; a null tier
     * list also returns empty here.
     */
    public static Optional<ArpgAffixInstance> rollNewWeaponDamageAffix(
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes,
            RandomSource random,
            List<ArpgAffixTier> allowedTiers,
            ArpgItemQuality quality
    ) {
        List<ArpgAffixDefinition> available = getAvailableDefinitions(stack, existingAffixes).stream()
                .filter(candidate -> WEAPON_DAMAGE_AFFIXES.contains(candidate.id()))
                .toList();
        if (available.isEmpty() || allowedTiers == null || allowedTiers.isEmpty()) {
            return Optional.empty();
        }

        List<ArpgAffixDefinition> compatibleDefinitions = available.stream()
                .filter(candidate -> candidate.availableTiers().stream().anyMatch(allowedTiers::contains))
                .toList();
        if (compatibleDefinitions.isEmpty()) {
            return Optional.empty();
        }

        ArpgAffixDefinition definition = compatibleDefinitions.get(random.nextInt(compatibleDefinitions.size()));
        List<ArpgAffixTier> compatibleTiers = definition.availableTiers().stream()
                .filter(allowedTiers::contains)
                .toList();
        ArpgAffixTier tier = rollTier(stack, quality, random, compatibleTiers);
        return Optional.of(new ArpgAffixInstance(definition.id(), tier, random.nextFloat()));
    }

    /**
     * Percent for compound damage from hardcoded per-tier bands, linear in the roll clamped to [0,
     * 1], with lower bands for physical than for elemental. Example: an elemental compound at T2
     * with roll 0.25 gives 20 + (30 - 20) * 0.25 = 22.5. T4, T0 and any non-compound id give 0.0.
     */
    public static double resolveCompoundDamagePercent(ArpgAffixInstance affix) {
        if (affix == null || !COMPOUND_DAMAGE_AFFIXES.contains(affix.affixId())) {
            return 0.0;
        }
        // Clamping caps a roll outside [0, 1] at the band edge, such as a roll of 1.5 from
        // rebuildAffixForValue for a value above the top range.
        double roll = Math.max(0.0, Math.min(1.0, affix.roll()));
        double min;
        double max;
        if ("physical_damage_compound".equals(affix.affixId())) {
            switch (affix.tier()) {
                case T1 -> {
                    min = 15.0;
                    max = 25.0;
                }
                case T2 -> {
                    min = 10.0;
                    max = 15.0;
                }
                case T3 -> {
                    min = 5.0;
                    max = 10.0;
                }
                default -> {
                    return 0.0;
                }
            }
        } else {
            switch (affix.tier()) {
                case T1 -> {
                    min = 30.0;
                    max = 40.0;
                }
                case T2 -> {
                    min = 20.0;
                    max = 30.0;
                }
                case T3 -> {
                    min = 10.0;
                    max = 20.0;
                }
                default -> {
                    return 0.0;
                }
            }
        }
        return min + (max - min) * roll;
    }

    /**
     * Tier to display: null shows as T4 and a stored T0 stays T0. Any other instance shows as T0
     * when its resolved value exceeds the definition's T1 maximum. Example: if T1 spans 10 to 20
     * and the value resolves to 22, the display is T0.
     */
    public static ArpgAffixTier displayTier(ArpgAffixInstance affix) {
        if (affix == null) {
            return ArpgAffixTier.T4;
        }
        if (affix.tier() == ArpgAffixTier.T0) {
            return ArpgAffixTier.T0;
        }
        Optional<ArpgAffixDefinition> definition = getDefinition(affix.affixId());
        if (definition.isEmpty()) {
            return affix.tier();
        }
        // A definition without a T1 range never upgrades the display.
        ArpgAffixRange tierOneRange = definition.get().tierRanges().get(ArpgAffixTier.T1);
        return tierOneRange != null && definition.get().resolveValue(affix) > tierOneRange.max()
                ? ArpgAffixTier.T0
                : affix.tier();
    }

    /**
     * Inverse of rolling: finds the tier whose range holds the value and computes the matching
     * roll fraction. Tiers are scanned from the end of the definition's list backwards, and the
     * last listed tier accepts any value at or above its minimum. Example: with a last range of 10
     * to 20, the value 25 gets that tier and roll (25 - 10) / 10 = 1.5.
     */
    public static Optional<ArpgAffixInstance> rebuildAffixForValue(String affixId, double value) {
        Optional<ArpgAffixDefinition> definitionOptional = getDefinition(affixId);
        if (definitionOptional.isEmpty()) {
            return Optional.empty();
        }
        ArpgAffixDefinition definition = definitionOptional.get();
        List<ArpgAffixTier> tiers = definition.availableTiers();
        if (tiers.isEmpty()) {
            return Optional.empty();
        }

        for (int i = tiers.size() - 1; i >= 0; i--) {
            ArpgAffixTier tier = tiers.get(i);
            ArpgAffixRange range = definition.tierRanges().get(tier);
            if (range == null) {
                continue;
            }
            // Only the last listed tier is open above, so values beyond its maximum land there
            // instead of falling through.
            boolean highestTier = i == tiers.size() - 1;
            if (value >= range.min() && (highestTier || value <= range.max())) {
                return Optional.of(new ArpgAffixInstance(affixId, tier, rollForValue(range, value)));
            }
        }

        // No range matched, because the value is below them all or sits in a gap between ranges;
        // the first listed tier is used and the fraction can be negative, e.g. 2 in a 4 to 8 range
        // gives -0.5.
        ArpgAffixTier lowestTier = tiers.getFirst();
        ArpgAffixRange lowestRange = definition.tierRanges().get(lowestTier);
        return lowestRange == null
                ? Optional.empty()
                : Optional.of(new ArpgAffixInstance(affixId, lowestTier, rollForValue(lowestRange, value)));
    }

    /**
     * Rolls a tier no worse than minimumTier: a normal T4 to T1 draw, raised to the minimum if
     * worse, then snapped to the first equal-or-better entry of the compatible list. Returns empty
     * on any null input, an empty stack, or when no non-T0 available tier meets the minimum.
     */
    public static Optional<ArpgAffixTier> rollTierWithMinimum(
            ItemStack stack,
            ArpgItemQuality quality,
            RandomSource random,
            List<ArpgAffixTier> availableTiers,
            ArpgAffixTier minimumTier
    ) {
        if (stack == null
                || stack.isEmpty()
                || quality == null
                || random == null
                || availableTiers == null
                || availableTiers.isEmpty()
                || minimumTier == null) {
            return Optional.empty();
        }

        // T0 is dropped here, so this method never yields T0.
        List<ArpgAffixTier> compatibleTiers = availableTiers.stream()
                .filter(candidate -> candidate != ArpgAffixTier.T0)
                .filter(candidate -> candidate.isEqualOrBetterThan(minimumTier))
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .toList();
        if (compatibleTiers.isEmpty()) {
            return Optional.empty();
        }

        // The draw ignores availableTiers; the compatible list constrains only the result
        // afterwards.
        ArpgAffixTier rolledTier = rollTier(stack, quality, random, List.of(
                ArpgAffixTier.T4,
                ArpgAffixTier.T3,
                ArpgAffixTier.T2,
                ArpgAffixTier.T1
        ));
        ArpgAffixTier flooredTier = rolledTier.isEqualOrBetterThan(minimumTier) ? rolledTier : minimumTier;
        // Walks the compatible tiers in declaration order and takes the first that is equal or
        // better than the floored tier; if none is, the last compatible tier is returned.
        for (ArpgAffixTier tier : compatibleTiers) {
            if (tier.isEqualOrBetterThan(flooredTier)) {
                return Optional.of(tier);
            }
        }
        return Optional.of(compatibleTiers.get(compatibleTiers.size() - 1));
    }

    /**
     * Variant that adds a non-negative extra to the coefficient before weighting. The extra is
     * added after the clamp in qualityCoefficient, so the sum can pass 1.5 and drive the T4 weight
     * negative, which is why each weight here is clamped at zero. Example: a coefficient of 2.0
     * gives weights 0, 52, 44 and 20 for T4, T3, T2 and T1.
     */
    public static Optional<ArpgAffixTier> rollTierWithMinimum(
            ItemStack stack,
            ArpgItemQuality quality,
            RandomSource random,
            List<ArpgAffixTier> availableTiers,
            ArpgAffixTier minimumTier,
            double extraQualityCoefficient
    ) {
        if (stack == null
                || stack.isEmpty()
                || quality == null
                || random == null
                || availableTiers == null
                || availableTiers.isEmpty()
                || minimumTier == null) {
            return Optional.empty();
        }

        List<ArpgAffixTier> compatibleTiers = availableTiers.stream()
                .filter(candidate -> candidate != ArpgAffixTier.T0)
                .filter(candidate -> candidate.isEqualOrBetterThan(minimumTier))
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .toList();
        if (compatibleTiers.isEmpty()) {
            return Optional.empty();
        }

        // Negative extras are ignored rather than lowering the coefficient.
        double qualityCoefficient = qualityCoefficient(stack, quality)
                + Math.max(0.0, extraQualityCoefficient);
        List<ArpgAffixTier> rollTiers = List.of(
                ArpgAffixTier.T4,
                ArpgAffixTier.T3,
                ArpgAffixTier.T2,
                ArpgAffixTier.T1
        );
        double totalWeight = 0.0;
        for (ArpgAffixTier tier : rollTiers) {
            totalWeight += Math.max(0.0, weightFor(tier, qualityCoefficient));
        }
        // Cumulative draw: weights are subtracted in T4, T3, T2, T1 order until the remainder goes
        // negative, so each tier wins with probability weight / total.
        double rolled = random.nextDouble() * totalWeight;
        // T1 is the result if the remainder never drops below zero after all four tiers.
        ArpgAffixTier rolledTier = rollTiers.get(rollTiers.size() - 1);
        for (ArpgAffixTier tier : rollTiers) {
            rolled -= Math.max(0.0, weightFor(tier, qualityCoefficient));
            if (rolled < 0.0) {
                rolledTier = tier;
                break;
            }
        }

        ArpgAffixTier flooredTier = rolledTier.isEqualOrBetterThan(minimumTier) ? rolledTier : minimumTier;
        for (ArpgAffixTier tier : compatibleTiers) {
            if (tier.isEqualOrBetterThan(flooredTier)) {
                return Optional.of(tier);
            }
        }
        return Optional.of(compatibleTiers.get(compatibleTiers.size() - 1));
    }

    /**
     * Weighted draw over allowedTiers in list order, with the last listed tier as the fallback. If
     * no weight is positive, e.g. a list holding only T0, the total is 0, no subtraction goes
     * below zero and the last tier is returned. Every caller passes a non-empty list, which get
     * requires.
     */
    private static ArpgAffixTier rollTier(
            ItemStack stack,
            ArpgItemQuality quality,
            RandomSource random,
            List<ArpgAffixTier> allowedTiers
    ) {
        double qualityCoefficient = qualityCoefficient(stack, quality);
        double totalWeight = 0.0;
        for (ArpgAffixTier tier : allowedTiers) {
            totalWeight += weightFor(tier, qualityCoefficient);
        }

        double rolled = random.nextDouble() * totalWeight;
        for (ArpgAffixTier tier : allowedTiers) {
            rolled -= weightFor(tier, qualityCoefficient);
            if (rolled < 0.0) {
                return tier;
            }
        }
        return allowedTiers.get(allowedTiers.size() - 1);
    }

    /**
     * Linear tier weights in the coefficient q; for T4 to T1 they always sum to 100, so each reads
     * as a percentage. Example: q = 0 gives 48, 36, 12, 4; q = 0.5 gives 32, 40, 20, 8; q = 1.5
     * gives 0, 48, 36, 16. T0 has zero weight and is chosen only as a fallback.
     */
    private static double weightFor(ArpgAffixTier tier, double qualityCoefficient) {
        return switch (tier) {
            case T4 -> 48.0 - (32.0 * qualityCoefficient);
            case T3 -> 36.0 + (8.0 * qualityCoefficient);
            case T2 -> 12.0 + (16.0 * qualityCoefficient);
            case T1 -> 4.0 + (8.0 * qualityCoefficient);
            case T0 -> 0.0;
        };
    }

    /**
     * Inverse of a linear range mapping; a zero or inverted width returns 0 instead of dividing by
     * zero, and values outside the range give fractions outside [0, 1].
     */
    private static float rollForValue(ArpgAffixRange range, double value) {
        if (range.max() <= range.min()) {
            return 0.0F;
        }
        return (float) ((value - range.min()) / (range.max() - range.min()));
    }

    /**
     * Full eligibility for random rolls, checked in order: cursed and non-random ids first, then
     * item applicability, per-stack permission, no duplicate id, no conflict, and any
     * prerequisite.
     */
    private static boolean canRollAffix(ArpgAffixDefinition definition, ItemStack stack, Set<String> existingIds) {
        if (definition == null || stack == null || stack.isEmpty()) {
            return false;
        }
        String candidateId = definition.id();
        if (candidateId == null
                || CURSED_NEGATIVE_AFFIXES.contains(candidateId)
                || NON_RANDOM_SPECIAL_AFFIXES.contains(candidateId)) {
            return false;
        }
        return definition.appliesTo(stack)
                && ArpgWeaponHelper.isAffixAllowedOnStack(stack, candidateId)
                && !existingIds.contains(candidateId)
                && !conflictsWithExisting(stack, candidateId, existingIds)
                && additionalRollRequirementsMet(candidateId, stack, existingIds);
    }

    /**
     * On a nature rune an existing random conversion affix blocks every fixed conversion; after
     * that the id-level rules apply.
     */
    private static boolean conflictsWithExisting(ItemStack stack, String candidateId, Set<String> existingIds) {
        if (CONVERSION_AFFIXES.contains(candidateId)
                && ArpgRuneCursedService.isNatureRune(stack)
                && existingIds.contains(NATURE_RANDOM_CONVERSION_AFFIX)) {
            return true;
        }
        return conflictsWithExisting(candidateId, existingIds);
    }

    /**
     * Two kinds of rule. In an exclusive group, a candidate is refused while another member of its
     * group is present. Cross rules pair opposing element sides, and each blessing with one
     * element side. Each cross rule is checked in both directions, so the order in which affixes
     * were added does not matter. Example: with fire_damage present, ice_damage_compound is
     * refused.
     */
    private static boolean conflictsWithExisting(String candidateId, Set<String> existingIds) {
        if (SLAYER_AFFIXES.contains(candidateId) && containsAnyOther(existingIds, SLAYER_AFFIXES, candidateId)) {
            return true;
        }
        if (CONVERSION_AFFIXES.contains(candidateId) && containsAnyOther(existingIds, CONVERSION_AFFIXES, candidateId)) {
            return true;
        }
        if (BLESSING_AFFIXES.contains(candidateId) && containsAnyOther(existingIds, BLESSING_AFFIXES, candidateId)) {
            return true;
        }
        if (SHELTER_AFFIXES.contains(candidateId) && containsAnyOther(existingIds, SHELTER_AFFIXES, candidateId)) {
            return true;
        }
        if (HELMET_DAMAGE_AFFIXES.contains(candidateId) && containsAnyOther(existingIds, HELMET_DAMAGE_AFFIXES, candidateId)) {
            return true;
        }
        if (MELEE_SPECIAL_DAMAGE_AFFIXES.contains(candidateId)
                && containsAnyOther(existingIds, MELEE_SPECIAL_DAMAGE_AFFIXES, candidateId)) {
            return true;
        }
        if (ATTACK_RANGE_AFFIXES.contains(candidateId) && containsAnyOther(existingIds, ATTACK_RANGE_AFFIXES, candidateId)) {
            return true;
        }
        if (ARMOR_REDUCTION_AFFIXES.contains(candidateId)
                && containsAnyOther(existingIds, ARMOR_REDUCTION_AFFIXES, candidateId)) {
            return true;
        }
        // Side rules do not exclude within a side: a fire-side candidate ignores other fire-side
        // ids, so fire_damage and fire_damage_compound can coexist.
        if (FIRE_SIDE_AFFIXES.contains(candidateId) && containsAny(existingIds, ICE_SIDE_AFFIXES)) {
            return true;
        }
        if (ICE_SIDE_AFFIXES.contains(candidateId) && containsAny(existingIds, FIRE_SIDE_AFFIXES)) {
            return true;
        }
        if (LIGHTNING_SIDE_AFFIXES.contains(candidateId) && containsAny(existingIds, HOLY_SIDE_AFFIXES)) {
            return true;
        }
        if (HOLY_SIDE_AFFIXES.contains(candidateId) && containsAny(existingIds, LIGHTNING_SIDE_AFFIXES)) {
            return true;
        }
        // Blessing pairings: sun excludes the ice side, shadow the holy side, storm the fire side
        // and otherworld the lightning side; each pair appears twice, once per direction.
        if (SUN_BLESSING.equals(candidateId) && containsAny(existingIds, ICE_SIDE_AFFIXES)) {
            return true;
        }
        if (ICE_SIDE_AFFIXES.contains(candidateId) && existingIds.contains(SUN_BLESSING)) {
            return true;
        }
        if (SHADOW_BLESSING.equals(candidateId) && containsAny(existingIds, HOLY_SIDE_AFFIXES)) {
            return true;
        }
        if (HOLY_SIDE_AFFIXES.contains(candidateId) && existingIds.contains(SHADOW_BLESSING)) {
            return true;
        }
        if (STORM_BLESSING.equals(candidateId) && containsAny(existingIds, FIRE_SIDE_AFFIXES)) {
            return true;
        }
        if (FIRE_SIDE_AFFIXES.contains(candidateId) && existingIds.contains(STORM_BLESSING)) {
            return true;
        }
        if (OTHERWORLD_BLESSING.equals(candidateId) && containsAny(existingIds, LIGHTNING_SIDE_AFFIXES)) {
            return true;
        }
        return LIGHTNING_SIDE_AFFIXES.contains(candidateId) && existingIds.contains(OTHERWORLD_BLESSING);
    }

    /**
     * Only the two elemental-scaling ids have a prerequisite; every other id passes.
     */
    private static boolean additionalRollRequirementsMet(String candidateId, ItemStack stack, Set<String> existingIds) {
        if ("elemental_resistance_penetration".equals(candidateId)) {
            return hasElementalDamagePrerequisite(stack, existingIds);
        }
        if ("elemental_damage_percent".equals(candidateId)) {
            return hasElementalDamagePrerequisite(stack, existingIds);
        }
        return true;
    }

    /**
     * Met by an elemental or conversion id already on the item, or else by elemental stats the
     * stack already carries. The id check runs first, so ArpgWeaponCombatStats.from is called only
     * when the ids do not decide.
     */
    private static boolean hasElementalDamagePrerequisite(ItemStack stack, Set<String> existingIds) {
        if (containsAny(existingIds, ELEMENTAL_PENETRATION_PREREQUISITE_AFFIXES)
                || containsAny(existingIds, ELEMENTAL_DAMAGE_PERCENT_PREREQUISITE_AFFIXES)) {
            return true;
        }
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        // Any positive elemental damage or conversion figure counts; stats that are all zero fail.
        return stats.fireDamage() > 0.0
                || stats.iceDamage() > 0.0
                || stats.lightningDamage() > 0.0
                || stats.holyDamage() > 0.0
                || stats.physicalAsFirePercent() > 0.0
                || stats.physicalAsIcePercent() > 0.0
                || stats.physicalAsLightningPercent() > 0.0
                || stats.physicalAsHolyPercent() > 0.0
                || stats.randomElementalConversionPercent() > 0.0
                || stats.totalRandomElementConversionPercent() > 0.0;
    }

    /**
     * Lightning-on-hit needs a lightning-side id and explosion-on-hit a fire-side id; the other
     * unique ids have no requirement.
     */
    private static boolean uniqueT0RequirementsMet(String candidateId, Set<String> existingIds) {
        if ("unique_lightning_on_hit".equals(candidateId)) {
            return containsAny(existingIds, LIGHTNING_SIDE_AFFIXES);
        }
        if ("unique_explosion_on_hit".equals(candidateId)) {
            return containsAny(existingIds, FIRE_SIDE_AFFIXES);
        }
        return true;
    }

    /**
     * An empty id set always returns false.
     */
    private static boolean containsAny(Set<String> existingIds, Set<String> candidates) {
        for (String existingId : existingIds) {
            if (candidates.contains(existingId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skipping selfId lets the group checks ignore the candidate's own id.
     */
    private static boolean containsAnyOther(Set<String> existingIds, Set<String> candidates, String selfId) {
        for (String existingId : existingIds) {
            if (!existingId.equals(selfId) && candidates.contains(existingId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base plus quality bonus, clamped to [0, 1.5]. Example: a diamond item at 0.66 with a bonus
     * of 0.2 gives 0.86, while a golden item at 1.0 with a bonus of 0.8 is capped at 1.5.
     */
    private static double qualityCoefficient(ItemStack stack, ArpgItemQuality quality) {
        return Math.max(0.0, Math.min(MAX_QUALITY_COEFFICIENT, baseQualityCoefficient(stack) + quality.qualityBonus()));
    }

    /**
     * Material base: currency items count as 1.0; otherwise the first matching registry-path
     * prefix decides, e.g. "diamond_sword" gives 0.66, and paths with no listed prefix get the
     * default 0.5.
     */
    private static double baseQualityCoefficient(ItemStack stack) {
        // Checked before the path, so a currency item's registry name never affects its base.
        if (stack.getItem() instanceof ArpgCurrencyItem) {
            return 1.0;
        }

        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (path.startsWith("stone_")) {
            return 0.0;
        }
        if (path.startsWith("copper_")) {
            return 0.5;
        }
        if (path.startsWith("iron_") || path.startsWith("chainmail_")) {
            return 0.33;
        }
        if (path.startsWith("leather_") || path.startsWith("turtle_")) {
            return 0.5;
        }
        if (path.startsWith("wooden_")) {
            return 0.25;
        }
        if (path.startsWith("diamond_")) {
            return 0.66;
        }
        if (path.startsWith("netherite_")) {
            return 0.75;
        }
        if (path.startsWith("golden_")) {
            return 1.0;
        }
        return DEFAULT_QUALITY_COEFFICIENT;
    }
}
