/*
 * Assigns, reads and presents special weapon variants. Each variant is a fixed definition tied to
 * one weapon family, and a stack stores only the variant's id string in the SPECIAL_WEAPON_VARIANT
 * component. Stats, implicit adjustment, tooltips and names read that id through currentVariant.
 * currentVariant ignores the id unless it resolves in VARIANTS_BY_ID to a definition whose family
 * matches the stack's own family. Random rolls, applyVariant and previews are what write the id.
 * Material reforging separately moves a weapon's data onto a plain base weapon of the same family
 * and a higher material rank.
 */
package com.callavio.item;

import com.callavio.RuneforgedTextCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ArpgSpecialWeaponVariantService {
    public static final int SPECIAL_NAME_COLOR = 5635925;
    /**
     * Percent chances given to maybeApplyRandomVariant, which divides them by 100 and compares the
     * result with nextDouble. The monster chance grows by the elite bonus for each elite affix, so
     * three affixes give 10 + 3 × 2.5 = 17.5 percent.
     */
    private static final double BASE_MONSTER_VARIANT_CHANCE_PERCENT = 10.0D;
    private static final double NON_CRAFT_VARIANT_CHANCE_PERCENT = 5.0D;
    private static final double TREASURE_VARIANT_CHANCE_PERCENT = 25.0D;
    private static final double ELITE_AFFIX_BONUS_CHANCE_PERCENT = 2.5D;
    /**
     * The pattern prints at most two decimals and drops trailing zeros, so 0.25 prints "0.25" and
     * 1.0 prints "1". DecimalFormat is not thread-safe, which is why formatSignedValue locks on
     * this shared instance.
     */
    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("0.##");
    /**
     * Attack speed of a freshly built default player attribute set, computed once at class load.
     * It is the starting value that mainhand modifiers are applied to in baseAttackSpeed, and the
     * fallback when a stack has no modifiers.
     */
    private static final double PLAYER_BASE_ATTACK_SPEED = Player.createAttributes().build().getValue(Attributes.ATTACK_SPEED);
    /**
     * Static fields initialise top to bottom, so this table must be declared before
     * VARIANTS_BY_FAMILY. The family index is derived from this map and would receive null if the
     * two declarations were swapped.
     */
    private static final Map<String, VariantDefinition> VARIANTS_BY_ID = buildVariantsById();
    private static final Map<WeaponFamily, List<VariantDefinition>> VARIANTS_BY_FAMILY = buildVariantsByFamily(VARIANTS_BY_ID);

    /**
     * Holds only static helpers and tables, so it is never instantiated.
     */
    private ArpgSpecialWeaponVariantService() {
    }

    /**
     * A stored id counts only when it resolves to a definition of the stack's own family. A stale
     * id, or one left on an item of another family, reads as no variant here and in every other
     * getter built on currentVariant.
     */
    public static boolean hasVariant(ItemStack stack) {
        return currentVariant(stack).isPresent();
    }

    public static Optional<String> currentVariantId(ItemStack stack) {
        return currentVariant(stack).map(VariantDefinition::id);
    }

    public static Optional<String> currentMaterialId(ItemStack stack) {
        return ArpgMaterialUpgradeService.currentMaterialId(stack);
    }

    /**
     * Returns 0.0 when there is no variant. Definitions supply deltas such as +0.1 for
     * short_dagger, +0.15 for great_scythe, -0.1 for great_blade and -0.05 for hand_axe.
     */
    public static double affixStrengthDelta(ItemStack stack) {
        return currentVariant(stack).map(VariantDefinition::affixStrengthDelta).orElse(0.0D);
    }

    /**
     * Returns null, not zero, both when there is no variant and when the definition sets no
     * override, so callers must null-check. Of the registered definitions, only short_scythe sets
     * one, with a value of 1.0.
     */
    public static Double physicalAffixStrengthOverride(ItemStack stack) {
        return currentVariant(stack).map(VariantDefinition::physicalAffixStrengthOverride).orElse(null);
    }

    /**
     * Returns null to mean "not applicable": an empty stack, a stack outside the SPEARS tag, or a
     * spear without a valid variant. Otherwise the result is the summed ATTACK_RANGE_FLAT bonus:
     * 1.5 for halberd, 1.0 for holy_spear and 0.5 for short_spear.
     */
    public static Double spearAttackRangeBonus(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(ArpgItemTags.SPEARS) || currentVariant(stack).isEmpty()) {
            return null;
        }

        return stats(stack).attackRange();
    }

    /**
     * True when the current variant zeroes the base ATTACK_RANGE implicit. Among the registered
     * definitions, that is every spear variant plus heavy_rapier, dueling_rapier, poison_dagger
     * and short_dagger.
     */
    public static boolean replacesAttackRange(ItemStack stack) {
        return currentVariant(stack).map(variant -> variant.replacedImplicits().contains(ImplicitType.ATTACK_RANGE)).orElse(false);
    }

    public static boolean canReforgeMaterial(ItemStack weaponStack, ItemStack baseStack) {
        return resolveMaterialReforgeTargetItem(weaponStack, baseStack).isPresent();
    }

    /**
     * Same check as canReforgeMaterial, but it also requires the source to carry a variant that is
     * valid for its family.
     */
    public static boolean canReforgeVariantMaterial(ItemStack variantStack, ItemStack baseStack) {
        return currentVariant(variantStack).isPresent() && canReforgeMaterial(variantStack, baseStack);
    }

    /**
     * Builds the reforged stack without changing either input. The rules for which pairs qualify
     * live in resolveMaterialReforgeTargetItem.
     */
    public static Optional<ItemStack> createMaterialReforgedResult(ItemStack weaponStack, ItemStack baseStack) {
        Optional<Item> targetItem = resolveMaterialReforgeTargetItem(weaponStack, baseStack);
        if (targetItem.isEmpty()) {
            return Optional.empty();
        }

        // transmuteCopy moves the weapon stack's component changes, including its variant id and
        // any custom name, onto the target item as a single stack.
        ItemStack resultStack = weaponStack.transmuteCopy(targetItem.get(), 1);
        // This must run after the transmute so that the base weapon's max damage and current
        // damage replace whatever durability values came over from the source weapon.
        copyDurabilityState(baseStack, resultStack);
        // When the source carries weapon data, that data is written onto the result explicitly.
        // Otherwise any ARPG data still present on the copy is cleared, so the result never keeps
        // partial data.
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(weaponStack);
        if (weaponData != null) {
            ArpgWeaponHelper.setWeaponData(resultStack, weaponData);
        } else {
            ArpgWeaponHelper.clearArpgData(resultStack);
        }
        return Optional.of(resultStack);
    }

    /**
     * Lists the ids of every definition for the stack's family. The order follows
     * VARIANTS_BY_FAMILY, which is grouped from HashMap iteration, so it is not the registration
     * order. Bows, crossbows and OTHER have no definitions and yield an empty list.
     */
    public static List<String> variantIdsFor(ItemStack stack) {
        List<VariantDefinition> variants = variantsFor(stack);
        if (variants.isEmpty()) {
            return List.of();
        }

        java.util.ArrayList<String> ids = new java.util.ArrayList<>(variants.size());
        for (VariantDefinition variant : variants) {
            ids.add(variant.id());
        }
        return List.copyOf(ids);
    }

    /**
     * Overwrites any existing variant and does not check eligibility such as stack count or
     * material. It fails on a blank or unknown id, or on a family mismatch; for example, "halberd"
     * on a sword returns false and leaves the stack unchanged.
     */
    public static boolean applyVariant(ItemStack stack, String variantId) {
        if (stack == null || stack.isEmpty() || variantId == null || variantId.isBlank()) {
            return false;
        }

        VariantDefinition definition = VARIANTS_BY_ID.get(variantId);
        if (definition == null || definition.family() != weaponFamily(stack)) {
            return false;
        }

        // The custom name is dropped so that the generated name, which includes the material and
        // the variant, is what shows after the change.
        stack.remove(DataComponents.CUSTOM_NAME);
        stack.set(ArpgDataComponents.SPECIAL_WEAPON_VARIANT, definition.id());
        return true;
    }

    /**
     * Returns one detached copy per variant of the family, in family-list order. Each copy has
     * count 1, no custom name, and exactly one variant id. The base stack itself is never
     * modified.
     */
    public static List<ItemStack> previewVariantWeapons(ItemStack baseStack) {
        if (!isEligibleVariantWeapon(baseStack)) {
            return List.of();
        }

        List<VariantDefinition> variants = variantsFor(baseStack);
        List<ItemStack> previewStacks = new java.util.ArrayList<>(variants.size());
        for (VariantDefinition variant : variants) {
            ItemStack preview = baseStack.copy();
            preview.setCount(1);
            preview.remove(DataComponents.CUSTOM_NAME);
            preview.remove(ArpgDataComponents.SPECIAL_WEAPON_VARIANT);
            preview.set(ArpgDataComponents.SPECIAL_WEAPON_VARIANT, variant.id());
            previewStacks.add(preview);
        }
        return List.copyOf(previewStacks);
    }

    /**
     * Eligible means a single affixable item with a recognised material (a custom weapon, or a
     * sword, axe or spear path for one of the seven materials) whose family has at least one
     * definition. Bows and crossbows therefore always fail.
     */
    public static boolean isEligibleVariantWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.getCount() != 1 || !ArpgWeaponHelper.isAffixableWeapon(stack)) {
            return false;
        }

        return materialId(stack).isPresent() && !variantsFor(stack).isEmpty();
    }

    public static boolean maybeApplyMonsterVariant(ItemStack stack, RandomSource random, int eliteAffixCount) {
        // A negative elite count is clamped to zero, so the chance never drops below the 10
        // percent base.
        double chancePercent = BASE_MONSTER_VARIANT_CHANCE_PERCENT + Math.max(0, eliteAffixCount) * ELITE_AFFIX_BONUS_CHANCE_PERCENT;
        return maybeApplyRandomVariant(stack, random, chancePercent);
    }

    public static boolean maybeApplyNonCraftVariant(ItemStack stack, RandomSource random) {
        return maybeApplyRandomVariant(stack, random, NON_CRAFT_VARIANT_CHANCE_PERCENT);
    }

    public static boolean maybeApplyTreasureVariant(ItemStack stack, RandomSource random) {
        return maybeApplyRandomVariant(stack, random, TREASURE_VARIANT_CHANCE_PERCENT);
    }

    /**
     * A null base is treated as the all-zero eight-value record. Each implicit that the variant
     * replaces is zeroed and the rest pass through unchanged; knockback distance has no
     * ImplicitType, so no variant can zero it. For example, longsword zeroes only the critical
     * strike chance.
     */
    public static ArpgCustomWeapons.ImplicitBonuses adjustImplicitBonuses(ItemStack stack, ArpgCustomWeapons.ImplicitBonuses baseBonuses) {
        ArpgCustomWeapons.ImplicitBonuses bonuses = baseBonuses == null
                ? new ArpgCustomWeapons.ImplicitBonuses(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D)
                : baseBonuses;
        Optional<VariantDefinition> variant = currentVariant(stack);
        if (variant.isEmpty()) {
            return bonuses;
        }

        EnumSet<ImplicitType> replaced = variant.get().replacedImplicits();
        return new ArpgCustomWeapons.ImplicitBonuses(
                replaced.contains(ImplicitType.CRITICAL_STRIKE_CHANCE) ? 0.0D : bonuses.criticalStrikeChancePercent(),
                replaced.contains(ImplicitType.RETREAT_DISTANCE) ? 0.0D : bonuses.retreatDistance(),
                replaced.contains(ImplicitType.SWEEPING_DAMAGE) ? 0.0D : bonuses.sweepingDamagePercent(),
                replaced.contains(ImplicitType.LEAP_ATTACK_DAMAGE) ? 0.0D : bonuses.leapAttackDamagePercent(),
                replaced.contains(ImplicitType.DASH_ATTACK_DAMAGE) ? 0.0D : bonuses.dashAttackDamagePercent(),
                replaced.contains(ImplicitType.ATTACK_RANGE) ? 0.0D : bonuses.attackRange(),
                replaced.contains(ImplicitType.ELEMENTAL_DAMAGE) ? 0.0D : bonuses.elementalDamagePercent(),
                bonuses.knockbackDistancePercent()
        );
    }

    /**
     * Each bonus type is summed separately, including hidden bonuses, because hidden only affects
     * tooltips. For example, broadsword yields physicalDamageFlat 1.0, attackRange -0.25 and
     * knockbackDistancePercent -25. With no valid variant, the shared all-zero EMPTY is returned.
     */
    public static VariantStats stats(ItemStack stack) {
        Optional<VariantDefinition> variant = currentVariant(stack);
        if (variant.isEmpty()) {
            return VariantStats.EMPTY;
        }

        double physicalDamageFlat = 0.0D;
        double physicalDamagePercent = 0.0D;
        double finalPhysicalDamagePercent = 0.0D;
        double attackSpeedFlat = 0.0D;
        double attackRange = 0.0D;
        double leapAttackDamagePercent = 0.0D;
        double dashAttackDamagePercent = 0.0D;
        double sweepingDamagePercent = 0.0D;
        double elementalDamagePercent = 0.0D;
        double knockbackDistancePercent = 0.0D;
        double physicalAsHolyPercent = 0.0D;
        double singleWieldDamagePercent = 0.0D;
        double ignoreArmorFlat = 0.0D;
        double durabilityPercent = 0.0D;
        // The switch handles every BonusType constant. Summing means that two bonuses of the same
        // type in one definition would add together.
        for (VariantBonus bonus : variant.get().bonuses()) {
            switch (bonus.type()) {
                case PHYSICAL_DAMAGE_FLAT -> physicalDamageFlat += bonus.value();
                case PHYSICAL_DAMAGE_PERCENT -> physicalDamagePercent += bonus.value();
                case FINAL_PHYSICAL_DAMAGE_PERCENT -> finalPhysicalDamagePercent += bonus.value();
                case BASE_ATTACK_SPEED_FLAT -> attackSpeedFlat += bonus.value();
                case ATTACK_RANGE_FLAT -> attackRange += bonus.value();
                case LEAP_ATTACK_DAMAGE_PERCENT -> leapAttackDamagePercent += bonus.value();
                case DASH_ATTACK_DAMAGE_PERCENT -> dashAttackDamagePercent += bonus.value();
                case SWEEPING_DAMAGE_PERCENT -> sweepingDamagePercent += bonus.value();
                case ELEMENTAL_DAMAGE_PERCENT -> elementalDamagePercent += bonus.value();
                case KNOCKBACK_DISTANCE_PERCENT -> knockbackDistancePercent += bonus.value();
                case PHYSICAL_AS_HOLY_PERCENT -> physicalAsHolyPercent += bonus.value();
                case SINGLE_WIELD_DAMAGE_PERCENT -> singleWieldDamagePercent += bonus.value();
                case IGNORE_ARMOR_FLAT -> ignoreArmorFlat += bonus.value();
                case DURABILITY_PERCENT -> durabilityPercent += bonus.value();
            }
        }
        // The halberd attack-speed correction depends on the stack's own modifiers, so it is
        // applied after the summed bonuses rather than stored as a fixed bonus.
        attackSpeedFlat = resolveAttackSpeedFlat(stack, variant.get(), attackSpeedFlat);
        return new VariantStats(physicalDamageFlat, physicalDamagePercent, finalPhysicalDamagePercent, attackSpeedFlat, attackRange, leapAttackDamagePercent,
                dashAttackDamagePercent, sweepingDamagePercent, elementalDamagePercent, knockbackDistancePercent, physicalAsHolyPercent,
                singleWieldDamagePercent, ignoreArmorFlat, durabilityPercent);
    }

    /**
     * Each visible bonus becomes a line made of its signed value, a space and its label, in white
     * and non-italic. Longsword, for example, gives "+0.25 Attack Range" and "-0.1 Base Attack
     * Speed". Every knockback bonus in the table is hidden and never shown, and the computed
     * halberd speed shift has no line either.
     */
    public static List<Component> buildVisibleTooltipLines(ItemStack stack) {
        Optional<VariantDefinition> variant = currentVariant(stack);
        if (variant.isEmpty()) {
            return List.of();
        }

        List<Component> lines = new java.util.ArrayList<>();
        for (VariantBonus bonus : variant.get().bonuses()) {
            if (bonus.hidden()) {
                continue;
            }

            lines.add(Component.literal(formatBonusValue(bonus) + " ")
                    .append(bonusLabel(bonus.type()))
                    .withStyle(style -> style.withColor(0xFFFFFF).withItalic(false)));
        }
        return List.copyOf(lines);
    }

    /**
     * A custom name takes priority, but it may be rebuilt from current data in
     * resolveCustomDisplayName. Without one, the name is the material prefix plus the variant name
     * when a variant applies; otherwise it is the given default.
     */
    public static MutableComponent resolveHoverDisplayName(ItemStack stack, Component defaultName) {
        if (stack == null || stack.isEmpty()) {
            return defaultName == null ? Component.empty() : defaultName.copy();
        }

        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        if (customName != null) {
            return resolveCustomDisplayName(stack, customName);
        }

        return resolveBaseDisplayName(stack, defaultName);
    }

    /**
     * Unlike resolveHoverDisplayName, this ignores any custom name and always builds the name from
     * the base item and variant.
     */
    public static MutableComponent resolveGeneratedDisplayName(ItemStack stack, Component defaultName) {
        if (stack == null || stack.isEmpty()) {
            return defaultName == null ? Component.empty() : defaultName.copy();
        }
        return resolveBaseDisplayName(stack, defaultName);
    }

    /**
     * Same flow as resolveHoverDisplayName, but the item's own name serves as the default.
     */
    public static MutableComponent currentDisplayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Component.empty();
        }

        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        if (customName != null) {
            return resolveCustomDisplayName(stack, customName);
        }

        return resolveBaseDisplayName(stack, stack.getItem().getName(stack));
    }

    /**
     * Appends the variant after the plain item name, for example "Iron Sword / Longsword". Without
     * a valid variant, only the item name is returned.
     */
    public static MutableComponent referenceTableLabel(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Component.empty();
        }

        MutableComponent baseName = stack.getItem().getName(stack).copy();
        Optional<VariantDefinition> variant = currentVariant(stack);
        if (variant.isEmpty()) {
            return baseName;
        }

        return baseName.append(Component.literal(" / ")).append(variantNameComponent(variant.get()));
    }

    /**
     * Produces the trailing word used by the rune and transmutation names: the variant name when
     * one applies, otherwise the family name. For example, a bow without a variant gives "Bow",
     * and an unrecognised item gives "Weapon".
     */
    public static MutableComponent runeSuffixName(ItemStack stack) {
        Optional<VariantDefinition> variant = currentVariant(stack);
        if (variant.isPresent()) {
            return variantNameComponent(variant.get());
        }

        return familyDisplayName(weaponFamily(stack));
    }

    /**
     * A custom name built from generated translation parts is rebuilt from the stack's current
     * data, so it follows later changes to the variant or material. The checks run in a fixed
     * order and the first match wins. If the rebuild finds no matching data, the normalized stored
     * name is kept.
     */
    private static MutableComponent resolveCustomDisplayName(ItemStack stack, Component customName) {
        MutableComponent normalized = RuneforgedTextCompat.normalizeLegacyTranslations(customName);
        if (containsTranslationKey(normalized, key -> key.equals("tooltip.runeforged.name_prefix.alien"))) {
            return generatedAlienDisplayName(stack).orElse(normalized);
        }
        if (containsTranslationKey(normalized, key -> key.startsWith("item.runeforged.transmutation."))) {
            return generatedTransmutationDisplayName(stack).orElse(normalized);
        }
        if (containsTranslationKey(normalized, key -> key.startsWith("item.runeforged.rune_cursed."))) {
            return generatedRuneDisplayName(stack).orElse(normalized);
        }
        if (containsTranslationKey(normalized, key -> key.startsWith("tooltip.runeforged.weapon_family."))) {
            return generatedTransmutationDisplayName(stack).orElse(normalized);
        }
        return normalized;
    }

    /**
     * Applies only to cursed weapon data with the ALIEN cursed variant. The result is "Alien "
     * followed by the full generated name, which may itself be a rune, transmutation or base name.
     */
    private static Optional<MutableComponent> generatedAlienDisplayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        if (weaponData == null
                || weaponData.quality() != ArpgItemQuality.CURSED
                || weaponData.cursedVariant() != ArpgCursedVariant.ALIEN) {
            return Optional.empty();
        }
        return Optional.of(Component.empty()
                .append(Component.translatableWithFallback("tooltip.runeforged.name_prefix.alien", "Alien "))
                .append(generatedDisplayNameWithoutCustomName(stack)));
    }

    /**
     * Empty when there is no current transmutation. Otherwise the result is the transmutation's
     * plain name followed by the variant or family suffix from runeSuffixName.
     */
    private static Optional<MutableComponent> generatedTransmutationDisplayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        return ArpgWeaponTransmutationService.current(ArpgWeaponHelper.peekWeaponData(stack))
                .map(transmutation -> Component.empty()
                        .append(ArpgWeaponTransmutationService.plainDisplayName(transmutation))
                        .append(runeSuffixName(stack)));
    }

    /**
     * Requires cursed weapon data and a non-blank rune archetype. The archetype id is appended to
     * the key prefix, and the fallback text comes from runeArchetypeFallback.
     */
    private static Optional<MutableComponent> generatedRuneDisplayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        String archetypeId = stack.get(ArpgDataComponents.RUNE_ARCHETYPE);
        if (weaponData == null || weaponData.quality() != ArpgItemQuality.CURSED || archetypeId == null || archetypeId.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(Component.empty()
                .append(Component.translatableWithFallback(
                        "item.runeforged.rune_cursed." + archetypeId,
                        runeArchetypeFallback(archetypeId)
                ))
                .append(runeSuffixName(stack)));
    }

    /**
     * The rune name takes priority over the transmutation name, and the transmutation name over
     * the material-and-variant base name. Any custom name on the stack is ignored.
     */
    public static MutableComponent generatedDisplayNameWithoutCustomName(ItemStack stack) {
        Optional<MutableComponent> runeName = generatedRuneDisplayName(stack);
        if (runeName.isPresent()) {
            return runeName.get();
        }
        Optional<MutableComponent> transmutationName = generatedTransmutationDisplayName(stack);
        if (transmutationName.isPresent()) {
            return transmutationName.get();
        }
        return resolveBaseDisplayName(stack, stack.getItem().getName(stack));
    }

    /**
     * Known archetype ids get a capitalised fallback. Any other id is returned as it is, so the
     * fallback is never empty for a non-blank id.
     */
    private static String runeArchetypeFallback(String archetypeId) {
        return switch (archetypeId) {
            case "foundation" -> "Foundation";
            case "military" -> "Military";
            case "molten" -> "Molten";
            case "purification" -> "Purification";
            case "resonance" -> "Resonance";
            case "bloodthirst" -> "Bloodthirst";
            case "ancient" -> "Ancient";
            case "nature" -> "Nature";
            default -> archetypeId;
        };
    }

    /**
     * Searches depth-first for a matching key. It tests the node's own key after legacy-key
     * normalisation, then any translation arguments that are Components, then all siblings.
     * Literal text and non-Component arguments never match, and a null component or predicate
     * gives false.
     */
    private static boolean containsTranslationKey(Component component, Predicate<String> predicate) {
        if (component == null || predicate == null) {
            return false;
        }
        if (component.getContents() instanceof TranslatableContents translatableContents) {
            String key = translatableContents.getKey();
            if (predicate.test(RuneforgedTextCompat.normalizeLegacyTranslationKey(key))) {
                return true;
            }
            for (Object argument : translatableContents.getArgs()) {
                if (argument instanceof Component nestedComponent && containsTranslationKey(nestedComponent, predicate)) {
                    return true;
                }
            }
        }
        for (Component sibling : component.getSiblings()) {
            if (containsTranslationKey(sibling, predicate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no valid variant, the result is a copy of the default name. With a variant but no
     * recognised material, the default name wins and the variant name is used only when the
     * default is null. Otherwise the material prefix "Iron " and the variant name combine into
     * "Iron Longsword".
     */
    private static MutableComponent resolveBaseDisplayName(ItemStack stack, Component defaultName) {
        Optional<VariantDefinition> variant = currentVariant(stack);
        if (variant.isEmpty()) {
            return defaultName == null ? Component.empty() : defaultName.copy();
        }

        Optional<String> materialId = materialId(stack);
        if (materialId.isEmpty()) {
            return defaultName == null ? variantNameComponent(variant.get()) : defaultName.copy();
        }

        return Component.empty()
                .append(materialDisplayName(materialId.get()))
                .append(variantNameComponent(variant.get()));
    }

    /**
     * Any stored variant id, including a stale one that currentVariant would ignore, blocks a new
     * roll. A roll succeeds when nextDouble is below chance/100; at 25 percent, for example, only
     * draws under 0.25 pass. The winning variant is then picked uniformly from the family list.
     */
    private static boolean maybeApplyRandomVariant(ItemStack stack, RandomSource random, double chancePercent) {
        if (!isEligibleVariantWeapon(stack) || random == null || stack.get(ArpgDataComponents.SPECIAL_WEAPON_VARIANT) != null) {
            return false;
        }

        List<VariantDefinition> variants = variantsFor(stack);
        if (variants.isEmpty() || random.nextDouble() >= chancePercent / 100.0D) {
            return false;
        }

        VariantDefinition chosen = variants.get(random.nextInt(variants.size()));
        stack.set(ArpgDataComponents.SPECIAL_WEAPON_VARIANT, chosen.id());
        return true;
    }

    /**
     * The family check keeps an id that was written on one kind of weapon from taking effect on
     * another.
     */
    private static Optional<VariantDefinition> currentVariant(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }

        String variantId = stack.get(ArpgDataComponents.SPECIAL_WEAPON_VARIANT);
        if (variantId == null || variantId.isBlank()) {
            return Optional.empty();
        }

        VariantDefinition definition = VARIANTS_BY_ID.get(variantId);
        return definition == null || definition.family() != weaponFamily(stack) ? Optional.empty() : Optional.of(definition);
    }

    /**
     * Families without any definition map to an empty list rather than null.
     */
    private static List<VariantDefinition> variantsFor(ItemStack stack) {
        return VARIANTS_BY_FAMILY.getOrDefault(weaponFamily(stack), List.of());
    }

    /**
     * The source must be a non-cursed, affixable, single weapon with a known material, and the
     * base must be a plain common weapon of the same family. The target material must rank
     * strictly higher. For example, iron (3) onto diamond (4) qualifies, while diamond onto iron,
     * or wooden onto golden (both rank 0), does not.
     */
    private static Optional<Item> resolveMaterialReforgeTargetItem(ItemStack weaponStack, ItemStack baseStack) {
        if (!isMaterialReforgeSource(weaponStack) || !isPlainBaseWeapon(baseStack)) {
            return Optional.empty();
        }

        WeaponFamily family = weaponFamily(weaponStack);
        if (family == WeaponFamily.OTHER || family != weaponFamily(baseStack)) {
            return Optional.empty();
        }

        Optional<String> sourceMaterialId = materialId(weaponStack);
        Optional<String> targetMaterialId = materialId(baseStack);
        if (sourceMaterialId.isEmpty() || targetMaterialId.isEmpty()
                || sourceMaterialId.get().equals(targetMaterialId.get())
                || materialRank(targetMaterialId.get()) <= materialRank(sourceMaterialId.get())) {
            return Optional.empty();
        }

        // The expected item for this family and material must be the base item itself, so a base
        // that merely shares a tag with the family is rejected.
        Item targetItem = baseWeaponItem(family, targetMaterialId.get());
        return targetItem == null || targetItem != baseStack.getItem() ? Optional.empty() : Optional.of(targetItem);
    }

    /**
     * Cursed weapons are excluded as sources, and a stack of more than one item never qualifies.
     */
    private static boolean isMaterialReforgeSource(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && stack.getCount() == 1
                && materialId(stack).isPresent()
                && ArpgWeaponHelper.isAffixableWeapon(stack)
                && ArpgWeaponHelper.peekQuality(stack) != ArpgItemQuality.CURSED;
    }

    // A plain common weapon with no ARPG data, variant, custom name or enchantments.
    private static boolean isPlainBaseWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.getCount() != 1 || !ArpgWeaponHelper.isAffixableWeapon(stack)) {
            return false;
        }
        if (ArpgWeaponHelper.peekQuality(stack) != ArpgItemQuality.COMMON || materialId(stack).isEmpty()) {
            return false;
        }
        if (ArpgWeaponHelper.peekWeaponData(stack) != null
                || stack.get(ArpgDataComponents.SPECIAL_WEAPON_VARIANT) != null
                || stack.get(ArpgDataComponents.RUNE_ARCHETYPE) != null
                || stack.get(ArpgDataComponents.PENDING_AFFIX_ROLL) != null
                || stack.get(ArpgDataComponents.PREVIEW_NOTES) != null
                || stack.get(DataComponents.CUSTOM_NAME) != null) {
            return false;
        }

        // Both regular enchantments and stored enchantments must be absent for the base to count
        // as plain.
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        if (!enchantments.isEmpty()) {
            return false;
        }

        ItemEnchantments storedEnchantments = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        return storedEnchantments.isEmpty();
    }

    /**
     * Swords and axes map to fixed vanilla items. Dagger, rapier, greatsword and scythe are looked
     * up as "runeforged:<material>_<suffix>", for example runeforged:iron_dagger, and spears as
     * "minecraft:<material>_spear". Any other family, or an id missing from the registry, yields
     * null, which refuses the reforge.
     */
    private static Item baseWeaponItem(WeaponFamily family, String materialId) {
        if (family == null || materialId == null || materialId.isBlank()) {
            return null;
        }

        return switch (family) {
            case SWORD -> vanillaMaterialWeapon(materialId, true);
            case AXE -> vanillaMaterialWeapon(materialId, false);
            case DAGGER, RAPIER, GREATSWORD, SCYTHE -> builtInItem("runeforged", materialId + "_" + familyItemSuffix(family));
            case SPEAR -> builtInItem("minecraft", materialId + "_spear");
            default -> null;
        };
    }

    /**
     * An unrecognised material gives null for both swords and axes.
     */
    private static Item vanillaMaterialWeapon(String materialId, boolean sword) {
        return switch (materialId) {
            case "wooden" -> sword ? Items.WOODEN_SWORD : Items.WOODEN_AXE;
            case "stone" -> sword ? Items.STONE_SWORD : Items.STONE_AXE;
            case "golden" -> sword ? Items.GOLDEN_SWORD : Items.GOLDEN_AXE;
            case "copper" -> sword ? Items.COPPER_SWORD : Items.COPPER_AXE;
            case "iron" -> sword ? Items.IRON_SWORD : Items.IRON_AXE;
            case "diamond" -> sword ? Items.DIAMOND_SWORD : Items.DIAMOND_AXE;
            case "netherite" -> sword ? Items.NETHERITE_SWORD : Items.NETHERITE_AXE;
            default -> null;
        };
    }

    /**
     * A missing registry entry gives null instead of an exception, which callers treat as "no
     * target".
     */
    private static Item builtInItem(String namespace, String path) {
        if (namespace == null || namespace.isBlank() || path == null || path.isBlank()) {
            return null;
        }

        return BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath(namespace, path)).orElse(null);
    }

    /**
     * Returns an empty suffix for families that do not have one.
     */
    private static String familyItemSuffix(WeaponFamily family) {
        return switch (family) {
            case DAGGER -> "dagger";
            case RAPIER -> "rapier";
            case GREATSWORD -> "greatsword";
            case SCYTHE -> "scythe";
            case SPEAR -> "spear";
            default -> "";
        };
    }

    /**
     * Ranks order the reforge path. Wooden and golden tie at 0, so neither can be reforged onto
     * the other. An unknown material ranks -1.
     */
    private static int materialRank(String materialId) {
        return switch (materialId) {
            case "wooden", "golden" -> 0;
            case "stone" -> 1;
            case "copper" -> 2;
            case "iron" -> 3;
            case "diamond" -> 4;
            case "netherite" -> 5;
            default -> -1;
        };
    }

    /**
     * Copies the source's max damage and current damage onto the target. When the source has no
     * durability (max damage 0), both components are removed from the target instead.
     */
    private static void copyDurabilityState(ItemStack source, ItemStack target) {
        if (source == null || target == null || source.isEmpty() || target.isEmpty()) {
            return;
        }

        int maxDamage = source.getMaxDamage();
        if (maxDamage > 0) {
            target.set(DataComponents.MAX_DAMAGE, maxDamage);
            target.set(DataComponents.DAMAGE, source.getDamageValue());
        } else {
            target.remove(DataComponents.MAX_DAMAGE);
            target.remove(DataComponents.DAMAGE);
        }
    }

    /**
     * The checks run in order and the first match wins: custom weapon kinds, then the spears tag,
     * bow, crossbow, and finally the swords and axes tags. An item in both the sword and axe tags
     * therefore counts as a sword.
     */
    private static WeaponFamily weaponFamily(ItemStack stack) {
        if (ArpgCustomWeapons.isDagger(stack)) {
            return WeaponFamily.DAGGER;
        }
        if (ArpgCustomWeapons.isRapier(stack)) {
            return WeaponFamily.RAPIER;
        }
        if (ArpgCustomWeapons.isGreatsword(stack)) {
            return WeaponFamily.GREATSWORD;
        }
        if (ArpgCustomWeapons.isScythe(stack)) {
            return WeaponFamily.SCYTHE;
        }
        if (stack != null && !stack.isEmpty() && stack.getItem().builtInRegistryHolder().is(ArpgItemTags.SPEARS)) {
            return WeaponFamily.SPEAR;
        }
        if (ArpgWeaponHelper.isBow(stack)) {
            return WeaponFamily.BOW;
        }
        if (ArpgWeaponHelper.isCrossbow(stack)) {
            return WeaponFamily.CROSSBOW;
        }
        if (stack != null && !stack.isEmpty() && stack.getItem().builtInRegistryHolder().is(ItemTags.SWORDS)) {
            return WeaponFamily.SWORD;
        }
        if (stack != null && !stack.isEmpty() && stack.getItem().builtInRegistryHolder().is(ItemTags.AXES)) {
            return WeaponFamily.AXE;
        }
        return WeaponFamily.OTHER;
    }

    /**
     * A custom weapon item takes its material from its ToolMaterial. Any other item is matched by
     * registry path against the seven materials with a _sword, _axe or _spear suffix. The
     * namespace is not checked, so any item whose path is "iron_sword" yields "iron".
     */
    private static Optional<String> materialId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }

        if (stack.getItem() instanceof ArpgCustomWeaponItem customWeapon) {
            return Optional.of(materialId(customWeapon.material()));
        }

        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (String materialId : List.of("wooden", "stone", "copper", "iron", "golden", "diamond", "netherite")) {
            if (path.equals(materialId + "_sword") || path.equals(materialId + "_axe") || path.equals(materialId + "_spear")) {
                return Optional.of(materialId);
            }
        }
        return Optional.empty();
    }

    /**
     * A tool material outside the seven listed ones falls back to "iron".
     */
    private static String materialId(ToolMaterial material) {
        if (material == ToolMaterial.WOOD) {
            return "wooden";
        }
        if (material == ToolMaterial.STONE) {
            return "stone";
        }
        if (material == ToolMaterial.COPPER) {
            return "copper";
        }
        if (material == ToolMaterial.IRON) {
            return "iron";
        }
        if (material == ToolMaterial.GOLD) {
            return "golden";
        }
        if (material == ToolMaterial.DIAMOND) {
            return "diamond";
        }
        if (material == ToolMaterial.NETHERITE) {
            return "netherite";
        }
        return "iron";
    }

    /**
     * The fallback ends with a space so it can be placed directly before the variant name. An
     * unknown material has an empty fallback, so only a translation would show.
     */
    private static MutableComponent materialDisplayName(String materialId) {
        String fallback = switch (materialId) {
            case "wooden" -> "Wooden ";
            case "stone" -> "Stone ";
            case "copper" -> "Copper ";
            case "iron" -> "Iron ";
            case "golden" -> "Golden ";
            case "diamond" -> "Diamond ";
            case "netherite" -> "Netherite ";
            default -> "";
        };
        return Component.translatableWithFallback("tooltip.runeforged.weapon_material." + materialId, fallback);
    }

    /**
     * Shows the translated variant name, or the definition's English fallback when no translation
     * exists.
     */
    private static MutableComponent variantNameComponent(VariantDefinition definition) {
        return Component.translatableWithFallback(definition.nameKey(), definition.nameFallback());
    }

    /**
     * Every definition in buildVariantsById uses this prefix with its own id, for example
     * "item.runeforged.special_weapon_variant.halberd".
     */
    private static String variantNameKey(String variantId) {
        return "item.runeforged.special_weapon_variant." + variantId;
    }

    /**
     * Families without an entry of their own, such as OTHER, fall back to the generic "weapon" key
     * and the text "Weapon".
     */
    private static MutableComponent familyDisplayName(WeaponFamily family) {
        String key = switch (family) {
            case SWORD -> "tooltip.runeforged.weapon_family.sword";
            case AXE -> "tooltip.runeforged.weapon_family.axe";
            case DAGGER -> "tooltip.runeforged.weapon_family.dagger";
            case RAPIER -> "tooltip.runeforged.weapon_family.rapier";
            case GREATSWORD -> "tooltip.runeforged.weapon_family.greatsword";
            case SCYTHE -> "tooltip.runeforged.weapon_family.scythe";
            case SPEAR -> "tooltip.runeforged.weapon_family.spear";
            case BOW -> "tooltip.runeforged.weapon_family.bow";
            case CROSSBOW -> "tooltip.runeforged.weapon_family.crossbow";
            default -> "tooltip.runeforged.weapon_family.weapon";
        };
        String fallback = switch (family) {
            case SWORD -> "Sword";
            case AXE -> "Axe";
            case DAGGER -> "Dagger";
            case RAPIER -> "Rapier";
            case GREATSWORD -> "Greatsword";
            case SCYTHE -> "Scythe";
            case SPEAR -> "Spear";
            case BOW -> "Bow";
            case CROSSBOW -> "Crossbow";
            default -> "Weapon";
        };
        return Component.translatableWithFallback(key, fallback);
    }

    /**
     * PHYSICAL_DAMAGE_PERCENT and FINAL_PHYSICAL_DAMAGE_PERCENT share one label. Holy sword's
     * final -50 therefore reads "-50% Physical Damage", the same as a plain percent bonus of that
     * size.
     */
    private static MutableComponent bonusLabel(BonusType type) {
        return switch (type) {
            case PHYSICAL_DAMAGE_FLAT -> Component.translatableWithFallback("affix.runeforged.physical_damage", "Physical Damage");
            case PHYSICAL_DAMAGE_PERCENT, FINAL_PHYSICAL_DAMAGE_PERCENT -> Component.translatableWithFallback("affix.runeforged.physical_damage_percent", "Physical Damage");
            case BASE_ATTACK_SPEED_FLAT -> Component.translatableWithFallback("tooltip.runeforged.special_bonus.base_attack_speed", "Base Attack Speed");
            case ATTACK_RANGE_FLAT -> Component.translatableWithFallback("affix.runeforged.attack_range", "Attack Range");
            case LEAP_ATTACK_DAMAGE_PERCENT -> Component.translatableWithFallback("affix.runeforged.leap_attack_damage", "Leap Attack Damage");
            case DASH_ATTACK_DAMAGE_PERCENT -> Component.translatableWithFallback("affix.runeforged.dash_attack_damage", "Dash Attack Damage");
            case SWEEPING_DAMAGE_PERCENT -> Component.translatableWithFallback("affix.runeforged.sweeping_damage", "Sweeping Damage");
            case ELEMENTAL_DAMAGE_PERCENT -> Component.translatableWithFallback("affix.runeforged.elemental_damage_percent", "Elemental Damage");
            case KNOCKBACK_DISTANCE_PERCENT -> Component.translatableWithFallback("affix.runeforged.knockback_distance", "Knockback Distance");
            case PHYSICAL_AS_HOLY_PERCENT -> Component.translatableWithFallback("affix_display.runeforged.physical_as_holy_percent", "Physical Converted to Holy Damage");
            case SINGLE_WIELD_DAMAGE_PERCENT -> Component.translatableWithFallback("affix_display.runeforged.single_wield_damage", "Single-Wield Damage");
            case IGNORE_ARMOR_FLAT -> Component.translatableWithFallback("tooltip.runeforged.special_bonus.armor_penetration", "Armor Penetration");
            case DURABILITY_PERCENT -> Component.translatableWithFallback("affix.runeforged.durability_percent", "Durability");
        };
    }

    /**
     * The four flat types print without a percent sign; all other types get one.
     */
    private static String formatBonusValue(VariantBonus bonus) {
        return switch (bonus.type()) {
            case PHYSICAL_DAMAGE_FLAT, BASE_ATTACK_SPEED_FLAT, ATTACK_RANGE_FLAT, IGNORE_ARMOR_FLAT -> formatSignedValue(bonus.value(), false);
            case PHYSICAL_DAMAGE_PERCENT, FINAL_PHYSICAL_DAMAGE_PERCENT, LEAP_ATTACK_DAMAGE_PERCENT, DASH_ATTACK_DAMAGE_PERCENT,
                 SWEEPING_DAMAGE_PERCENT, ELEMENTAL_DAMAGE_PERCENT, KNOCKBACK_DISTANCE_PERCENT, PHYSICAL_AS_HOLY_PERCENT,
                 SINGLE_WIELD_DAMAGE_PERCENT, DURABILITY_PERCENT -> formatSignedValue(bonus.value(), true);
        };
    }

    /**
     * Values within 1e-6 of zero snap to 0 so that no "-0" appears. Positive values get "+", and
     * negative values keep the minus sign from the formatter; for example, 50 with percent gives
     * "+50%" and -0.1 gives "-0.1".
     */
    private static String formatSignedValue(double value, boolean percent) {
        double resolved = Math.abs(value) < 1.0E-6D ? 0.0D : value;
        String prefix = resolved > 0.0D ? "+" : "";
        String suffix = percent ? "%" : "";
        synchronized (VALUE_FORMAT) {
            return prefix + VALUE_FORMAT.format(resolved) + suffix;
        }
    }

    // The halberd brings the weapon's base attack speed to a fixed 1.54.
    private static double resolveAttackSpeedFlat(ItemStack stack, VariantDefinition definition, double accumulatedAttackSpeedFlat) {
        // Only the definition with the id "halberd" is adjusted; every other definition passes its
        // summed value through unchanged.
        if (definition == null || !"halberd".equals(definition.id())) {
            return accumulatedAttackSpeedFlat;
        }

        // The halberd has no attack-speed bonus of its own, so the accumulated value is 0. If the
        // stack's modifiers compute to 1.2, the result is 0 + (1.54 - 1.2) = 0.34, which brings
        // the total to 1.54.
        return accumulatedAttackSpeedFlat + (1.54D - baseAttackSpeed(stack));
    }

    /**
     * Without an attribute-modifier component, the result is the player's base speed alone.
     * Otherwise the mainhand modifiers are applied on top of that base value.
     */
    private static double baseAttackSpeed(ItemStack stack) {
        ItemAttributeModifiers modifiers = stack == null ? null : stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) {
            return PLAYER_BASE_ATTACK_SPEED;
        }
        return modifiers.compute(Attributes.ATTACK_SPEED, PLAYER_BASE_ATTACK_SPEED, EquipmentSlot.MAINHAND);
    }

    /**
     * Each definition lists its id, family, name key, fallback name, the implicits it zeroes, its
     * bonuses, its affix strength delta and an optional physical affix strength override. register
     * keys each definition by id, so a repeated id would replace the earlier entry. The returned
     * map cannot be modified.
     */
    private static Map<String, VariantDefinition> buildVariantsById() {
        Map<String, VariantDefinition> variants = new HashMap<>();
        register(variants, new VariantDefinition("holy_sword", WeaponFamily.SWORD, variantNameKey("holy_sword"), "Holy Sword",
                EnumSet.of(ImplicitType.CRITICAL_STRIKE_CHANCE),
                List.of(new VariantBonus(BonusType.PHYSICAL_AS_HOLY_PERCENT, 50.0D, false),
                        new VariantBonus(BonusType.FINAL_PHYSICAL_DAMAGE_PERCENT, -50.0D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("longsword", WeaponFamily.SWORD, variantNameKey("longsword"), "Longsword",
                EnumSet.of(ImplicitType.CRITICAL_STRIKE_CHANCE),
                List.of(new VariantBonus(BonusType.ATTACK_RANGE_FLAT, 0.25D, false),
                        new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, -0.1D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("broadsword", WeaponFamily.SWORD, variantNameKey("broadsword"), "Broadsword",
                EnumSet.of(ImplicitType.SWEEPING_DAMAGE),
                List.of(new VariantBonus(BonusType.PHYSICAL_DAMAGE_FLAT, 1.0D, false),
                        new VariantBonus(BonusType.ATTACK_RANGE_FLAT, -0.25D, false),
                        new VariantBonus(BonusType.KNOCKBACK_DISTANCE_PERCENT, -25.0D, true)),
                0.0D, null));
        register(variants, new VariantDefinition("heavy_rapier", WeaponFamily.RAPIER, variantNameKey("heavy_rapier"), "Heavy Rapier",
                EnumSet.of(ImplicitType.ATTACK_RANGE),
                List.of(new VariantBonus(BonusType.PHYSICAL_DAMAGE_FLAT, 1.0D, false),
                        new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, -0.1D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("dueling_rapier", WeaponFamily.RAPIER, variantNameKey("dueling_rapier"), "Dueling Rapier",
                EnumSet.of(ImplicitType.ATTACK_RANGE),
                List.of(new VariantBonus(BonusType.DASH_ATTACK_DAMAGE_PERCENT, 15.0D, false),
                        new VariantBonus(BonusType.LEAP_ATTACK_DAMAGE_PERCENT, -15.0D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("foil", WeaponFamily.RAPIER, variantNameKey("foil"), "Foil",
                EnumSet.of(ImplicitType.RETREAT_DISTANCE),
                List.of(new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, 0.2D, false),
                        new VariantBonus(BonusType.PHYSICAL_DAMAGE_FLAT, -1.0D, false),
                        new VariantBonus(BonusType.KNOCKBACK_DISTANCE_PERCENT, 25.0D, true)),
                0.0D, null));
        register(variants, new VariantDefinition("ritual_dagger", WeaponFamily.DAGGER, variantNameKey("ritual_dagger"), "Ritual Dagger",
                EnumSet.of(ImplicitType.CRITICAL_STRIKE_CHANCE),
                List.of(new VariantBonus(BonusType.ELEMENTAL_DAMAGE_PERCENT, 25.0D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("poison_dagger", WeaponFamily.DAGGER, variantNameKey("poison_dagger"), "Poison Dagger",
                EnumSet.of(ImplicitType.ATTACK_RANGE),
                List.of(new VariantBonus(BonusType.IGNORE_ARMOR_FLAT, 4.0D, false),
                        new VariantBonus(BonusType.ATTACK_RANGE_FLAT, -0.5D, false)),
                0.0D, null));
        // The English fallback name differs from the id. Names always come from the name key or
        // this fallback, never from the id.
        register(variants, new VariantDefinition("short_dagger", WeaponFamily.DAGGER, variantNameKey("short_dagger"), "Short Sword",
                EnumSet.of(ImplicitType.ATTACK_RANGE),
                List.of(new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, -0.2D, false),
                        new VariantBonus(BonusType.KNOCKBACK_DISTANCE_PERCENT, 25.0D, true)),
                0.1D, null));
        register(variants, new VariantDefinition("great_blade", WeaponFamily.GREATSWORD, variantNameKey("great_blade"), "Great Blade",
                EnumSet.of(ImplicitType.SWEEPING_DAMAGE),
                List.of(new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, 0.2D, false),
                        new VariantBonus(BonusType.PHYSICAL_DAMAGE_FLAT, -2.0D, false),
                        new VariantBonus(BonusType.KNOCKBACK_DISTANCE_PERCENT, -25.0D, true)),
                -0.1D, null));
        register(variants, new VariantDefinition("wide_greatsword", WeaponFamily.GREATSWORD, variantNameKey("wide_greatsword"), "Wide Greatsword",
                EnumSet.of(ImplicitType.LEAP_ATTACK_DAMAGE),
                List.of(new VariantBonus(BonusType.SWEEPING_DAMAGE_PERCENT, 50.0D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("two_handed_greatsword", WeaponFamily.GREATSWORD, variantNameKey("two_handed_greatsword"), "Two-Handed Greatsword",
                EnumSet.of(ImplicitType.SWEEPING_DAMAGE),
                List.of(new VariantBonus(BonusType.SINGLE_WIELD_DAMAGE_PERCENT, 25.0D, false),
                        new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, -0.1D, false),
                        new VariantBonus(BonusType.KNOCKBACK_DISTANCE_PERCENT, 25.0D, true)),
                0.0D, null));
        // This is the only definition with a physical affix strength override; its final argument
        // is 1.0.
        register(variants, new VariantDefinition("short_scythe", WeaponFamily.SCYTHE, variantNameKey("short_scythe"), "Short Scythe",
                EnumSet.of(ImplicitType.SWEEPING_DAMAGE),
                List.of(new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, 0.2D, false),
                        new VariantBonus(BonusType.ATTACK_RANGE_FLAT, -0.5D, false),
                        new VariantBonus(BonusType.KNOCKBACK_DISTANCE_PERCENT, -75.0D, true)),
                0.0D, 1.0D));
        register(variants, new VariantDefinition("war_scythe", WeaponFamily.SCYTHE, variantNameKey("war_scythe"), "War Scythe",
                EnumSet.of(ImplicitType.ELEMENTAL_DAMAGE),
                List.of(new VariantBonus(BonusType.PHYSICAL_DAMAGE_PERCENT, 50.0D, false),
                        new VariantBonus(BonusType.ELEMENTAL_DAMAGE_PERCENT, -50.0D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("great_scythe", WeaponFamily.SCYTHE, variantNameKey("great_scythe"), "Great Scythe",
                EnumSet.of(ImplicitType.ELEMENTAL_DAMAGE),
                List.of(new VariantBonus(BonusType.ATTACK_RANGE_FLAT, 1.0D, false),
                        new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, -0.2D, false),
                        new VariantBonus(BonusType.KNOCKBACK_DISTANCE_PERCENT, 25.0D, true)),
                0.15D, null));
        register(variants, new VariantDefinition("short_spear", WeaponFamily.SPEAR, variantNameKey("short_spear"), "Short Spear",
                EnumSet.of(ImplicitType.DASH_ATTACK_DAMAGE, ImplicitType.ATTACK_RANGE),
                List.of(new VariantBonus(BonusType.PHYSICAL_DAMAGE_FLAT, 2.0D, false),
                        new VariantBonus(BonusType.ATTACK_RANGE_FLAT, 0.5D, false),
                        new VariantBonus(BonusType.DASH_ATTACK_DAMAGE_PERCENT, 15.0D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("holy_spear", WeaponFamily.SPEAR, variantNameKey("holy_spear"), "Holy Spear",
                EnumSet.of(ImplicitType.DASH_ATTACK_DAMAGE, ImplicitType.ATTACK_RANGE),
                List.of(new VariantBonus(BonusType.PHYSICAL_AS_HOLY_PERCENT, 50.0D, false),
                        new VariantBonus(BonusType.FINAL_PHYSICAL_DAMAGE_PERCENT, -50.0D, false),
                        new VariantBonus(BonusType.ATTACK_RANGE_FLAT, 1.0D, false)),
                0.0D, null));
        // Its listed bonuses are range and damage only. The attack-speed change comes from
        // resolveAttackSpeedFlat, which matches this id.
        register(variants, new VariantDefinition("halberd", WeaponFamily.SPEAR, variantNameKey("halberd"), "Halberd",
                EnumSet.of(ImplicitType.DASH_ATTACK_DAMAGE, ImplicitType.ATTACK_RANGE),
                List.of(new VariantBonus(BonusType.PHYSICAL_DAMAGE_FLAT, 1.0D, false),
                        new VariantBonus(BonusType.ATTACK_RANGE_FLAT, 1.5D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("battle_axe", WeaponFamily.AXE, variantNameKey("battle_axe"), "Battle Axe",
                EnumSet.of(ImplicitType.CRITICAL_STRIKE_CHANCE),
                List.of(new VariantBonus(BonusType.LEAP_ATTACK_DAMAGE_PERCENT, 20.0D, false),
                        new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, -0.1D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("lumber_axe", WeaponFamily.AXE, variantNameKey("lumber_axe"), "Lumber Axe",
                EnumSet.of(ImplicitType.CRITICAL_STRIKE_CHANCE),
                List.of(new VariantBonus(BonusType.DURABILITY_PERCENT, 100.0D, false)),
                0.0D, null));
        register(variants, new VariantDefinition("hand_axe", WeaponFamily.AXE, variantNameKey("hand_axe"), "Hand Axe",
                EnumSet.of(ImplicitType.LEAP_ATTACK_DAMAGE),
                List.of(new VariantBonus(BonusType.BASE_ATTACK_SPEED_FLAT, 0.2D, false),
                        new VariantBonus(BonusType.ATTACK_RANGE_FLAT, -0.25D, false),
                        new VariantBonus(BonusType.KNOCKBACK_DISTANCE_PERCENT, -25.0D, true)),
                -0.05D, null));
        return Map.copyOf(variants);
    }

    /**
     * Groups the definitions by family and freezes each list. The order within a family comes from
     * HashMap value iteration, not from registration, and that order is what random selection and
     * previews index into.
     */
    private static Map<WeaponFamily, List<VariantDefinition>> buildVariantsByFamily(Map<String, VariantDefinition> variantsById) {
        Map<WeaponFamily, List<VariantDefinition>> byFamily = new HashMap<>();
        for (VariantDefinition definition : variantsById.values()) {
            byFamily.computeIfAbsent(definition.family(), ignored -> new ArrayList<>()).add(definition);
        }
        Map<WeaponFamily, List<VariantDefinition>> immutable = new HashMap<>();
        for (Map.Entry<WeaponFamily, List<VariantDefinition>> entry : byFamily.entrySet()) {
            immutable.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return Map.copyOf(immutable);
    }

    /**
     * Keys each definition by its id; a later definition with the same id replaces the earlier
     * one.
     */
    private static void register(Map<String, VariantDefinition> variants, VariantDefinition definition) {
        variants.put(definition.id(), definition);
    }

    /**
     * BOW, CROSSBOW and OTHER have no registered definitions. OTHER also blocks material
     * reforging.
     */
    private enum WeaponFamily {
        SWORD,
        AXE,
        DAGGER,
        RAPIER,
        GREATSWORD,
        SCYTHE,
        SPEAR,
        BOW,
        CROSSBOW,
        OTHER
    }

    /**
     * The base implicit bonuses a variant can zero in adjustImplicitBonuses. Knockback distance
     * has no entry, so no variant can remove it.
     */
    private enum ImplicitType {
        CRITICAL_STRIKE_CHANCE,
        ATTACK_RANGE,
        RETREAT_DISTANCE,
        SWEEPING_DAMAGE,
        LEAP_ATTACK_DAMAGE,
        DASH_ATTACK_DAMAGE,
        ELEMENTAL_DAMAGE
    }

    /**
     * Each type is summed into its own VariantStats field. formatBonusValue decides whether the
     * tooltip shows a percent sign.
     */
    private enum BonusType {
        PHYSICAL_DAMAGE_FLAT,
        PHYSICAL_DAMAGE_PERCENT,
        FINAL_PHYSICAL_DAMAGE_PERCENT,
        BASE_ATTACK_SPEED_FLAT,
        ATTACK_RANGE_FLAT,
        LEAP_ATTACK_DAMAGE_PERCENT,
        DASH_ATTACK_DAMAGE_PERCENT,
        SWEEPING_DAMAGE_PERCENT,
        ELEMENTAL_DAMAGE_PERCENT,
        KNOCKBACK_DISTANCE_PERCENT,
        PHYSICAL_AS_HOLY_PERCENT,
        SINGLE_WIELD_DAMAGE_PERCENT,
        IGNORE_ARMOR_FLAT,
        DURABILITY_PERCENT
    }

    /**
     * The replaced implicits feed adjustImplicitBonuses, the bonuses feed stats and the tooltips,
     * and the last two values feed the affix strength getters. The override is boxed so that null
     * can mean "no override".
     */
    private record VariantDefinition(String id, WeaponFamily family, String nameKey, String nameFallback,
                                     EnumSet<ImplicitType> replacedImplicits, List<VariantBonus> bonuses,
                                     double affixStrengthDelta, Double physicalAffixStrengthOverride) {
    }

    /**
     * A hidden bonus still counts in stats but is left out of the tooltip lines.
     */
    private record VariantBonus(BonusType type, double value, boolean hidden) {
    }

    /**
     * Holds the per-type sums for one stack's variant, plus the halberd speed correction in
     * attackSpeedFlat.
     */
    public record VariantStats(double physicalDamageFlat,
                               double physicalDamagePercent,
                               double finalPhysicalDamagePercent,
                               double attackSpeedFlat,
                               double attackRange,
                               double leapAttackDamagePercent,
                               double dashAttackDamagePercent,
                               double sweepingDamagePercent,
                               double elementalDamagePercent,
                               double knockbackDistancePercent,
                               double physicalAsHolyPercent,
                               double singleWieldDamagePercent,
                               double ignoreArmorFlat,
                               double durabilityPercent) {
        /**
         * The shared all-zero result returned for stacks without a valid variant.
         */
        private static final VariantStats EMPTY = new VariantStats(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

        /**
         * Compares every field against zero with a 1e-6 tolerance. A variant whose bonuses sum to
         * near zero therefore also counts as empty.
         */
        public boolean isEmpty() {
            return Math.abs(this.physicalDamageFlat) < 1.0E-6D
                    && Math.abs(this.physicalDamagePercent) < 1.0E-6D
                    && Math.abs(this.finalPhysicalDamagePercent) < 1.0E-6D
                    && Math.abs(this.attackSpeedFlat) < 1.0E-6D
                    && Math.abs(this.attackRange) < 1.0E-6D
                    && Math.abs(this.leapAttackDamagePercent) < 1.0E-6D
                    && Math.abs(this.dashAttackDamagePercent) < 1.0E-6D
                    && Math.abs(this.sweepingDamagePercent) < 1.0E-6D
                    && Math.abs(this.elementalDamagePercent) < 1.0E-6D
                    && Math.abs(this.knockbackDistancePercent) < 1.0E-6D
                    && Math.abs(this.physicalAsHolyPercent) < 1.0E-6D
                    && Math.abs(this.singleWieldDamagePercent) < 1.0E-6D
                    && Math.abs(this.ignoreArmorFlat) < 1.0E-6D
                    && Math.abs(this.durabilityPercent) < 1.0E-6D;
        }
    }
}
