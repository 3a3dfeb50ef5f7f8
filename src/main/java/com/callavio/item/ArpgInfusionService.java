/*
 * Manages infusion, a progress meter on non-common affixable equipment that rolls a bonus infusion
 * affix when full. Kills, and gems through grantRandomInfusionValue, add a value that is divided
 * by the item's required value and added to infusionProgress. When progress reaches 1.0,
 * resolveReadyInfusion either rolls the first affix and resets progress, or holds progress at 1.0
 * until refreshInfusionAffix rerolls the existing affix. Cursed items, except rune-cursed nature
 * runes, get one cheaper infusion and then freeze. Every method returns new ArpgWeaponData; only
 * the kill-award paths write data back onto the stack.
 */
package com.callavio.item;

import com.callavio.combat.ArpgWeaponCombatStats;
import com.callavio.config.ArpgGeneralConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class ArpgInfusionService {
    /**
     * Packed RGB colour constant for infusion display.
     */
    public static final int INFUSION_COLOR = 0xDCCFFF;

    private static final double READY_PROGRESS = 1.0;
    /**
     * Applied in requiredInfusionValue to cursed weapons outside the normal cycle, halving their
     * cost.
     */
    private static final double CURSED_REQUIRED_MULTIPLIER = 0.5;
    private static final double ARMOR_REQUIRED_MULTIPLIER = 0.5;
    /**
     * Applied after the other multipliers once an infusion affix exists, so later infusions cost
     * half of the first.
     */
    private static final double REPEAT_INFUSION_REQUIRED_MULTIPLIER = 0.5;
    /**
     * Inclusive bounds of the raw value a gem adds, before division by the required value.
     */
    private static final int INFUSION_GEM_MIN_VALUE = 25;
    private static final int INFUSION_GEM_MAX_VALUE = 100;
    /**
     * Slayer affixes are offered as one shared candidate group and skip conflict checks.
     */
    private static final List<String> SLAYER_INFUSION_AFFIXES = List.of(
        "undead_damage",
        "human_damage",
        "giant_damage"
    );
    /**
     * Blessing affixes are also offered as one shared group and skip conflict checks.
     */
    private static final List<String> BLESSING_INFUSION_AFFIXES = List.of(
        "sun_blessing_percent",
        "shadow_blessing_percent",
        "storm_blessing_percent",
        "otherworld_blessing_percent"
    );
    /**
     * Each weapon affix here forms its own single-entry candidate group.
     */
    private static final List<String> WEAPON_INFUSION_AFFIXES = List.of(
        "physical_damage",
        "attack_speed",
        "critical_strike_chance",
        "elemental_resistance_penetration",
        "ignore_armor_percent",
        "infinite_ammo_chance",
        "bow_draw_speed",
        "crossbow_charge_speed",
        "extra_projectile_chance",
        "distance_damage_percent"
    );
    /**
     * Armor candidates are only filtered by stack eligibility and tier support, with no conflict
     * or extra-requirement checks.
     */
    private static final List<String> ARMOR_INFUSION_AFFIXES = List.of(
        "max_health",
        "armor",
        "armor_toughness",
        "melee_damage_reduction_percent",
        "projectile_damage_reduction_percent",
        "explosion_damage_reduction_percent",
        "fire_damage_reduction_percent",
        "sun_shelter_percent",
        "shadow_shelter_percent",
        "storm_shelter_percent",
        "otherworld_shelter_percent",
        "knockback_resistance_percent"
    );

    private ArpgInfusionService() {
    }

    public static boolean infusionEnabled() {
        return ArpgGeneralConfig.current().combat().infusionEnabled();
    }

    /**
     * Convenience overload with a neutral source multiplier of 1.0.
     */
    public static boolean awardKillInfusion(
        ItemStack weaponStack,
        int monsterLevel,
        int eliteAffixCount,
        RandomSource random
    ) {
        return awardKillInfusion(weaponStack, monsterLevel, eliteAffixCount, 1.0, random);
    }

    /**
     * Weapon-only award. This path does not return early on a zero base, but a zero value is
     * rejected later in withAddedInfusionValue, so it returns false.
     */
    public static boolean awardKillInfusion(
        ItemStack weaponStack,
        int monsterLevel,
        int eliteAffixCount,
        double sourceMultiplier,
        RandomSource random
    ) {
        if (!infusionEnabled()) {
            return false;
        }
        // A null random falls back to a fresh RandomSource, so callers may pass null.
        RandomSource resolvedRandom = random != null ? random : RandomSource.create();
        return awardKillInfusionValue(
            weaponStack,
            computeKillBaseValue(monsterLevel, eliteAffixCount) * sanitizeSourceMultiplier(sourceMultiplier),
            resolvedRandom
        );
    }

    /**
     * Weapon-and-armor overload with a neutral source multiplier.
     */
    public static boolean awardKillInfusion(
        ItemStack weaponStack,
        Iterable<ItemStack> armorStacks,
        int monsterLevel,
        int eliteAffixCount,
        RandomSource random
    ) {
        return awardKillInfusion(weaponStack, armorStacks, monsterLevel, eliteAffixCount, 1.0, random);
    }

    public static boolean awardKillInfusion(
        ItemStack weaponStack,
        Iterable<ItemStack> armorStacks,
        int monsterLevel,
        int eliteAffixCount,
        double sourceMultiplier,
        RandomSource random
    ) {
        if (!infusionEnabled()) {
            return false;
        }
        RandomSource resolvedRandom = random != null ? random : RandomSource.create();
        // Example: a level 10 monster with 2 elite affixes gives (1 + 10 × 0.02) × (1 + 2) = 3.6.
        // That is then scaled by the sanitized source multiplier.
        double killBaseValue = computeKillBaseValue(monsterLevel, eliteAffixCount)
            * sanitizeSourceMultiplier(sourceMultiplier);
        if (killBaseValue <= 0.0D) {
            return false;
        }

        // The weapon gets the full base value. Armor then splits the same base, so armor progress
        // does not reduce what the weapon gets.
        boolean awarded = awardKillInfusionValue(weaponStack, killBaseValue, resolvedRandom);
        // The armor call sits on the left of the || so it runs even when the weapon was already
        // awarded.
        return awardArmorKillInfusion(armorStacks, killBaseValue, resolvedRandom) || awarded;
    }

    /**
     * Returns true only when new data was written back to the stack.
     */
    private static boolean awardKillInfusionValue(ItemStack weaponStack, double idealInfusionValue, RandomSource random) {
        if (weaponStack == null || weaponStack.isEmpty()) {
            return false;
        }
        // The data is read once and the updated copy written back once, so the stack is modified
        // only on success.
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(weaponStack);
        if (!canGainInfusionProgress(weaponStack, weaponData)) {
            return false;
        }
        // Example: an ideal value of 3.6 with a multiplier drawn from [0.5, 1.5) gives between 1.8
        // and 5.4.
        double scaledInfusionValue = idealInfusionValue * randomProgressMultiplier(random);
        return withAddedInfusionValue(weaponStack, weaponData, scaledInfusionValue, random)
            .map(updatedData -> {
                ArpgWeaponHelper.setWeaponData(weaponStack, updatedData);
                return true;
            })
            .orElse(false);
    }

    private static boolean awardArmorKillInfusion(
        Iterable<ItemStack> armorStacks,
        double killBaseValue,
        RandomSource random
    ) {
        if (armorStacks == null || killBaseValue <= 0.0D) {
            return false;
        }

        // Eligibility is decided before dividing, so pieces that cannot gain progress do not
        // dilute the share of those that can.
        List<ItemStack> eligibleArmor = new ArrayList<>();
        for (ItemStack armorStack : armorStacks) {
            if (armorStack == null || armorStack.isEmpty()) {
                continue;
            }
            ArpgWeaponData armorData = ArpgWeaponHelper.getWeaponData(armorStack);
            if (canGainInfusionProgress(armorStack, armorData)) {
                eligibleArmor.add(armorStack);
            }
        }

        if (eligibleArmor.isEmpty()) {
            return false;
        }

        // Example: a base of 3.6 over 4 eligible pieces gives 0.9 each. Each share is then
        // randomized separately in awardKillInfusionValue.
        double idealShareValue = killBaseValue / eligibleArmor.size();
        boolean awarded = false;
        for (ItemStack armorStack : eligibleArmor) {
            // The call is kept on the left so every piece is processed, not only those before the
            // first success.
            awarded = awardKillInfusionValue(armorStack, idealShareValue, random) || awarded;
        }
        return awarded;
    }

    /**
     * Narrows isInfusibleEquipment to stacks the helper treats as affixable weapons;
     * forceInfuseOnce uses this narrower check.
     */
    public static boolean isInfusibleWeapon(ItemStack stack, ArpgWeaponData weaponData) {
        return isInfusibleEquipment(stack, weaponData) && ArpgWeaponHelper.isAffixableWeapon(stack);
    }

    /**
     * Common quality is excluded, so only higher qualities take part in infusion.
     */
    public static boolean isInfusibleEquipment(ItemStack stack, ArpgWeaponData weaponData) {
        return stack != null
            && !stack.isEmpty()
            && weaponData != null
            && !weaponData.quality().isCommon()
            && ArpgWeaponHelper.isAffixableEquipment(stack);
    }

    /**
     * Hides the line only for cursed items that already hold an infusion affix and are outside the
     * normal cycle, since their progress is frozen.
     */
    public static boolean shouldShowInfusionProgressLine(ItemStack stack, ArpgWeaponData weaponData) {
        return infusionEnabled()
            && isInfusibleEquipment(stack, weaponData)
            && (weaponData.quality() != ArpgItemQuality.CURSED
                || weaponData.infusionAffix() == null
                || usesNormalInfusionCycle(stack, weaponData));
    }

    /**
     * Passes ItemStack.EMPTY in place of a stack, so the nature-rune check inside
     * usesNormalInfusionCycle is evaluated against an empty stack.
     */
    public static boolean isReadyForInfusionRefresh(ArpgWeaponData weaponData) {
        return isReadyForInfusionRefresh(ItemStack.EMPTY, weaponData);
    }

    /**
     * Ready means an affix already exists and progress is at least 1.0. Items with no affix are
     * rolled directly in resolveReadyInfusion and never wait here.
     */
    public static boolean isReadyForInfusionRefresh(ItemStack stack, ArpgWeaponData weaponData) {
        return weaponData != null
            && weaponData.infusionAffix() != null
            && weaponData.infusionProgress() >= READY_PROGRESS
            && (weaponData.quality() != ArpgItemQuality.CURSED
                || usesNormalInfusionCycle(stack, weaponData));
    }

    /**
     * A gem is usable either to trigger a pending refresh or to add progress.
     */
    public static boolean canUseInfusionGem(ItemStack stack, ArpgWeaponData weaponData) {
        return infusionEnabled()
            && isInfusibleEquipment(stack, weaponData)
            && (isReadyForInfusionRefresh(stack, weaponData) || canGainInfusionProgress(stack, weaponData));
    }

    public static String formatProgressPercent(ArpgWeaponData weaponData) {
        // Progress is clamped to 0 to 100 percent. Locale.ROOT fixes the decimal point, so 0.4567
        // becomes "45.7%".
        double percent = weaponData == null ? 0.0D : Math.max(0.0D, Math.min(100.0D, weaponData.infusionProgress() * 100.0D));
        return String.format(Locale.ROOT, "%.1f%%", percent);
    }

    /**
     * Replaces the existing affix and resets progress to 0. It returns empty when infusion is
     * disabled, the item is not ready, or no candidate affix fits.
     */
    public static Optional<ArpgWeaponData> refreshInfusionAffix(
        ItemStack stack,
        ArpgWeaponData weaponData,
        RandomSource random
    ) {
        if (!infusionEnabled()) {
            return Optional.empty();
        }
        if (!isReadyForInfusionRefresh(stack, weaponData)) {
            return Optional.empty();
        }
        // Nature rune stacks always get a roll value of 1.0.
        return rollInfusionAffix(
            stack,
            weaponData,
            random != null ? random : RandomSource.create(),
            shouldForceMaxRollInfusionAffix(stack)
        )
            .map(affix -> weaponData.withInfusionAffix(affix).withInfusionProgress(0.0D));
    }

    /**
     * Adds a whole value between 25 and 100. Example: on an iron weapon needing 200, a roll of 25
     * adds 0.125 progress.
     */
    public static Optional<ArpgWeaponData> grantRandomInfusionValue(
        ItemStack stack,
        ArpgWeaponData weaponData,
        RandomSource random
    ) {
        if (!infusionEnabled()) {
            return Optional.empty();
        }
        if (!canGainInfusionProgress(stack, weaponData)) {
            return Optional.empty();
        }
        RandomSource resolvedRandom = random != null ? random : RandomSource.create();
        double infusionValue = resolvedRandom.nextIntBetweenInclusive(INFUSION_GEM_MIN_VALUE, INFUSION_GEM_MAX_VALUE);
        return withAddedInfusionValue(stack, weaponData, infusionValue, resolvedRandom);
    }

    /**
     * Skips the progress requirement and rolls a new affix on any infusible weapon, resetting
     * progress to 0. Armor is not accepted here.
     */
    public static Optional<ArpgWeaponData> forceInfuseOnce(
        ItemStack stack,
        ArpgWeaponData weaponData,
        RandomSource random
    ) {
        if (!infusionEnabled()) {
            return Optional.empty();
        }
        if (!isInfusibleWeapon(stack, weaponData)) {
            return Optional.empty();
        }
        return rollInfusionAffix(
            stack,
            weaponData,
            random != null ? random : RandomSource.create(),
            shouldForceMaxRollInfusionAffix(stack)
        )
            .map(affix -> weaponData.withInfusionAffix(affix).withInfusionProgress(0.0D));
    }

    /**
     * Returns only the rolled affix at roll value 1.0. The caller must apply it, and no readiness
     * or infusibility check is made here.
     */
    public static Optional<ArpgAffixInstance> rollGuaranteedMaxInfusionAffix(
        ItemStack stack,
        ArpgWeaponData weaponData,
        RandomSource random
    ) {
        if (!infusionEnabled()) {
            return Optional.empty();
        }
        return rollInfusionAffix(
            stack,
            weaponData,
            random != null ? random : RandomSource.create(),
            true
        );
    }

    /**
     * Only fresh cursed items qualify: cursed quality, no affix and no positive progress. Such
     * items get a random head start in [0, 0.75).
     */
    public static ArpgWeaponData withRandomInitialCursedProgress(ArpgWeaponData weaponData, RandomSource random) {
        if (!infusionEnabled()) {
            return weaponData;
        }
        if (weaponData == null
            || weaponData.quality() != ArpgItemQuality.CURSED
            || weaponData.infusionAffix() != null
            || weaponData.infusionProgress() > 0.0D) {
            return weaponData;
        }

        RandomSource resolvedRandom = random != null ? random : RandomSource.create();
        return weaponData.withInfusionProgress(resolvedRandom.nextDouble() * 0.75D);
    }

    /**
     * Keeps the affix id and tier and draws a new roll in [0, 1). Unlike most methods here, it
     * does not check infusionEnabled.
     */
    public static ArpgWeaponData rerollInfusionAffixValue(ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData == null || weaponData.infusionAffix() == null) {
            return weaponData;
        }
        RandomSource resolvedRandom = random != null ? random : RandomSource.create();
        ArpgAffixInstance affix = weaponData.infusionAffix();
        return weaponData.withInfusionAffix(new ArpgAffixInstance(affix.affixId(), affix.tier(), resolvedRandom.nextFloat()));
    }

    /**
     * The affix definition must exist and apply to the stack before the helper's per-stack rule is
     * consulted.
     */
    public static boolean isInfusionAffixAllowedOnStack(ItemStack stack, String affixId) {
        if (stack == null || stack.isEmpty() || affixId == null || affixId.isBlank()) {
            return false;
        }
        Optional<ArpgAffixDefinition> definition = ArpgAffixes.getDefinition(affixId);
        if (definition.isEmpty() || !definition.get().appliesTo(stack)) {
            return false;
        }
        // Greatswords accept attack_speed as an infusion even where the helper's own rule would be
        // consulted otherwise.
        if ("attack_speed".equals(affixId) && ArpgCustomWeapons.isGreatsword(stack)) {
            return true;
        }
        return ArpgWeaponHelper.isAffixAllowedOnStack(stack, affixId);
    }

    /**
     * An item can gain progress when it has no affix yet, or has one and is below 1.0. Cursed
     * items outside the normal cycle stop gaining once they hold an affix.
     */
    private static boolean canGainInfusionProgress(ItemStack weaponStack, ArpgWeaponData weaponData) {
        if (!isInfusibleEquipment(weaponStack, weaponData)) {
            return false;
        }
        if (weaponData.quality() == ArpgItemQuality.CURSED
            && weaponData.infusionAffix() != null
            && !usesNormalInfusionCycle(weaponStack, weaponData)) {
            return false;
        }
        return weaponData.infusionAffix() == null || weaponData.infusionProgress() < READY_PROGRESS;
    }

    /**
     * Called once progress reaches 1.0. An existing affix caps progress at exactly 1.0 so it waits
     * for a refresh, and any overflow is dropped.
     */
    private static ArpgWeaponData resolveReadyInfusion(ItemStack stack, ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData.infusionAffix() != null) {
            return weaponData.withInfusionProgress(READY_PROGRESS);
        }

        Optional<ArpgAffixInstance> rolledAffix = rollInfusionAffix(
            stack,
            weaponData,
            random,
            shouldForceMaxRollInfusionAffix(stack)
        );
        // If no candidate fits, progress is held at 1.0 with no affix, so every later award
        // retries the roll.
        return rolledAffix
            .map(affix -> weaponData.withInfusionAffix(affix).withInfusionProgress(0.0D))
            .orElseGet(() -> weaponData.withInfusionProgress(READY_PROGRESS));
    }

    private static Optional<ArpgWeaponData> withAddedInfusionValue(
        ItemStack stack,
        ArpgWeaponData weaponData,
        double infusionValue,
        RandomSource random
    ) {
        if (weaponData == null) {
            return Optional.empty();
        }
        // Example: an unaffixed diamond sword needs 400, so a value of 3.6 adds 0.009 progress.
        double requiredValue = requiredInfusionValue(stack, weaponData);
        // A zero or negative value yields empty, so callers report nothing awarded.
        if (requiredValue <= 0.0D || infusionValue <= 0.0D) {
            return Optional.empty();
        }
        ArpgWeaponData updatedData = weaponData.withInfusionProgress(weaponData.infusionProgress() + infusionValue / requiredValue);
        if (updatedData.infusionProgress() >= READY_PROGRESS) {
            updatedData = resolveReadyInfusion(stack, updatedData, random);
        }
        return Optional.of(updatedData);
    }

    private static Optional<ArpgAffixInstance> rollInfusionAffix(
        ItemStack stack,
        ArpgWeaponData weaponData,
        RandomSource random,
        boolean forceMaxRoll
    ) {
        // Random draws happen in a fixed order: group, then member, then roll value unless a max
        // roll is forced.
        return rollInfusionAffixId(stack, weaponData, random)
            .map(affixId -> new ArpgAffixInstance(
                affixId,
                infusionTier(stack),
                forceMaxRoll ? 1.0F : random.nextFloat()
            ));
    }

    private static Optional<String> rollInfusionAffixId(ItemStack stack, ArpgWeaponData weaponData, RandomSource random) {
        if (stack == null || stack.isEmpty() || random == null) {
            return Optional.empty();
        }

        // Selection is two-stage, uniform over groups and then within the chosen group. Example:
        // with five single groups plus the three-member slayer group, each slayer affix has a 1/6
        // × 1/3 = 1/18 chance.
        List<List<String>> candidateGroups = new ArrayList<>();
        // The list includes the current infusion affix, so a refresh checks conflicts and
        // requirements against it too.
        List<ArpgAffixInstance> existingAffixes = collectExistingAffixes(weaponData);
        ArpgAffixTier tier = infusionTier(stack);
        if (ArpgWeaponHelper.isAffixableArmor(stack)) {
            for (String affixId : ARMOR_INFUSION_AFFIXES) {
                if (supportsInfusionTier(stack, affixId, tier)) {
                    candidateGroups.add(List.of(affixId));
                }
            }
        } else {
            // Elemental candidates come first and are restricted to the stack's strongest element
            // when it already has one.
            for (String affixId : elementalInfusionCandidates(stack)) {
                addInfusionCandidateGroup(candidateGroups, stack, tier, existingAffixes, List.of(affixId));
            }
            for (String affixId : WEAPON_INFUSION_AFFIXES) {
                addInfusionCandidateGroup(candidateGroups, stack, tier, existingAffixes, List.of(affixId));
            }
            addInfusionCandidateGroup(candidateGroups, stack, tier, existingAffixes, SLAYER_INFUSION_AFFIXES);
            addInfusionCandidateGroup(candidateGroups, stack, tier, existingAffixes, BLESSING_INFUSION_AFFIXES);
        }
        if (candidateGroups.isEmpty()) {
            return Optional.empty();
        }
        List<String> group = candidateGroups.get(random.nextInt(candidateGroups.size()));
        return Optional.of(group.get(random.nextInt(group.size())));
    }

    /**
     * Armor infusions roll at T3 and weapon infusions at T2. Candidates must support that tier.
     */
    private static ArpgAffixTier infusionTier(ItemStack stack) {
        return ArpgWeaponHelper.isAffixableArmor(stack) ? ArpgAffixTier.T3 : ArpgAffixTier.T2;
    }

    private static boolean supportsInfusionTier(ItemStack stack, String affixId, ArpgAffixTier tier) {
        if (!isInfusionAffixAllowedOnStack(stack, affixId)) {
            return false;
        }
        return ArpgAffixes.getDefinition(affixId)
            .filter(definition -> definition.supportsTier(tier))
            .isPresent();
    }

    private static void addInfusionCandidateGroup(
        List<List<String>> candidateGroups,
        ItemStack stack,
        ArpgAffixTier tier,
        List<ArpgAffixInstance> existingAffixes,
        List<String> affixIds
    ) {
        // Groups that end up empty are dropped, so an unusable group never takes a selection slot.
        List<String> candidates = affixIds.stream()
            .filter(affixId -> supportsWeaponInfusionAffix(stack, affixId, tier, existingAffixes))
            .toList();
        if (!candidates.isEmpty()) {
            candidateGroups.add(candidates);
        }
    }

    private static boolean supportsWeaponInfusionAffix(
        ItemStack stack,
        String affixId,
        ArpgAffixTier tier,
        List<ArpgAffixInstance> existingAffixes
    ) {
        // All three conditions must hold, except that the conflict check is skipped for ids listed
        // in ignoresWeaponInfusionConflicts.
        return supportsInfusionTier(stack, affixId, tier)
            && ArpgAffixes.additionalRollRequirementsMet(affixId, stack, existingAffixes)
            && (ignoresWeaponInfusionConflicts(affixId) || !ArpgAffixes.conflictsWithExisting(affixId, existingAffixes));
    }

    /**
     * Lists the same seven ids as the slayer and blessing groups. A new id added to those groups
     * must also be added here to skip conflict checks.
     */
    private static boolean ignoresWeaponInfusionConflicts(String affixId) {
        return "undead_damage".equals(affixId)
            || "human_damage".equals(affixId)
            || "giant_damage".equals(affixId)
            || "sun_blessing_percent".equals(affixId)
            || "shadow_blessing_percent".equals(affixId)
            || "storm_blessing_percent".equals(affixId)
            || "otherworld_blessing_percent".equals(affixId);
    }

    /**
     * Gathers every affix slot on the data: regular, legendary, fixed, sealed fixed, unique,
     * cursed and infusion. Null slots are skipped.
     */
    private static List<ArpgAffixInstance> collectExistingAffixes(ArpgWeaponData weaponData) {
        if (weaponData == null) {
            return List.of();
        }
        List<ArpgAffixInstance> affixes = new ArrayList<>();
        affixes.addAll(weaponData.affixes());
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
        if (weaponData.infusionAffix() != null) {
            affixes.add(weaponData.infusionAffix());
        }
        return affixes;
    }

    /**
     * With no elemental damage on the stack, all four elements are offered, each as its own group.
     */
    private static List<String> elementalInfusionCandidates(ItemStack stack) {
        Optional<String> highestElement = highestElementalDamageAffixId(stack);
        if (highestElement.isPresent()) {
            return List.of(highestElement.get());
        }

        return List.of("fire_damage", "ice_damage", "lightning_damage", "holy_damage");
    }

    private static Optional<String> highestElementalDamageAffixId(ItemStack stack) {
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        double fireDamage = stats.fireDamage();
        double iceDamage = stats.iceDamage();
        double lightningDamage = stats.lightningDamage();
        double holyDamage = stats.holyDamage();
        // Ties resolve by the order of the checks below: fire, then ice, then lightning, then
        // holy. Example: fire 0, ice 4, lightning 4 gives ice_damage.
        double highest = Math.max(Math.max(fireDamage, iceDamage), Math.max(lightningDamage, holyDamage));
        if (highest <= 0.0D) {
            return Optional.empty();
        }
        if (fireDamage >= highest) {
            return Optional.of("fire_damage");
        }
        if (iceDamage >= highest) {
            return Optional.of("ice_damage");
        }
        if (lightningDamage >= highest) {
            return Optional.of("lightning_damage");
        }
        return Optional.of("holy_damage");
    }

    /**
     * Example: diamond armor needs 400 × 0.5 = 200, and only 100 once it holds an infusion affix.
     */
    private static double requiredInfusionValue(ItemStack stack, ArpgWeaponData weaponData) {
        double baseValue = baseInfusionCapacity(stack);
        double requiredValue;
        if (ArpgWeaponHelper.isAffixableArmor(stack)) {
            requiredValue = baseValue * ARMOR_REQUIRED_MULTIPLIER;
        } else {
            // Cursed weapons in the normal cycle keep the full base value; other cursed weapons
            // pay half.
            requiredValue = weaponData != null && weaponData.quality() == ArpgItemQuality.CURSED
                ? usesNormalInfusionCycle(stack, weaponData) ? baseValue : baseValue * CURSED_REQUIRED_MULTIPLIER
                : baseValue;
        }
        // The repeat discount stacks with the armor and cursed discounts.
        if (weaponData != null && weaponData.infusionAffix() != null) {
            requiredValue *= REPEAT_INFUSION_REQUIRED_MULTIPLIER;
        }
        return requiredValue;
    }

    /**
     * True only for cursed, rune-variant stacks that ArpgRuneCursedService reports as nature
     * runes.
     */
    private static boolean usesNormalInfusionCycle(ItemStack stack, ArpgWeaponData weaponData) {
        return weaponData != null
            && weaponData.quality() == ArpgItemQuality.CURSED
            && weaponData.cursedVariant() == ArpgCursedVariant.RUNE
            && ArpgRuneCursedService.isNatureRune(stack);
    }

    private static boolean shouldForceMaxRollInfusionAffix(ItemStack stack) {
        return ArpgRuneCursedService.isNatureRune(stack);
    }

    /**
     * The capacity depends on the registry path prefix of the item. Example: "diamond_sword" gives
     * 400, "golden_helmet" gives 100, and unmatched paths give 200.
     */
    private static double baseInfusionCapacity(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 200.0D;
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = itemId.getPath();
        if (path.startsWith("wooden_") || path.startsWith("stone_") || path.startsWith("golden_")
            || path.startsWith("leather_") || path.startsWith("chainmail_")) {
            return 100.0D;
        }
        if (path.startsWith("copper_") || path.startsWith("iron_")) {
            return 200.0D;
        }
        if (path.startsWith("diamond_") || path.startsWith("netherite_")) {
            return 400.0D;
        }
        return 200.0D;
    }

    private static double computeKillBaseValue(int monsterLevel, int eliteAffixCount) {
        // Negative levels and elite counts are clamped to zero, so the base value is always at
        // least 1.0.
        double levelMultiplier = 1.0D + Math.max(0, monsterLevel) * 0.02D;
        double eliteMultiplier = 1.0D + Math.max(0, eliteAffixCount);
        return levelMultiplier * eliteMultiplier;
    }

    private static double randomProgressMultiplier(RandomSource random) {
        // Returns a value in [0.5, 1.5), averaging 1.0.
        return 0.5D + random.nextDouble();
    }

    private static double sanitizeSourceMultiplier(double sourceMultiplier) {
        // NaN and infinite multipliers fall back to neutral 1.0. Negative multipliers become 0,
        // which makes the award return false.
        if (!Double.isFinite(sourceMultiplier)) {
            return 1.0D;
        }
        return Math.max(0.0D, sourceMultiplier);
    }
}
