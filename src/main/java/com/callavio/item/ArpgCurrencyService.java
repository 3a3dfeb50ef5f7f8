/*
 * Applies currency items to affixable equipment and rolls hidden special affixes onto enchant-type
 * currencies. Enchant currencies made by the non-craft and fishing factories may receive special
 * data (a seed plus a preview affix) and then a sealed flag that limits that affix to T2 or T1.
 * previewResult and craftResult share one gate, then branch to the creative infusion gem, the
 * special enchant-currency path or the per-currency switch; each branch edits a copy of the target
 * and returns ItemStack.EMPTY on failure. Preview branches write placeholder affixes or
 * preview-note keys, while apply branches roll with the given RandomSource.
 * resolvePendingAffixRoll, resolvePreviewAffixes and copyCraftedResult write straight onto the
 * stack they are given.
 */
package com.callavio.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * All members are static, and the only state shared between calls is the constant tables below.
 * Everything else lives on the ItemStacks passed in, as data components: weapon data, special
 * currency data, preview notes, the sealed flag and rune bookkeeping.
 */
public final class ArpgCurrencyService {
    /**
     * The chances are written as percentages and divided by 100 before being compared with
     * nextDouble(). For example, 10.0 means a draw below 0.10 succeeds, about one time in ten.
     */
    private static final double GENERATED_CURSED_ALIEN_EFFECT_CHANCE_PERCENT = 10.0D;
    /**
     * Base chance that an enchant currency created through the plain non-craft factory gains
     * special data. Fishing uses the larger value on the next line instead.
     */
    private static final double ENCHANT_CURRENCY_REFRESH_CHANCE_PERCENT = 5.0D;
    private static final double FISHING_ENCHANT_CURRENCY_REFRESH_CHANCE_PERCENT = 50.0D;
    /**
     * Second, independent chance. It only applies after a stack already carries a preview affix,
     * so a normally acquired currency ends up sealed about 0.05 × 0.5 = 2.5% of the time, and a
     * fished one 0.5 × 0.5 = 25%.
     */
    private static final double SEALED_ENCHANT_CURRENCY_REFRESH_CHANCE_PERCENT = 50.0D;
    /**
     * The same value serves several roles: the cap on legendary pending rolls, the maximum
     * regular-affix count for tempering at every quality, the upper bound of rare ascension
     * eligibility and the count that ascension fills up to.
     */
    private static final int LEGENDARY_RANDOM_AFFIX_LIMIT = 5;
    /**
     * Used only for membership tests. specialCompatibleTiers keeps the order of the affix
     * definition's own available tiers, not the order of this list.
     */
    private static final List<ArpgAffixTier> SEALED_CURRENCY_ALLOWED_TIERS = List.of(ArpgAffixTier.T2, ArpgAffixTier.T1);

    /**
     * Placeholder affix ids written into preview stacks in place of real rolls. hasPreviewAffixes
     * and resolvePreviewAffixes recognise exactly these two ids, and resolvePreviewAffixes later
     * replaces them with concrete affixes.
     */
    public static final String PREVIEW_RANDOM_AFFIX_ID = "preview_random_affix";
    public static final String PREVIEW_RANDOM_T1_AFFIX_ID = "preview_random_t1_affix";
    /**
     * Keys stored in ArpgPreviewNotes on preview copies. They describe what a currency will do
     * when the outcome is random and cannot be shown as a concrete affix list.
     */
    public static final String PREVIEW_NOTE_RANDOM_REMOVE_AFFIX = "random_remove_affix";
    public static final String PREVIEW_NOTE_REMOVE_LOWEST_TIER_AFFIX = "remove_lowest_tier_affix";
    public static final String PREVIEW_NOTE_ADD_RANDOM_AFFIX = "add_random_affix";
    public static final String PREVIEW_NOTE_ADD_RANDOM_AFFIX_T3_OR_BETTER = "add_random_affix_t3_or_better";
    public static final String PREVIEW_NOTE_REROLL_AFFIX_VALUES = "reroll_affix_values";
    public static final String PREVIEW_NOTE_ASCEND_TO_FIVE_AFFIXES = "ascend_to_five_affixes";
    public static final String PREVIEW_NOTE_REFRESH_LEGENDARY_AFFIX = "refresh_legendary_affix";
    public static final String PREVIEW_NOTE_ALIEN_RANDOM_EFFECTS = "alien_random_effects";
    public static final String PREVIEW_NOTE_SEAL_WEIGHTED_AFFIX = "seal_weighted_affix";
    public static final String PREVIEW_NOTE_TURN_INTO_CURSED = "turn_into_cursed";
    public static final String PREVIEW_NOTE_REFRESH_INFUSION_AFFIX = "refresh_infusion_affix";
    public static final String PREVIEW_NOTE_GAIN_RANDOM_INFUSION_VALUE = "gain_random_infusion_value";
    public static final String PREVIEW_NOTE_CREATIVE_INSTANT_INFUSION = "creative_instant_infusion";
    /**
     * specialPreviewNote appends a tier token and an affix id to this prefix, separated by colons.
     */
    public static final String PREVIEW_NOTE_SPECIAL_AFFIX_NAME_PREFIX = "special_affix_name:";

    private ArpgCurrencyService() {
    }

    public static boolean isCurrency(ItemStack stack) {
        // Any stack whose item is an ArpgCurrencyItem counts, including RUNE_FRAGMENT, which the
        // apply switch always rejects.
        return getDefinition(stack).isPresent();
    }

    public static Optional<ArpgCurrencyDefinition> getDefinition(ItemStack stack) {
        // Null and empty stacks give an empty Optional here, and nearly every other check goes
        // through this method, so callers can pass null without a separate guard.
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }

        if (stack.getItem() instanceof ArpgCurrencyItem currencyItem) {
            return Optional.of(currencyItem.definition());
        }

        return Optional.empty();
    }

    public static boolean isCelestialCurrency(ItemStack stack) {
        return getDefinition(stack).filter(definition -> definition == ArpgCurrencyDefinition.CELESTIAL_FRAGMENT).isPresent();
    }

    public static boolean hasSpecialCurrencyData(ItemStack stack) {
        // Only tests that the component is present. A hidden preview stack, whose data has a seed
        // but a null preview affix, therefore counts as having special data.
        return stack != null && stack.get(ArpgDataComponents.SPECIAL_CURRENCY_DATA) != null;
    }

    public static boolean isCreativeInstantInfusionGem(ItemStack stack) {
        // Both conditions are required: the flag set to true on some other currency, or an
        // infusion gem without the flag, is not treated as the creative gem.
        return stack != null
                && Boolean.TRUE.equals(stack.get(ArpgDataComponents.CREATIVE_INSTANT_INFUSION_GEM))
                && getDefinition(stack).filter(definition -> definition == ArpgCurrencyDefinition.INFUSION_GEM).isPresent();
    }

    public static boolean isSealedEnchantCurrency(ItemStack stack) {
        // Calling specialPreviewAffix in this chain can write normalized special data back onto
        // the stack, so this check can change the stack it inspects. ASCENSION_STONE is excluded
        // even when it carries the sealed flag.
        return stack != null
                && !stack.isEmpty()
                && getDefinition(stack)
                .filter(ArpgCurrencyDefinition::isEnchantCurrency)
                .filter(definition -> definition != ArpgCurrencyDefinition.ASCENSION_STONE)
                .filter(definition -> hasSpecialCurrencyData(stack))
                .filter(definition -> specialPreviewAffix(stack).isPresent())
                .filter(definition -> Boolean.TRUE.equals(stack.get(ArpgDataComponents.SEALED_CURRENCY)))
                .isPresent();
    }

    public static boolean isSpecialEnchantCurrency(ItemStack stack) {
        // Presence of special data is enough. A hidden preview currency is routed to the special
        // path, where getSpecialPreviewAffix finds no preview affix, so preview and craft both
        // return ItemStack.EMPTY for it.
        return getDefinition(stack)
                .filter(ArpgCurrencyDefinition::isEnchantCurrency)
                .filter(definition -> hasSpecialCurrencyData(stack))
                .isPresent();
    }

    public static Optional<ArpgAffixInstance> specialPreviewAffix(ItemStack stack) {
        // Reading goes through the normalizing accessor, so a sealed stack whose affix is outside
        // the T2/T1 rules is rewritten before the affix is returned.
        ArpgSpecialCurrencyData data = normalizedSpecialCurrencyData(stack);
        return data == null || data.previewAffix() == null ? Optional.empty() : Optional.of(data.previewAffix());
    }

    /**
     * Uses the 5% base chance for turning a plain enchant currency into a special one.
     */
    public static void refreshToSpecialEnchantCurrencyOnNonCraftAcquire(ItemStack stack, RandomSource random) {
        refreshToSpecialEnchantCurrencyOnNonCraftAcquire(stack, random, ENCHANT_CURRENCY_REFRESH_CHANCE_PERCENT);
    }

    /**
     * Same flow as the plain version, but with the 50% fishing chance for the first roll. The
     * sealed roll stays at 50%.
     */
    public static void refreshToSpecialEnchantCurrencyOnFishingAcquire(ItemStack stack, RandomSource random) {
        refreshToSpecialEnchantCurrencyOnNonCraftAcquire(stack, random, FISHING_ENCHANT_CURRENCY_REFRESH_CHANCE_PERCENT);
    }

    /**
     * Two independent draws: first whether a plain stack gains special data, then whether a
     * special stack becomes sealed. A stack that already has special data skips the first draw but
     * still gets the seal draw, so each call can seal an existing unsealed special currency.
     */
    private static void refreshToSpecialEnchantCurrencyOnNonCraftAcquire(ItemStack stack, RandomSource random, double enchantChancePercent) {
        if (stack == null || stack.isEmpty() || random == null) {
            return;
        }
        // Only single items are converted. A stack created with count 3 stays plain, because the
        // special data would otherwise apply to all three items at once.
        if (stack.getCount() != 1) {
            return;
        }

        Optional<ArpgCurrencyDefinition> definitionOptional = getDefinition(stack)
                .filter(ArpgCurrencyDefinition::isEnchantCurrency);
        if (definitionOptional.isEmpty()) {
            return;
        }

        ArpgCurrencyDefinition definition = definitionOptional.get();
        if (!hasSpecialCurrencyData(stack)) {
            // Example: with a 0.05 chance, a draw of 0.07 returns here and leaves the stack
            // unchanged; a draw of 0.03 goes on to roll the data.
            if (random.nextDouble() >= enchantChancePercent / 100.0D) {
                return;
            }
            // The roll can be empty when no affix qualifies for this currency, so the stack may
            // still lack special data after this line; the check below catches that.
            rollSpecialCurrencyData(definition, random).ifPresent(data -> stack.set(ArpgDataComponents.SPECIAL_CURRENCY_DATA, data));
        }
        if (!hasSpecialCurrencyData(stack)) {
            return;
        }
        // Hidden previews (no affix) stop here and are never sealed. Already-sealed stacks also
        // stop, so the seal draw is not repeated and does not consume randomness again.
        if (specialPreviewAffix(stack).isEmpty() || isSealedEnchantCurrency(stack)) {
            return;
        }
        // 升华石除外，附魔类货币有概率变为封印版，封印后词条收口到 T2/T1。
        if (definition != ArpgCurrencyDefinition.ASCENSION_STONE && random.nextDouble() < SEALED_ENCHANT_CURRENCY_REFRESH_CHANCE_PERCENT / 100.0D) {
            stack.set(ArpgDataComponents.SEALED_CURRENCY, true);
            // The flag must be set before this call, because normalization reads SEALED_CURRENCY
            // from the stack and otherwise returns the data unchanged. Running it now narrows the
            // preview affix to T2/T1 straight away.
            normalizeSealedSpecialCurrencyData(stack);
        }
    }

    public static ItemStack createCurrencyStack(ArpgCurrencyDefinition definition) {
        return createCurrencyStack(definition, 1);
    }

    public static ItemStack createCurrencyStack(ArpgCurrencyDefinition definition, int count) {
        // A null definition or a count of zero or less yields ItemStack.EMPTY rather than
        // throwing.
        if (definition == null || count <= 0) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(ArpgItems.byDefinition(definition), count);
    }

    public static ItemStack createNonCraftCurrencyStack(ArpgCurrencyDefinition definition, RandomSource random) {
        return createNonCraftCurrencyStack(definition, random, 1);
    }

    /**
     * Because the refresh only converts single items, counts above one always come back as plain
     * currency. An empty stack from the factory also passes through untouched, since the refresh
     * returns early on empty.
     */
    public static ItemStack createNonCraftCurrencyStack(ArpgCurrencyDefinition definition, RandomSource random, int count) {
        ItemStack stack = createCurrencyStack(definition, count);
        refreshToSpecialEnchantCurrencyOnNonCraftAcquire(stack, random);
        return stack;
    }

    public static ItemStack createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition definition, RandomSource random) {
        return createFishingNonCraftCurrencyStack(definition, random, 1);
    }

    /**
     * Same as the non-craft factory, but uses the fishing chance for the special roll.
     */
    public static ItemStack createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition definition, RandomSource random, int count) {
        ItemStack stack = createCurrencyStack(definition, count);
        refreshToSpecialEnchantCurrencyOnFishingAcquire(stack, random);
        return stack;
    }

    /**
     * Skips both chance draws and always tries to attach special data to a single item. The seal
     * draw is not made here, so the result is never sealed. Returns ItemStack.EMPTY when the
     * currency is not an enchant currency or when no preview affix can be rolled.
     */
    public static ItemStack createGuaranteedSpecialCurrencyStack(ArpgCurrencyDefinition definition, RandomSource random) {
        if (definition == null || random == null || !definition.isEnchantCurrency()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = new ItemStack(ArpgItems.byDefinition(definition));
        return rollSpecialCurrencyData(definition, random)
                .map(data -> {
                    stack.set(ArpgDataComponents.SPECIAL_CURRENCY_DATA, data);
                    return stack;
                })
                .orElse(ItemStack.EMPTY);
    }

    /**
     * The seed is ordinal + 1, so every hidden preview of the same currency is identical; for
     * example, the first constant gets seed 1. No random source is needed, and the stack counts as
     * special without carrying a usable affix.
     */
    public static ItemStack createHiddenSpecialCurrencyPreviewStack(ArpgCurrencyDefinition definition) {
        if (definition == null || !definition.isEnchantCurrency()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(ArpgItems.byDefinition(definition));
        // 隐藏预览：只写入种子，不带预览词条。
        stack.set(ArpgDataComponents.SPECIAL_CURRENCY_DATA, new ArpgSpecialCurrencyData(definition.ordinal() + 1L, null));
        return stack;
    }

    /**
     * Sets both the flag and the custom name, so the stack passes isCreativeInstantInfusionGem and
     * shows a distinct translatable name.
     */
    public static ItemStack createCreativeInstantInfusionGemStack() {
        ItemStack stack = createCurrencyStack(ArpgCurrencyDefinition.INFUSION_GEM);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        stack.set(ArpgDataComponents.CREATIVE_INSTANT_INFUSION_GEM, true);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.translatable("item.runeforged.creative_infusion_gem"));
        return stack;
    }

    /**
     * The affix is rolled before nextLong() draws the seed, so the order in which randomness is
     * consumed is fixed. That seed later feeds the per-target tier roll and the sealed-migration
     * fallback.
     */
    private static Optional<ArpgSpecialCurrencyData> rollSpecialCurrencyData(ArpgCurrencyDefinition definition, RandomSource random) {
        if (definition == null || random == null || !definition.isEnchantCurrency()) {
            return Optional.empty();
        }
        Optional<ArpgAffixInstance> previewAffix = rollSpecialPreviewAffix(definition, random);
        if (previewAffix.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ArpgSpecialCurrencyData(random.nextLong(), previewAffix.get()));
    }

    /**
     * Picks one candidate affix uniformly from the unsealed pool. Its tier is rolled against a
     * dummy stack of the currency item itself, using the currency's glint quality with a floor of
     * T4. For unsealed currencies this stored tier is later replaced by a per-target roll in
     * getSpecialPreviewAffix; only sealed currencies keep the stored tier.
     */
    private static Optional<ArpgAffixInstance> rollSpecialPreviewAffix(ArpgCurrencyDefinition definition, RandomSource random) {
        List<ArpgAffixDefinition> candidates = specialPreviewCandidates(definition, false);
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        ArpgAffixDefinition chosen = candidates.get(random.nextInt(candidates.size()));
        if (specialCompatibleTiers(definition, chosen, false).isEmpty()) {
            return Optional.empty();
        }
        ArpgItemQuality quality = definition.glintQuality();
        ItemStack dummyStack = new ItemStack(ArpgItems.byDefinition(definition));
        // Extra quality coefficient passed to the tier roll: 0.25 for shaping and reinforcement
        // stones, 0.5 for tempering and 0 otherwise. getSpecialPreviewAffix repeats this same
        // table.
        double extraQualityCoefficient = switch (definition) {
            case SHAPING_STONE, REINFORCEMENT_STONE -> 0.25D;
            case TEMPERING_STONE -> 0.5D;
            default -> 0.0D;
        };
        Optional<ArpgAffixTier> rolledTier = ArpgAffixes.rollTierWithMinimum(
                dummyStack,
                quality,
                random,
                chosen.availableTiers(),
                ArpgAffixTier.T4,
                extraQualityCoefficient
        );
        if (rolledTier.isEmpty()) {
            return Optional.empty();
        }
        // The roll value comes from nextFloat(), in [0, 1). It is carried through unchanged to the
        // final affix on the equipment.
        return Optional.of(new ArpgAffixInstance(chosen.id(), rolledTier.get(), random.nextFloat()));
    }

    public static ItemStack getCraftingResult(ItemStack currencyStack, ItemStack targetStack) {
        // Preview and crafting-result display share one code path, so what the recipe shows is
        // exactly the preview copy.
        return previewResult(currencyStack, targetStack);
    }

    /**
     * Accepts exactly one currency that can apply to equipment plus exactly one other non-empty
     * stack. A currency that cannot apply to equipment, a second currency or a second non-currency
     * item rejects the whole grid. For example, a shaping stone and a sword yield inputs; a stone
     * and two swords yield empty. The non-currency item is not checked for affixability here;
     * previewResult checks that later.
     */
    public static Optional<CraftingInputs> findCraftingInputs(CraftingInput input) {
        ItemStack currencyStack = ItemStack.EMPTY;
        ItemStack weaponStack = ItemStack.EMPTY;

        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) {
                continue;
            }

            Optional<ArpgCurrencyDefinition> definition = getDefinition(stack);
            if (definition.isPresent()) {
                // Rejecting at once, instead of skipping, keeps non-applicable currencies from
                // being silently ignored in the grid.
                if (!definition.get().canApplyToEquipment()) {
                    return Optional.empty();
                }
                if (!currencyStack.isEmpty()) {
                    return Optional.empty();
                }
                currencyStack = stack;
                continue;
            }

            if (!weaponStack.isEmpty()) {
                return Optional.empty();
            }
            weaponStack = stack;
        }

        if (currencyStack.isEmpty() || weaponStack.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new CraftingInputs(currencyStack, weaponStack));
    }

    public static ItemStack previewResult(ItemStack currencyStack, ItemStack targetStack) {
        // The gate covers a missing or non-applicable currency, an empty target and a target that
        // cannot take affixes. The branches below are then tried in a fixed order: creative gem
        // first, then special enchant currency, then the ordinary switch.
        var currencyDefinition = getDefinition(currencyStack);
        if (currencyDefinition.isEmpty()
                || !currencyDefinition.get().canApplyToEquipment()
                || targetStack.isEmpty()
                || !ArpgWeaponHelper.isAffixableEquipment(targetStack)) {
            return ItemStack.EMPTY;
        }
        // 创造模式立即注入宝玉走独立分支。
        if (isCreativeInstantInfusionGem(currencyStack)) {
            return previewCreativeInstantInfusionResult(targetStack);
        }
        if (isSpecialEnchantCurrency(currencyStack)) {
            return previewSpecialResult(currencyDefinition.get(), currencyStack, targetStack);
        }

        // Working on a copy leaves the input target untouched. The copy is discarded whenever the
        // currency reports failure.
        ItemStack previewStack = targetStack.copy();
        return previewApply(currencyDefinition.get(), previewStack).success() ? previewStack : ItemStack.EMPTY;
    }

    /**
     * Mirrors previewResult step for step, but calls the rolling apply methods with the given
     * RandomSource instead of the placeholder previews.
     */
    public static ItemStack craftResult(ItemStack currencyStack, ItemStack targetStack, RandomSource random) {
        var currencyDefinition = getDefinition(currencyStack);
        if (currencyDefinition.isEmpty()
                || !currencyDefinition.get().canApplyToEquipment()
                || targetStack.isEmpty()
                || !ArpgWeaponHelper.isAffixableEquipment(targetStack)) {
            return ItemStack.EMPTY;
        }
        // 创造模式立即注入宝玉走独立分支。
        if (isCreativeInstantInfusionGem(currencyStack)) {
            return craftCreativeInstantInfusionResult(targetStack, random);
        }
        if (isSpecialEnchantCurrency(currencyStack)) {
            return craftSpecialResult(currencyDefinition.get(), currencyStack, targetStack, random);
        }

        ItemStack resultStack = targetStack.copy();
        return apply(currencyDefinition.get(), resultStack, random).success() ? resultStack : ItemStack.EMPTY;
    }

    /**
     * Like the other three helpers below, this copies the target before mutating it. A partly
     * written copy from a failed application is dropped and ItemStack.EMPTY is returned.
     */
    private static ItemStack previewSpecialResult(ArpgCurrencyDefinition definition, ItemStack currencyStack, ItemStack targetStack) {
        ItemStack previewStack = targetStack.copy();
        return previewSpecialApply(definition, currencyStack, previewStack).success() ? previewStack : ItemStack.EMPTY;
    }

    private static ItemStack craftSpecialResult(ArpgCurrencyDefinition definition, ItemStack currencyStack, ItemStack targetStack, RandomSource random) {
        ItemStack resultStack = targetStack.copy();
        return applySpecial(definition, currencyStack, resultStack, random).success() ? resultStack : ItemStack.EMPTY;
    }

    private static ItemStack previewCreativeInstantInfusionResult(ItemStack targetStack) {
        ItemStack previewStack = targetStack.copy();
        return previewCreativeInstantInfusionGem(previewStack).success() ? previewStack : ItemStack.EMPTY;
    }

    private static ItemStack craftCreativeInstantInfusionResult(ItemStack targetStack, RandomSource random) {
        ItemStack resultStack = targetStack.copy();
        return applyCreativeInstantInfusionGem(resultStack, random).success() ? resultStack : ItemStack.EMPTY;
    }

    /**
     * Scans the regular affix list for either placeholder id and also checks the legendary slot.
     * Fixed, sealed, cursed and unique affixes are not inspected.
     */
    public static boolean hasPreviewAffixes(ItemStack stack) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(stack);
        if (weaponData == null) {
            return false;
        }

        return weaponData.affixes().stream().anyMatch(affix ->
                PREVIEW_RANDOM_AFFIX_ID.equals(affix.affixId()) || PREVIEW_RANDOM_T1_AFFIX_ID.equals(affix.affixId()))
                || (weaponData.legendaryAffix() != null && isPreviewAffix(weaponData.legendaryAffix()));
    }

    /**
     * Builds affixCount T4 placeholders and returns them as an unmodifiable list. A count of zero
     * or less gives an empty list.
     */
    public static List<ArpgAffixInstance> createPreviewAffixes(int affixCount) {
        List<ArpgAffixInstance> previewAffixes = new ArrayList<>();
        for (int i = 0; i < affixCount; i++) {
            previewAffixes.add(previewAffix());
        }
        return List.copyOf(previewAffixes);
    }

    public static boolean hasPendingAffixRoll(ItemStack stack) {
        return ArpgWeaponHelper.peekPendingAffixRoll(stack) != null;
    }

    /**
     * Turns a stored pending roll into concrete affixes on the stack itself. The regular affix
     * list is replaced by the new rolls, not added to. Nothing is written until the end, so an
     * early false leaves the stack exactly as it was.
     */
    public static boolean resolvePendingAffixRoll(ItemStack stack, RandomSource random) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(stack);
        ArpgPendingAffixRoll pendingAffixRoll = ArpgWeaponHelper.peekPendingAffixRoll(stack);
        if (weaponData == null || pendingAffixRoll == null) {
            return false;
        }

        // Both bounds are inclusive. For example, a pending range of 3 to 7 that lands on 7 is cut
        // to 5 on a legendary item by the next lines.
        int targetAffixCount = random.nextIntBetweenInclusive(pendingAffixRoll.minAffixes(), pendingAffixRoll.maxAffixes());
        if (weaponData.quality() == ArpgItemQuality.LEGENDARY) {
            targetAffixCount = Math.min(targetAffixCount, LEGENDARY_RANDOM_AFFIX_LIMIT);
        }
        // 传奇保底 T1 词条不计入 rolled count。
        List<ArpgAffixInstance> rolledAffixes = new ArrayList<>();
        // Affixes are rolled one at a time, and each roll sees the ones already rolled plus every
        // side slot as existing affixes. If no further affix can be rolled the loop stops early,
        // so fewer than the target count is accepted.
        for (int i = 0; i < targetAffixCount; i++) {
            Optional<ArpgAffixInstance> rolledAffix = ArpgAffixes.rollNewAffix(stack, combinedOrbAffixes(weaponData.withAffixes(rolledAffixes)), random, weaponData.quality());
            if (rolledAffix.isEmpty()) {
                break;
            }
            rolledAffixes.add(rolledAffix.get());
        }

        ArpgWeaponData resolvedWeaponData = weaponData.withAffixes(rolledAffixes);
        if (resolvedWeaponData.quality() == ArpgItemQuality.LEGENDARY && resolvedWeaponData.legendaryAffix() == null) {
            // Forced only when the item is a weapon and none of the regular rolls is a weapon
            // damage affix, so every legendary weapon ends up with one among its regular or
            // legendary affixes.
            boolean forceWeaponDamageAffix = ArpgWeaponHelper.isAffixableWeapon(stack) && !ArpgAffixes.hasWeaponDamageAffix(rolledAffixes);
            Optional<ArpgAffixInstance> legendaryAffix = rollLegendaryAffix(stack, combinedOrbAffixes(resolvedWeaponData), random, forceWeaponDamageAffix);
            if (legendaryAffix.isEmpty()) {
                // A missing legendary roll fails the whole resolution before anything is written,
                // so the pending roll remains for a later attempt.
                return false;
            }
            // 传奇保底词条在普通词条之后单独滚出，避开已有词条。
            resolvedWeaponData = resolvedWeaponData.withLegendaryAffix(legendaryAffix.get());
        }
        // A cursed item gets a negative affix only when it has none and the data does not mark it
        // as optional. If that roll fails, orElse(null) keeps the slot empty instead of failing.
        if (resolvedWeaponData.quality() == ArpgItemQuality.CURSED && resolvedWeaponData.cursedAffix() == null && !resolvedWeaponData.cursedAffixOptional()) {
            resolvedWeaponData = resolvedWeaponData.withCursedAffix(ArpgAffixes.rollCursedNegativeAffix(stack, random).orElse(null));
        }
        // Runs last, so the 10% alien mutation works on the fully resolved affixes, including the
        // cursed affix just rolled.
        resolvedWeaponData = maybeApplyGeneratedCursedAlienEffect(stack, resolvedWeaponData, random);
        ArpgWeaponHelper.setWeaponData(stack, resolvedWeaponData);
        return true;
    }

    /**
     * Only cursed data can mutate. In that case there is a 10% chance the data becomes the ALIEN
     * variant and then gets 1 to 5 alien-orb effects, using the same loop as applyAlienOrb.
     * Nothing is written to the stack; the caller stores the returned data.
     */
    public static ArpgWeaponData maybeApplyGeneratedCursedAlienEffect(ItemStack stack, ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData == null || weaponData.quality() != ArpgItemQuality.CURSED) {
            return weaponData;
        }
        if (random.nextDouble() >= GENERATED_CURSED_ALIEN_EFFECT_CHANCE_PERCENT / 100.0D) {
            return weaponData;
        }

        boolean originalHadCursedAffix = hasCursedAffix(weaponData);
        ArpgWeaponData mutatedData = toAlienOrbBaseData(weaponData, originalHadCursedAffix);
        int effectCount = random.nextIntBetweenInclusive(1, 5); // 1~5 次异化随机效果。
        boolean addedFixedT2Affix = false;
        for (int i = 0; i < effectCount; i++) {
            // The fixed-T2 effect stays allowed until one actually adds a fixed affix, and
            // infusion overscale is allowed only when an infusion affix exists.
            // AlienOrbEffect.roll redraws until it gets an allowed effect.
            AlienOrbEffect effect = AlienOrbEffect.roll(random, !addedFixedT2Affix, mutatedData.infusionAffix() != null);
            int beforeFixedCount = mutatedData.fixedAffixes().size();
            mutatedData = applyAlienOrbEffect(stack, mutatedData, effect, random, originalHadCursedAffix);
            // The flag is set only when the fixed list grew, so a fixed-T2 effect whose roll
            // failed can still be drawn again later in the loop.
            if (effect == AlienOrbEffect.ADD_FIXED_T2_AFFIX && mutatedData.fixedAffixes().size() > beforeFixedCount) {
                addedFixedT2Affix = true;
            }
        }
        return mutatedData;
    }

    /**
     * Replaces placeholder affixes in place and keeps their positions. Each roll sees every
     * concrete affix plus the ones resolved before it. The process is all-or-nothing: if any roll
     * fails, false is returned and the stack is not written.
     */
    public static boolean resolvePreviewAffixes(ItemStack stack, RandomSource random) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(stack);
        if (weaponData == null || !hasPreviewAffixes(stack)) {
            return false;
        }

        List<ArpgAffixInstance> concreteAffixes = weaponData.affixes().stream()
                .filter(affix -> !isPreviewAffix(affix))
                .toList();
        // Starts with only the concrete affixes, so placeholders never count as existing affixes
        // when the availability check runs.
        List<ArpgAffixInstance> availabilityAffixes = new ArrayList<>(concreteAffixes);
        List<ArpgAffixInstance> resolvedAffixes = new ArrayList<>();
        for (ArpgAffixInstance affix : weaponData.affixes()) {
            if (!isPreviewAffix(affix)) {
                resolvedAffixes.add(affix);
                continue;
            }

            // A T1 placeholder may only become a T1 affix; a plain placeholder rolls any tier that
            // the item quality allows.
            Optional<ArpgAffixInstance> rolledAffix = PREVIEW_RANDOM_T1_AFFIX_ID.equals(affix.affixId())
                    ? ArpgAffixes.rollNewAffix(
                    stack,
                    combinedOrbAffixes(weaponData.withAffixes(availabilityAffixes)),
                    random,
                    List.of(ArpgAffixTier.T1),
                    weaponData.quality()
            )
                    : ArpgAffixes.rollNewAffix(
                    stack,
                    combinedOrbAffixes(weaponData.withAffixes(availabilityAffixes)),
                    random,
                    weaponData.quality()
            );
            if (rolledAffix.isEmpty()) {
                return false;
            }
            availabilityAffixes.add(rolledAffix.get());
            resolvedAffixes.add(rolledAffix.get());
        }

        // 传奇预览词条落成真实的 T1 传奇词条。
        ArpgAffixInstance resolvedLegendaryAffix = weaponData.legendaryAffix();
        if (resolvedLegendaryAffix != null && isPreviewAffix(resolvedLegendaryAffix)) {
            // The legendary slot is cleared in the data passed to the roll, so the placeholder
            // itself is not counted as an existing affix. All regular affixes resolved above are
            // counted.
            Optional<ArpgAffixInstance> rolledLegendaryAffix = ArpgAffixes.rollNewAffix(
                    stack,
                    combinedOrbAffixes(weaponData.withAffixes(availabilityAffixes).withLegendaryAffix(null)),
                    random,
                    List.of(ArpgAffixTier.T1),
                    weaponData.quality()
            );
            if (rolledLegendaryAffix.isEmpty()) {
                return false;
            }
            resolvedLegendaryAffix = rolledLegendaryAffix.get();
        }

        // The legendary affix is set explicitly, so a concrete legendary affix that was not a
        // placeholder is written back unchanged.
        ArpgWeaponHelper.setWeaponData(stack, weaponData.withAffixes(resolvedAffixes).withLegendaryAffix(resolvedLegendaryAffix));
        return true;
    }

    /**
     * Moves a crafted result's changes onto the original stack, but only when both are the same
     * item. Preview notes are removed first because a component patch only lists differences from
     * the item's defaults: notes left from an earlier preview would otherwise survive when the
     * result does not carry any.
     */
    public static void copyCraftedResult(ItemStack targetStack, ItemStack resultStack) {
        if (targetStack.isEmpty() || resultStack.isEmpty() || !ItemStack.isSameItem(targetStack, resultStack)) {
            return;
        }

        targetStack.remove(ArpgDataComponents.PREVIEW_NOTES);
        targetStack.applyComponents(resultStack.getComponentsPatch());
        targetStack.setCount(resultStack.getCount());
    }

    /**
     * Gate for cursed targets: only the alien orb, and the infusion gem on a nature rune of the
     * RUNE variant, get past it. The switch covers every currency definition, and RUNE_FRAGMENT
     * always fails.
     */
    private static CurrencyResult previewApply(ArpgCurrencyDefinition definition, ItemStack targetStack) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(targetStack);
        ArpgItemQuality quality = ArpgWeaponHelper.getQuality(targetStack);
        if (quality == ArpgItemQuality.CURSED && !canApplyCurrencyToCursed(definition, targetStack, weaponData)) {
            return CurrencyResult.fail();
        }

        return switch (definition) {
            case SHAPING_STONE -> previewShapingStone(targetStack, quality);
            case REINFORCEMENT_STONE -> previewReinforcementStone(targetStack, weaponData);
            case TEMPERING_STONE -> previewTemperingStone(targetStack, quality, weaponData);
            case REFORGING_STONE -> previewReforgingStone(targetStack, quality, weaponData);
            case RUNE_FRAGMENT -> CurrencyResult.fail();
            case STRIPPING_STONE -> previewStrippingStone(targetStack, weaponData);
            case ALIEN_ORB -> previewAlienOrb(targetStack, quality, weaponData);
            case SEALED_GEM -> previewSealedGem(targetStack, quality, weaponData);
            case INFUSION_GEM -> previewInfusionGem(targetStack, weaponData);
            case PENANCE_STONE -> previewPenanceStone(targetStack, weaponData);
            case EDICT_STONE -> previewEdictStone(targetStack, weaponData);
            case ASCENSION_STONE -> previewAscensionStone(targetStack, quality, weaponData);
            case CELESTIAL_FRAGMENT -> previewCelestialFragment(targetStack, weaponData);
        };
    }

    /**
     * Same gate and dispatch as previewApply, but each case rolls real affixes with the given
     * random source instead of writing placeholders or notes.
     */
    private static CurrencyResult apply(ArpgCurrencyDefinition definition, ItemStack targetStack, RandomSource random) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(targetStack);
        ArpgItemQuality quality = ArpgWeaponHelper.getQuality(targetStack);
        if (quality == ArpgItemQuality.CURSED && !canApplyCurrencyToCursed(definition, targetStack, weaponData)) {
            return CurrencyResult.fail();
        }

        return switch (definition) {
            case SHAPING_STONE -> applyShapingStone(targetStack, quality, random);
            case REINFORCEMENT_STONE -> applyReinforcementStone(targetStack, weaponData, random);
            case TEMPERING_STONE -> applyTemperingStone(targetStack, quality, weaponData, random);
            case REFORGING_STONE -> applyReforgingStone(targetStack, quality, weaponData, random);
            case RUNE_FRAGMENT -> CurrencyResult.fail();
            case STRIPPING_STONE -> applyStrippingStone(targetStack, quality, weaponData, random);
            case ALIEN_ORB -> applyAlienOrb(targetStack, quality, weaponData, random);
            case SEALED_GEM -> applySealedGem(targetStack, quality, weaponData, random);
            case INFUSION_GEM -> applyInfusionGem(targetStack, weaponData, random);
            case PENANCE_STONE -> applyPenanceStone(targetStack, weaponData, random);
            case EDICT_STONE -> applyEdictStone(targetStack, weaponData, random);
            case ASCENSION_STONE -> applyAscensionStone(targetStack, quality, weaponData, random);
            case CELESTIAL_FRAGMENT -> applyCelestialFragment(targetStack, weaponData, random);
        };
    }

    /**
     * Steps run in a fixed order. First the quality the item will have afterwards is resolved,
     * then the currency's affix is fitted to that quality, and only then is the per-currency
     * preview chosen. Only four enchant currencies have a special preview; any other enchant
     * currency fails.
     */
    private static CurrencyResult previewSpecialApply(ArpgCurrencyDefinition definition, ItemStack currencyStack, ItemStack targetStack) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(targetStack);
        ArpgItemQuality quality = ArpgWeaponHelper.getQuality(targetStack);
        // The && binds tighter than ||. So this fails for non-enchant currencies, and for cursed
        // targets that the cursed gate rejects.
        if (!definition.isEnchantCurrency()
                || quality == ArpgItemQuality.CURSED && !canApplyCurrencyToCursed(definition, targetStack, weaponData)) {
            return CurrencyResult.fail();
        }
        Optional<ArpgItemQuality> targetQuality = resolveSpecialTargetQuality(definition, quality, weaponData);
        if (targetQuality.isEmpty()) {
            return CurrencyResult.fail();
        }
        Optional<ArpgAffixInstance> specialAffix = getSpecialPreviewAffix(currencyStack, definition, targetStack, targetQuality.get());
        if (specialAffix.isEmpty()) {
            return CurrencyResult.fail();
        }
        // The sealed flag is passed on so the preview note can show the exact tier instead of a
        // minimum such as "T3+".
        boolean sealedCurrency = isSealedEnchantCurrency(currencyStack);
        return switch (definition) {
            case SHAPING_STONE -> previewSpecialShapingStone(targetStack, quality, specialAffix.get(), definition, sealedCurrency);
            case REINFORCEMENT_STONE -> previewSpecialReinforcementStone(targetStack, weaponData, specialAffix.get(), definition, sealedCurrency);
            case TEMPERING_STONE -> previewSpecialTemperingStone(targetStack, quality, weaponData, specialAffix.get(), definition, sealedCurrency);
            case ASCENSION_STONE -> previewSpecialAscensionStone(targetStack, quality, weaponData, specialAffix.get(), definition, sealedCurrency);
            default -> CurrencyResult.fail();
        };
    }

    /**
     * The same checks as the special preview, in the same order. No sealed flag is needed here
     * because the resolved affix already carries its final tier.
     */
    private static CurrencyResult applySpecial(ArpgCurrencyDefinition definition, ItemStack currencyStack, ItemStack targetStack, RandomSource random) {
        if (!definition.isEnchantCurrency()) {
            return CurrencyResult.fail();
        }
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(targetStack);
        ArpgItemQuality quality = ArpgWeaponHelper.getQuality(targetStack);
        if (quality == ArpgItemQuality.CURSED && !canApplyCurrencyToCursed(definition, targetStack, weaponData)) {
            return CurrencyResult.fail();
        }
        Optional<ArpgItemQuality> targetQuality = resolveSpecialTargetQuality(definition, quality, weaponData);
        if (targetQuality.isEmpty()) {
            return CurrencyResult.fail();
        }
        Optional<ArpgAffixInstance> specialAffix = getSpecialPreviewAffix(currencyStack, definition, targetStack, targetQuality.get());
        if (specialAffix.isEmpty()) {
            return CurrencyResult.fail();
        }
        return switch (definition) {
            case SHAPING_STONE -> applySpecialShapingStone(targetStack, quality, specialAffix.get());
            case REINFORCEMENT_STONE -> applySpecialReinforcementStone(targetStack, weaponData, specialAffix.get());
            case TEMPERING_STONE -> applySpecialTemperingStone(targetStack, quality, weaponData, specialAffix.get());
            case ASCENSION_STONE -> applySpecialAscensionStone(targetStack, quality, weaponData, specialAffix.get(), random);
            default -> CurrencyResult.fail();
        };
    }

    /**
     * Common items only. The regular affix list becomes exactly the currency's affix and the
     * quality becomes MAGIC. Nothing is rolled, so the result matches the preview note.
     */
    private static CurrencyResult applySpecialShapingStone(ItemStack targetStack, ArpgItemQuality quality, ArpgAffixInstance affix) {
        if (!quality.isCommon()) {
            return CurrencyResult.fail();
        }
        ArpgWeaponData existingData = ArpgWeaponHelper.getWeaponData(targetStack);
        ArpgWeaponData updatedData = existingData == null
                ? new ArpgWeaponData(ArpgItemQuality.MAGIC, List.of(affix))
                : existingData.withQuality(ArpgItemQuality.MAGIC).withAffixes(List.of(affix));
        ArpgWeaponHelper.setWeaponData(targetStack, updatedData);
        return CurrencyResult.ok();
    }

    /**
     * The preview leaves the affix list empty and describes the currency's affix with a note,
     * instead of adding a placeholder affix.
     */
    private static CurrencyResult previewSpecialShapingStone(ItemStack targetStack, ArpgItemQuality quality, ArpgAffixInstance affix, ArpgCurrencyDefinition definition, boolean sealedCurrency) {
        if (!quality.isCommon()) {
            return CurrencyResult.fail();
        }
        ArpgWeaponData existingData = ArpgWeaponHelper.getWeaponData(targetStack);
        ArpgWeaponData previewData = existingData == null
                ? new ArpgWeaponData(ArpgItemQuality.MAGIC, List.of())
                : existingData.withQuality(ArpgItemQuality.MAGIC).withAffixes(List.of());
        ArpgWeaponHelper.setWeaponData(targetStack, previewData);
        ArpgWeaponHelper.setPreviewNotes(targetStack, specialPreviewNotes(definition, affix, sealedCurrency));
        return CurrencyResult.ok();
    }

    /**
     * Requires one or two regular affixes on a non-legendary item, and converts the item to MAGIC
     * before adding. For example, a rare item with 2 affixes becomes a magic item with 3. The
     * commit guard expects the count before adding plus one.
     */
    private static CurrencyResult applySpecialReinforcementStone(ItemStack targetStack, ArpgWeaponData weaponData, ArpgAffixInstance affix) {
        if (weaponData == null || weaponData.quality() == ArpgItemQuality.LEGENDARY || weaponData.affixCount() < 1 || weaponData.affixCount() > 2) {
            return CurrencyResult.fail();
        }
        ArpgWeaponData magicWeaponData = weaponData.quality() == ArpgItemQuality.MAGIC
                ? weaponData
                : weaponData.withQuality(ArpgItemQuality.MAGIC);
        if (magicWeaponData.affixCount() >= 3) {
            return CurrencyResult.fail();
        }
        ArpgWeaponData updated = magicWeaponData.withAddedAffix(affix);
        return commitWithAffixCountGuard(targetStack, updated, magicWeaponData.affixCount() + 1) ? CurrencyResult.ok() : CurrencyResult.fail();
    }

    /**
     * Same eligibility as the apply method. It writes the MAGIC conversion without the affix and
     * adds the special note.
     */
    private static CurrencyResult previewSpecialReinforcementStone(ItemStack targetStack, ArpgWeaponData weaponData, ArpgAffixInstance affix, ArpgCurrencyDefinition definition, boolean sealedCurrency) {
        if (weaponData == null || weaponData.quality() == ArpgItemQuality.LEGENDARY || weaponData.affixCount() < 1 || weaponData.affixCount() > 2) {
            return CurrencyResult.fail();
        }
        ArpgWeaponData magicWeaponData = weaponData.quality() == ArpgItemQuality.MAGIC
                ? weaponData
                : weaponData.withQuality(ArpgItemQuality.MAGIC);
        if (magicWeaponData.affixCount() >= 3) {
            return CurrencyResult.fail();
        }
        ArpgWeaponHelper.setWeaponData(targetStack, magicWeaponData);
        ArpgWeaponHelper.setPreviewNotes(targetStack, specialPreviewNotes(definition, affix, sealedCurrency));
        return CurrencyResult.ok();
    }

    /**
     * Cursed items are refused. The count after adding decides the quality: 4 or more gives RARE,
     * fewer gives MAGIC, and LEGENDARY stays LEGENDARY. For example, 3 affixes become 4 and the
     * item turns RARE; an item that already has 5 fails.
     */
    private static CurrencyResult applySpecialTemperingStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, ArpgAffixInstance affix) {
        if (quality == ArpgItemQuality.CURSED) {
            return CurrencyResult.fail();
        }
        List<ArpgAffixInstance> affixes = weaponData == null ? List.of() : weaponData.affixes();
        int currentAffixCount = affixes.size();
        int maxAffixCount = quality == ArpgItemQuality.LEGENDARY ? LEGENDARY_RANDOM_AFFIX_LIMIT : LEGENDARY_RANDOM_AFFIX_LIMIT;
        if (currentAffixCount >= maxAffixCount) {
            return CurrencyResult.fail();
        }
        int targetAffixCount = currentAffixCount + 1;
        ArpgItemQuality targetQuality = quality == ArpgItemQuality.LEGENDARY
                ? ArpgItemQuality.LEGENDARY
                : targetAffixCount >= 4 ? ArpgItemQuality.RARE : ArpgItemQuality.MAGIC;
        ArpgWeaponData baseData = weaponData == null
                ? new ArpgWeaponData(targetQuality, List.of())
                : weaponData.withQuality(targetQuality);
        ArpgWeaponData updated = baseData.withAddedAffix(affix);
        return commitWithAffixCountGuard(targetStack, updated, targetAffixCount) ? CurrencyResult.ok() : CurrencyResult.fail();
    }

    /**
     * Applies the same quality rule as the apply path, so the previewed quality matches, but the
     * new affix appears only as a note.
     */
    private static CurrencyResult previewSpecialTemperingStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, ArpgAffixInstance affix, ArpgCurrencyDefinition definition, boolean sealedCurrency) {
        if (quality == ArpgItemQuality.CURSED) {
            return CurrencyResult.fail();
        }
        List<ArpgAffixInstance> affixes = weaponData == null ? List.of() : weaponData.affixes();
        int currentAffixCount = affixes.size();
        int maxAffixCount = quality == ArpgItemQuality.LEGENDARY ? LEGENDARY_RANDOM_AFFIX_LIMIT : LEGENDARY_RANDOM_AFFIX_LIMIT;
        if (currentAffixCount >= maxAffixCount) {
            return CurrencyResult.fail();
        }
        int targetAffixCount = currentAffixCount + 1;
        ArpgItemQuality targetQuality = quality == ArpgItemQuality.LEGENDARY
                ? ArpgItemQuality.LEGENDARY
                : targetAffixCount >= 4 ? ArpgItemQuality.RARE : ArpgItemQuality.MAGIC;
        ArpgWeaponData baseData = weaponData == null
                ? new ArpgWeaponData(targetQuality, List.of())
                : weaponData.withQuality(targetQuality);
        ArpgWeaponHelper.setWeaponData(targetStack, baseData);
        ArpgWeaponHelper.setPreviewNotes(targetStack, specialPreviewNotes(definition, affix, sealedCurrency));
        return CurrencyResult.ok();
    }

    /**
     * The currency's affix must resolve to T1 because it becomes the legendary affix. The regular
     * list is padded with placeholders up to five, and only the ascend note is written; the affix
     * name itself is not put in a note.
     */
    private static CurrencyResult previewSpecialAscensionStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, ArpgAffixInstance previewT1Affix, ArpgCurrencyDefinition definition, boolean sealedCurrency) {
        if (!canUseAscensionStone(quality, weaponData) || previewT1Affix.tier() != ArpgAffixTier.T1) {
            return CurrencyResult.fail();
        }
        ArpgWeaponData baseData = buildAscendedPreviewData(weaponData, previewT1Affix);
        ArpgWeaponHelper.setWeaponData(targetStack, baseData);
        ArpgWeaponHelper.setPreviewNotes(targetStack, new ArpgPreviewNotes(List.of(PREVIEW_NOTE_ASCEND_TO_FIVE_AFFIXES)));
        return CurrencyResult.ok();
    }

    /**
     * Unlike plain ascension, the legendary affix is the currency's own affix rather than a fresh
     * T1 roll. Only the regular affixes are random.
     */
    private static CurrencyResult applySpecialAscensionStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, ArpgAffixInstance previewT1Affix, RandomSource random) {
        if (!canUseAscensionStone(quality, weaponData) || previewT1Affix.tier() != ArpgAffixTier.T1) {
            return CurrencyResult.fail();
        }
        Optional<ArpgWeaponData> ascendedData = buildSpecialAscendedWeaponData(targetStack, weaponData, previewT1Affix, random);
        if (ascendedData.isEmpty()) {
            return CurrencyResult.fail();
        }
        ArpgWeaponHelper.setWeaponData(targetStack, ascendedData.get());
        return CurrencyResult.ok();
    }

    /**
     * Common items only. One affix is rolled at MAGIC quality, checked against every existing
     * affix slot, and the regular list is replaced by that single affix.
     */
    private static CurrencyResult applyShapingStone(ItemStack targetStack, ArpgItemQuality quality, RandomSource random) {
        if (!quality.isCommon()) {
            return CurrencyResult.fail();
        }

        ArpgWeaponData existingData = ArpgWeaponHelper.getWeaponData(targetStack);
        Optional<ArpgAffixInstance> affix = ArpgAffixes.rollNewAffix(targetStack, allExistingAffixes(existingData), random, ArpgItemQuality.MAGIC);
        if (affix.isEmpty()) {
            return CurrencyResult.fail();
        }

        ArpgWeaponData updatedData = existingData == null
                ? new ArpgWeaponData(ArpgItemQuality.MAGIC, List.of(affix.get()))
                : existingData.withQuality(ArpgItemQuality.MAGIC).withAffixes(List.of(affix.get()));
        ArpgWeaponHelper.setWeaponData(targetStack, updatedData);
        return CurrencyResult.ok();
    }

    /**
     * Shows one T4 placeholder in place of the random affix, which resolvePreviewAffixes can later
     * turn into a real roll.
     */
    private static CurrencyResult previewShapingStone(ItemStack targetStack, ArpgItemQuality quality) {
        if (!quality.isCommon()) {
            return CurrencyResult.fail();
        }

        ArpgWeaponData existingData = ArpgWeaponHelper.getWeaponData(targetStack);
        ArpgWeaponData previewData = existingData == null
                ? new ArpgWeaponData(ArpgItemQuality.MAGIC, List.of(previewAffix()))
                : existingData.withQuality(ArpgItemQuality.MAGIC).withAffixes(List.of(previewAffix()));
        ArpgWeaponHelper.setWeaponData(targetStack, previewData);
        return CurrencyResult.ok();
    }

    /**
     * Same eligibility and MAGIC conversion as the special reinforcement stone. The added affix is
     * rolled here at MAGIC quality against every existing affix slot.
     */
    private static CurrencyResult applyReinforcementStone(ItemStack targetStack, ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData == null || weaponData.quality() == ArpgItemQuality.LEGENDARY || weaponData.affixCount() < 1 || weaponData.affixCount() > 2) {
            return CurrencyResult.fail();
        }

        ArpgWeaponData magicWeaponData = weaponData.quality() == ArpgItemQuality.MAGIC ? weaponData : weaponData.withQuality(ArpgItemQuality.MAGIC);
        if (magicWeaponData.affixCount() >= 3) {
            return CurrencyResult.fail();
        }

        Optional<ArpgAffixInstance> affix = ArpgAffixes.rollNewAffix(targetStack, allExistingAffixes(magicWeaponData), random, ArpgItemQuality.MAGIC);
        if (affix.isEmpty()) {
            return CurrencyResult.fail();
        }

        ArpgWeaponData updated = magicWeaponData.withAddedAffix(affix.get());
        return commitWithAffixCountGuard(targetStack, updated, magicWeaponData.affixCount() + 1) ? CurrencyResult.ok() : CurrencyResult.fail();
    }

    /**
     * Appends a single placeholder to the MAGIC-converted data; the real stone would add one
     * rolled affix in its place.
     */
    private static CurrencyResult previewReinforcementStone(ItemStack targetStack, ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.quality() == ArpgItemQuality.LEGENDARY || weaponData.affixCount() < 1 || weaponData.affixCount() > 2) {
            return CurrencyResult.fail();
        }

        ArpgWeaponData magicWeaponData = weaponData.quality() == ArpgItemQuality.MAGIC ? weaponData : weaponData.withQuality(ArpgItemQuality.MAGIC);
        if (magicWeaponData.affixCount() >= 3) {
            return CurrencyResult.fail();
        }

        ArpgWeaponHelper.setWeaponData(targetStack, magicWeaponData.withAddedAffix(previewAffix()));
        return CurrencyResult.ok();
    }

    /**
     * Adds one affix and raises quality as the count grows. When a weapon reaches exactly its
     * fourth affix as it becomes RARE and has no weapon damage affix yet, that fourth roll is
     * forced to be a weapon damage affix. For example, a magic sword with 3 non-damage affixes
     * gets a damage affix as its fourth.
     */
    private static CurrencyResult applyTemperingStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, RandomSource random) {
        if (quality == ArpgItemQuality.CURSED) {
            return CurrencyResult.fail();
        }

        List<ArpgAffixInstance> affixes = weaponData == null ? List.of() : weaponData.affixes();
        int currentAffixCount = affixes.size();
        int maxAffixCount = quality == ArpgItemQuality.LEGENDARY ? LEGENDARY_RANDOM_AFFIX_LIMIT : LEGENDARY_RANDOM_AFFIX_LIMIT;
        if (currentAffixCount >= maxAffixCount) {
            return CurrencyResult.fail();
        }

        int targetAffixCount = currentAffixCount + 1;
        ArpgItemQuality targetQuality = quality == ArpgItemQuality.LEGENDARY
                ? ArpgItemQuality.LEGENDARY
                : targetAffixCount >= 4 ? ArpgItemQuality.RARE : ArpgItemQuality.MAGIC;
        boolean forceWeaponDamageAffix = ArpgWeaponHelper.isAffixableWeapon(targetStack)
                && targetQuality == ArpgItemQuality.RARE
                && targetAffixCount == 4
                && !ArpgAffixes.hasWeaponDamageAffix(affixes);
        Optional<ArpgAffixInstance> affix = forceWeaponDamageAffix
                ? ArpgAffixes.rollNewWeaponDamageAffix(targetStack, allExistingAffixes(weaponData), random, targetQuality)
                : ArpgAffixes.rollNewAffix(targetStack, allExistingAffixes(weaponData), random, targetQuality);
        if (affix.isEmpty()) {
            return CurrencyResult.fail();
        }

        ArpgWeaponData baseData = weaponData == null
                ? new ArpgWeaponData(targetQuality, List.of())
                : weaponData.withQuality(targetQuality);
        ArpgWeaponData updated = baseData.withAddedAffix(affix.get());
        return commitWithAffixCountGuard(targetStack, updated, targetAffixCount) ? CurrencyResult.ok() : CurrencyResult.fail();
    }

    /**
     * Applies the same quality rule as applyTemperingStone and appends a placeholder, so the
     * previewed quality and count match the real result.
     */
    private static CurrencyResult previewTemperingStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData) {
        if (quality == ArpgItemQuality.CURSED) {
            return CurrencyResult.fail();
        }

        List<ArpgAffixInstance> affixes = weaponData == null ? List.of() : weaponData.affixes();
        int currentAffixCount = affixes.size();
        int maxAffixCount = quality == ArpgItemQuality.LEGENDARY ? LEGENDARY_RANDOM_AFFIX_LIMIT : LEGENDARY_RANDOM_AFFIX_LIMIT;
        if (currentAffixCount >= maxAffixCount) {
            return CurrencyResult.fail();
        }

        int targetAffixCount = currentAffixCount + 1;
        ArpgItemQuality targetQuality = quality == ArpgItemQuality.LEGENDARY
                ? ArpgItemQuality.LEGENDARY
                : targetAffixCount >= 4 ? ArpgItemQuality.RARE : ArpgItemQuality.MAGIC;
        ArpgWeaponData baseData = weaponData == null
                ? new ArpgWeaponData(targetQuality, List.of())
                : weaponData.withQuality(targetQuality);
        ArpgWeaponHelper.setWeaponData(targetStack, baseData.withAddedAffix(previewAffix()));
        return CurrencyResult.ok();
    }

    /**
     * Requires weapon data and refuses legendary items. The restore percentage is taken from the
     * affix count before clearing. Example: 3 affixes give 45%; on an item with max damage 250 and
     * current damage 150, round(112.5) = 113 is restored, leaving damage 37. The random source is
     * not used.
     */
    private static CurrencyResult applyReforgingStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, RandomSource random) {
        // 传奇装备不接受重铸
        if (weaponData == null) {
            return CurrencyResult.fail();
        }
        if (quality == ArpgItemQuality.LEGENDARY) {
            return CurrencyResult.fail();
        }
        int removedAffixCount = weaponData.affixCount();
        double restorePercent = reforgingStoneRestorePercent(removedAffixCount);
        ArpgWeaponHelper.clearMutableArpgDataPreservingSealed(targetStack);
        clearEnchantments(targetStack);
        restoreDurabilityByPercentOfMax(targetStack, restorePercent);
        return CurrencyResult.ok();
    }

    /**
     * Every step of the apply path is deterministic, so the preview performs exactly the same work
     * and shows the real outcome.
     */
    private static CurrencyResult previewReforgingStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData) {
        if (weaponData == null) {
            return CurrencyResult.fail();
        }
        if (quality == ArpgItemQuality.LEGENDARY) {
            return CurrencyResult.fail();
        }
        int removedAffixCount = weaponData.affixCount();
        double restorePercent = reforgingStoneRestorePercent(removedAffixCount);
        ArpgWeaponHelper.clearMutableArpgDataPreservingSealed(targetStack);
        clearEnchantments(targetStack);
        restoreDurabilityByPercentOfMax(targetStack, restorePercent);
        return CurrencyResult.ok();
    }

    private static CurrencyResult applyCelestialFragment(ItemStack targetStack, ArpgWeaponData weaponData, RandomSource random) {
        return refreshLegendaryAffix(targetStack, weaponData, random);
    }

    /**
     * Same eligibility as refreshLegendaryAffix; the preview only adds a note because the new
     * legendary affix is random.
     */
    private static CurrencyResult previewCelestialFragment(ItemStack targetStack, ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.quality() != ArpgItemQuality.LEGENDARY || weaponData.legendaryAffix() == null) {
            return CurrencyResult.fail();
        }
        ArpgWeaponHelper.setPreviewNotes(targetStack, new ArpgPreviewNotes(List.of(PREVIEW_NOTE_REFRESH_LEGENDARY_AFFIX)));
        return CurrencyResult.ok();
    }

    /**
     * Requires a legendary item that already has a legendary affix. The replacement is a T1 roll,
     * with all current slots, including the legendary affix being replaced, passed as existing
     * affixes. It is never forced to be a weapon damage affix.
     */
    private static CurrencyResult refreshLegendaryAffix(ItemStack targetStack, ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData == null || weaponData.quality() != ArpgItemQuality.LEGENDARY || weaponData.legendaryAffix() == null) {
            return CurrencyResult.fail();
        }

        Optional<ArpgAffixInstance> refreshedAffix = rollLegendaryAffix(targetStack, combinedOrbAffixes(weaponData), random, false);
        if (refreshedAffix.isEmpty()) {
            return CurrencyResult.fail();
        }

        ArpgWeaponHelper.setWeaponData(targetStack, weaponData.withLegendaryAffix(refreshedAffix.get()));
        return CurrencyResult.ok();
    }

    /**
     * Maps the number of removed affixes to a share of max durability: 1 → 15%, 2 → 30%, 3 → 45%,
     * 4 → 75%, 5 or more → 100%, and zero or negative → 0, which later skips the restore.
     */
    private static double reforgingStoneRestorePercent(int removedAffixCount) {
        return switch (removedAffixCount) {
            case 1 -> 0.15D;
            case 2 -> 0.30D;
            case 3 -> 0.45D;
            case 4 -> 0.75D;
            case 5 -> 1.00D;
            default -> removedAffixCount >= 5 ? 1.00D : 0.0D;
        };
    }

    /**
     * Items that carry the ENCHANTABLE component get an explicitly empty enchantment list, while
     * other items have the component removed entirely. Stored enchantments are always removed.
     */
    private static void clearEnchantments(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        if (stack.has(net.minecraft.core.component.DataComponents.ENCHANTABLE)) {
            stack.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        } else {
            stack.remove(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        }
        stack.remove(net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS);
    }

    /**
     * Skips percentages near zero, items with no max durability and undamaged items. The amount is
     * the percentage of max durability, rounded, and the result is clamped so damage never goes
     * below zero.
     */
    private static void restoreDurabilityByPercentOfMax(ItemStack stack, double restorePercent) {
        if (stack == null || stack.isEmpty() || restorePercent <= 0.000001D) {
            return;
        }

        int maxDamage = stack.getMaxDamage();
        if (maxDamage <= 0) {
            return;
        }

        int currentDamage = stack.has(net.minecraft.core.component.DataComponents.DAMAGE) ? stack.getDamageValue() : 0;
        if (currentDamage <= 0) {
            return;
        }

        int restoreAmount = (int) Math.round(maxDamage * restorePercent);
        if (restoreAmount <= 0) {
            return;
        }

        stack.set(net.minecraft.core.component.DataComponents.DAMAGE, Math.max(0, currentDamage - restoreAmount));
    }

    /**
     * Removes one regular affix chosen uniformly, whatever its tier. Removing the last affix keeps
     * the data on a legendary item and otherwise clears the mutable data while keeping the sealed
     * data. A RARE item that drops below 4 affixes becomes MAGIC; for example, 4 affixes become 3
     * and the item is magic.
     */
    private static CurrencyResult applyStrippingStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData == null || weaponData.affixCount() == 0) {
            return CurrencyResult.fail();
        }

        int removedIndex = random.nextInt(weaponData.affixCount());
        ArpgWeaponData updated = weaponData.withoutAffix(removedIndex);
        if (updated.affixCount() == 0) {
            if (quality == ArpgItemQuality.LEGENDARY) {
                ArpgWeaponHelper.setWeaponData(targetStack, updated);
                return CurrencyResult.ok();
            }
            ArpgWeaponHelper.clearMutableArpgDataPreservingSealed(targetStack);
            return CurrencyResult.ok();
        }

        if (quality == ArpgItemQuality.RARE && updated.affixCount() < 4) {
            updated = updated.withQuality(ArpgItemQuality.MAGIC);
        }

        ArpgWeaponHelper.setWeaponData(targetStack, updated);
        return CurrencyResult.ok();
    }

    /**
     * The removed affix is random, so the preview leaves the item as it is and only adds a note.
     */
    private static CurrencyResult previewStrippingStone(ItemStack targetStack, ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.affixCount() == 0) {
            return CurrencyResult.fail();
        }

        ArpgWeaponHelper.setPreviewNotes(targetStack, new ArpgPreviewNotes(List.of(PREVIEW_NOTE_RANDOM_REMOVE_AFFIX)));
        return CurrencyResult.ok();
    }

    /**
     * Converts the item to the cursed ALIEN variant and applies 1 to 5 random effects. Durability
     * is fully restored, the weapon data is written, the saved rune components are put back, the
     * bloodthirst counter is updated, and the name prefix is derived from the name captured before
     * any change.
     */
    private static CurrencyResult applyAlienOrb(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, RandomSource random) {
        if (!canAlienateWithOrb(targetStack, quality, weaponData)) {
            return CurrencyResult.fail();
        }

        // 异化会重写装备数据：先记下符文原型、自然状态与剩余异化次数，写回后再恢复。
        Component originalName = currentDisplayName(targetStack);
        String existingRuneArchetype = targetStack.get(ArpgDataComponents.RUNE_ARCHETYPE);
        String existingNatureState = targetStack.get(ArpgDataComponents.RUNE_NATURE_STATE);
        int remainingAlienations = ArpgRuneCursedService.bloodthirstAlienationRemaining(targetStack, weaponData);
        boolean originalHadCursedAffix = hasCursedAffix(weaponData);
        ArpgWeaponData corruptedData = toAlienOrbBaseData(weaponData, originalHadCursedAffix);
        int effectCount = random.nextIntBetweenInclusive(1, 5);
        boolean addedFixedT2Affix = false;
        for (int i = 0; i < effectCount; i++) {
            AlienOrbEffect effect = AlienOrbEffect.roll(random, !addedFixedT2Affix, corruptedData.infusionAffix() != null);
            int beforeFixedCount = corruptedData.fixedAffixes().size();
            corruptedData = applyAlienOrbEffect(targetStack, corruptedData, effect, random, originalHadCursedAffix);
            if (effect == AlienOrbEffect.ADD_FIXED_T2_AFFIX && corruptedData.fixedAffixes().size() > beforeFixedCount) {
                addedFixedT2Affix = true;
            }
        }

        // Durability is restored before writing the new data. The rune components are restored
        // after writing, because the existing comment notes the write can overwrite them.
        ArpgWeaponHelper.restoreFullDurability(targetStack);
        ArpgWeaponHelper.setWeaponData(targetStack, corruptedData);
        if (existingRuneArchetype != null) {
            targetStack.set(ArpgDataComponents.RUNE_ARCHETYPE, existingRuneArchetype);
        }
        if (existingNatureState != null) {
            targetStack.set(ArpgDataComponents.RUNE_NATURE_STATE, existingNatureState);
        }
        // Bloodthirst runes spend one alienation charge; for example, 2 remaining become 1. Any
        // other item loses the counter component. canAlienateWithOrb requires a positive count
        // before an already-alien item can be alienated again.
        if (ArpgRuneCursedService.isBloodthirstRune(targetStack)) {
            ArpgRuneCursedService.setBloodthirstAlienationRemaining(targetStack, remainingAlienations - 1);
        } else {
            targetStack.remove(ArpgDataComponents.RUNE_ALIENATION_REMAINING);
        }
        applyAlienPrefixName(targetStack, originalName);
        return CurrencyResult.ok();
    }

    /**
     * Repeats the apply bookkeeping on the preview copy (base data, durability, runes, counter and
     * name) but skips the random effects, which are described only by a note.
     */
    private static CurrencyResult previewAlienOrb(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData) {
        if (!canAlienateWithOrb(targetStack, quality, weaponData)) {
            return CurrencyResult.fail();
        }

        Component originalName = currentDisplayName(targetStack);
        String existingRuneArchetype = targetStack.get(ArpgDataComponents.RUNE_ARCHETYPE);
        String existingNatureState = targetStack.get(ArpgDataComponents.RUNE_NATURE_STATE);
        int remainingAlienations = ArpgRuneCursedService.bloodthirstAlienationRemaining(targetStack, weaponData);
        ArpgWeaponHelper.restoreFullDurability(targetStack);
        ArpgWeaponHelper.setWeaponData(targetStack, toAlienOrbBaseData(weaponData, hasCursedAffix(weaponData)));
        if (existingRuneArchetype != null) {
            targetStack.set(ArpgDataComponents.RUNE_ARCHETYPE, existingRuneArchetype);
        }
        if (existingNatureState != null) {
            targetStack.set(ArpgDataComponents.RUNE_NATURE_STATE, existingNatureState);
        }
        if (ArpgRuneCursedService.isBloodthirstRune(targetStack)) {
            ArpgRuneCursedService.setBloodthirstAlienationRemaining(targetStack, remainingAlienations - 1);
        } else {
            targetStack.remove(ArpgDataComponents.RUNE_ALIENATION_REMAINING);
        }
        applyAlienPrefixName(targetStack, originalName);
        ArpgWeaponHelper.setPreviewNotes(targetStack, new ArpgPreviewNotes(List.of(PREVIEW_NOTE_ALIEN_RANDOM_EFFECTS)));
        return CurrencyResult.ok();
    }

    /**
     * Rare items with affixes and no sealed affix yet. One affix, chosen by tier weight, moves
     * into the sealed-fixed list. The item becomes the cursed SEALED variant, losing its cursed
     * affix, and gains 1 to 3 replacement affixes at T3 to T1 rolled at CURSED quality. For
     * example, 5 affixes with 2 replacements must commit as 5 − 1 + 2 = 6.
     */
    private static CurrencyResult applySealedGem(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, RandomSource random) {
        if (!canUseSealedGem(quality, weaponData)) {
            return CurrencyResult.fail();
        }

        int sealedIndex = findWeightedSealAffixIndex(weaponData.affixes(), random);
        ArpgAffixInstance sealedAffix = weaponData.affixes().get(sealedIndex);
        List<ArpgAffixInstance> remainingAffixes = new ArrayList<>(weaponData.affixes());
        remainingAffixes.remove(sealedIndex);
        List<ArpgAffixInstance> sealedFixedAffixes = new ArrayList<>(weaponData.sealedFixedAffixes());
        sealedFixedAffixes.add(sealedAffix);

        ArpgWeaponData baseData = toSealedGemBaseData(weaponData)
                .withAffixes(remainingAffixes)
                .withSealedFixedAffixes(sealedFixedAffixes);
        int replacementCount = random.nextIntBetweenInclusive(1, 3);
        ArpgWeaponData updatedData = baseData;
        for (int i = 0; i < replacementCount; i++) {
            Optional<ArpgAffixInstance> replacement = ArpgAffixes.rollNewAffix(
                    targetStack,
                    combinedOrbAffixes(updatedData),
                    random,
                    List.of(ArpgAffixTier.T3, ArpgAffixTier.T2, ArpgAffixTier.T1),
                    ArpgItemQuality.CURSED
            );
            if (replacement.isEmpty()) {
                // A single failed replacement fails the whole gem, so a partial result is never
                // returned.
                return CurrencyResult.fail();
            }
            updatedData = updatedData.withAddedAffix(replacement.get());
        }
        return commitWithAffixCountGuard(targetStack, updatedData, weaponData.affixCount() - 1 + replacementCount) ? CurrencyResult.ok() : CurrencyResult.fail();
    }

    /**
     * Writes the cursed SEALED base without moving or rolling anything, and adds three notes for
     * the random steps the real gem performs.
     */
    private static CurrencyResult previewSealedGem(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData) {
        if (!canUseSealedGem(quality, weaponData)) {
            return CurrencyResult.fail();
        }

        ArpgWeaponHelper.setWeaponData(targetStack, toSealedGemBaseData(weaponData));
        ArpgWeaponHelper.setPreviewNotes(targetStack, new ArpgPreviewNotes(List.of(
                PREVIEW_NOTE_SEAL_WEIGHTED_AFFIX,
                "rune_random_affixes_1_3",
                PREVIEW_NOTE_TURN_INTO_CURSED
        )));
        return CurrencyResult.ok();
    }

    /**
     * Whether the infusion service reports the item ready decides between refreshing the infusion
     * affix and granting a random infusion value. An empty result from either fails the gem.
     */
    private static CurrencyResult applyInfusionGem(ItemStack targetStack, ArpgWeaponData weaponData, RandomSource random) {
        if (!canUseInfusionGem(targetStack, weaponData)) {
            return CurrencyResult.fail();
        }
        Optional<ArpgWeaponData> updatedData = ArpgInfusionService.isReadyForInfusionRefresh(targetStack, weaponData)
                ? ArpgInfusionService.refreshInfusionAffix(targetStack, weaponData, random)
                : ArpgInfusionService.grantRandomInfusionValue(targetStack, weaponData, random);
        if (updatedData.isEmpty()) {
            return CurrencyResult.fail();
        }
        ArpgWeaponHelper.setWeaponData(targetStack, updatedData.get());
        return CurrencyResult.ok();
    }

    /**
     * Uses the same readiness check as applyInfusionGem to pick which of the two notes to show.
     */
    private static CurrencyResult previewInfusionGem(ItemStack targetStack, ArpgWeaponData weaponData) {
        if (!canUseInfusionGem(targetStack, weaponData)) {
            return CurrencyResult.fail();
        }
        ArpgWeaponHelper.setPreviewNotes(targetStack, new ArpgPreviewNotes(List.of(
                ArpgInfusionService.isReadyForInfusionRefresh(targetStack, weaponData)
                        ? PREVIEW_NOTE_REFRESH_INFUSION_AFFIX
                        : PREVIEW_NOTE_GAIN_RANDOM_INFUSION_VALUE
        )));
        return CurrencyResult.ok();
    }

    /**
     * The preview checks that infusion is enabled and that the item is infusible. The apply path
     * below relies only on forceInfuseOnce returning a result.
     */
    private static CurrencyResult previewCreativeInstantInfusionGem(ItemStack targetStack) {
        if (!ArpgInfusionService.infusionEnabled()) {
            return CurrencyResult.fail();
        }
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(targetStack);
        if (!ArpgInfusionService.isInfusibleWeapon(targetStack, weaponData)) {
            return CurrencyResult.fail();
        }
        ArpgWeaponHelper.setPreviewNotes(targetStack, new ArpgPreviewNotes(List.of(PREVIEW_NOTE_CREATIVE_INSTANT_INFUSION)));
        return CurrencyResult.ok();
    }

    private static CurrencyResult applyCreativeInstantInfusionGem(ItemStack targetStack, RandomSource random) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(targetStack);
        Optional<ArpgWeaponData> infusedData = ArpgInfusionService.forceInfuseOnce(targetStack, weaponData, random);
        if (infusedData.isEmpty()) {
            return CurrencyResult.fail();
        }
        ArpgWeaponHelper.setWeaponData(targetStack, infusedData.get());
        return CurrencyResult.ok();
    }

    /**
     * Replaces one regular affix with the smallest tier ordinal (ties chosen at random) with a new
     * roll at the item's quality. The new affix is appended at the end, not put back at the
     * removed affix's position.
     */
    private static CurrencyResult applyPenanceStone(ItemStack targetStack, ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData == null || weaponData.affixCount() == 0) {
            return CurrencyResult.fail();
        }

        int indexToReplace = findLowestTierAffixIndex(weaponData.affixes(), random);
        List<ArpgAffixInstance> remaining = new ArrayList<>(weaponData.affixes());
        remaining.remove(indexToReplace);
        // The removed affix is left out of the existing list, so its own id can be rolled again.
        Optional<ArpgAffixInstance> replacement = ArpgAffixes.rollNewAffix(targetStack, combinedOrbAffixes(weaponData.withAffixes(remaining)), random, weaponData.quality());
        if (replacement.isEmpty()) {
            return CurrencyResult.fail();
        }
        remaining.add(replacement.get());

        ArpgWeaponData updated = weaponData.withAffixes(remaining);
        return commitWithAffixCountGuard(targetStack, updated, weaponData.affixCount()) ? CurrencyResult.ok() : CurrencyResult.fail();
    }

    /**
     * Writes the data, then reads it back, and succeeds only if the stored quality and
     * regular-affix count match what was intended. The write is not undone on false, but every
     * caller works on a copy that is discarded when the result fails.
     */
    private static boolean commitWithAffixCountGuard(ItemStack targetStack, ArpgWeaponData updatedData, int expectedAffixCount) {
        ArpgWeaponHelper.setWeaponData(targetStack, updatedData);
        ArpgWeaponData committedData = ArpgWeaponHelper.getWeaponData(targetStack);
        return committedData != null
                && committedData.quality() == updatedData.quality()
                && committedData.affixCount() == expectedAffixCount;
    }

    /**
     * The affix picked for replacement and the new affix are both random, so only two notes are
     * shown.
     */
    private static CurrencyResult previewPenanceStone(ItemStack targetStack, ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.affixCount() == 0) {
            return CurrencyResult.fail();
        }

        ArpgWeaponHelper.setPreviewNotes(targetStack, new ArpgPreviewNotes(List.of(
                PREVIEW_NOTE_REMOVE_LOWEST_TIER_AFFIX,
                PREVIEW_NOTE_ADD_RANDOM_AFFIX
        )));
        return CurrencyResult.ok();
    }

    /**
     * Keeps each regular affix's id and tier but draws a new roll value with nextFloat(). The
     * legendary affix is set back explicitly, so its roll value is not rerolled.
     */
    private static CurrencyResult applyEdictStone(ItemStack targetStack, ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData == null || weaponData.affixCount() == 0) {
            return CurrencyResult.fail();
        }

        List<ArpgAffixInstance> rerolled = new ArrayList<>();
        for (ArpgAffixInstance affix : weaponData.affixes()) {
            rerolled.add(new ArpgAffixInstance(affix.affixId(), affix.tier(), random.nextFloat()));
        }
        ArpgWeaponHelper.setWeaponData(targetStack, weaponData.withAffixes(rerolled).withLegendaryAffix(weaponData.legendaryAffix()));
        return CurrencyResult.ok();
    }

    private static CurrencyResult previewEdictStone(ItemStack targetStack, ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.affixCount() == 0) {
            return CurrencyResult.fail();
        }

        ArpgWeaponHelper.setPreviewNotes(targetStack, new ArpgPreviewNotes(List.of(PREVIEW_NOTE_REROLL_AFFIX_VALUES)));
        return CurrencyResult.ok();
    }

    /**
     * Fills the regular affixes up to five at LEGENDARY quality and then adds a random T1
     * legendary affix. If any roll fails, the item is left as it was.
     */
    private static CurrencyResult applyAscensionStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData, RandomSource random) {
        if (!canUseAscensionStone(quality, weaponData)) {
            return CurrencyResult.fail();
        }

        Optional<ArpgWeaponData> ascendedData = buildAscendedWeaponData(targetStack, weaponData, random);
        if (ascendedData.isEmpty()) {
            return CurrencyResult.fail();
        }

        ArpgWeaponHelper.setWeaponData(targetStack, ascendedData.get());
        return CurrencyResult.ok();
    }

    /**
     * Shows placeholders up to five regular affixes plus a T1 placeholder in the legendary slot.
     */
    private static CurrencyResult previewAscensionStone(ItemStack targetStack, ArpgItemQuality quality, ArpgWeaponData weaponData) {
        if (!canUseAscensionStone(quality, weaponData)) {
            return CurrencyResult.fail();
        }

        ArpgWeaponHelper.setWeaponData(targetStack, buildAscendedPreviewData(weaponData));
        return CurrencyResult.ok();
    }

    /**
     * Any sealed-fixed affix blocks ascension. Otherwise: COMMON needs no data or 0 affixes, MAGIC
     * needs 1 to 3, RARE needs 4 to 5, and every other quality, including legendary and cursed, is
     * refused.
     */
    private static boolean canUseAscensionStone(ArpgItemQuality quality, ArpgWeaponData weaponData) {
        if (weaponData != null && !weaponData.sealedFixedAffixes().isEmpty()) {
            return false;
        }
        if (quality == ArpgItemQuality.COMMON) {
            return weaponData == null || weaponData.affixCount() == 0;
        }
        if (weaponData == null) {
            return false;
        }
        if (quality == ArpgItemQuality.MAGIC) {
            return weaponData.affixCount() >= 1 && weaponData.affixCount() <= 3;
        }
        if (quality == ArpgItemQuality.RARE) {
            return weaponData.affixCount() >= 4 && weaponData.affixCount() <= LEGENDARY_RANDOM_AFFIX_LIMIT;
        }
        return false;
    }

    /**
     * Rolls regular affixes one by one until there are five, then adds a T1 legendary affix. That
     * legendary affix is forced to be a weapon damage affix when the item is a weapon and none of
     * the five regular affixes is one. Any failed roll gives an empty result.
     */
    private static Optional<ArpgWeaponData> buildAscendedWeaponData(ItemStack stack, ArpgWeaponData existingData, RandomSource random) {
        List<ArpgAffixInstance> affixes = new ArrayList<>(existingData == null ? List.of() : existingData.affixes());
        while (affixes.size() < LEGENDARY_RANDOM_AFFIX_LIMIT) {
            Optional<ArpgAffixInstance> rolledAffix = ArpgAffixes.rollNewAffix(
                    stack,
                    existingData == null
                            ? affixes
                            : combinedOrbAffixes(existingData.withQuality(ArpgItemQuality.LEGENDARY).withAffixes(affixes)),
                    random,
                    ArpgItemQuality.LEGENDARY
            );
            if (rolledAffix.isEmpty()) {
                return Optional.empty();
            }
            affixes.add(rolledAffix.get());
        }

        ArpgWeaponData ascendedData = existingData == null
                ? new ArpgWeaponData(ArpgItemQuality.LEGENDARY, affixes)
                : existingData.withQuality(ArpgItemQuality.LEGENDARY).withAffixes(affixes);
        boolean forceWeaponDamageAffix = ArpgWeaponHelper.isAffixableWeapon(stack) && !ArpgAffixes.hasWeaponDamageAffix(affixes);
        Optional<ArpgAffixInstance> legendaryAffix = rollLegendaryAffix(stack, combinedOrbAffixes(ascendedData), random, forceWeaponDamageAffix);
        return legendaryAffix.map(ascendedData::withLegendaryAffix);
    }

    /**
     * Fits the currency's stored affix to a specific target. The affix must be a known random
     * affix that the target can still roll and whose tiers are compatible with the currency.
     * Sealed currencies keep their stored tier. Unsealed ones reroll the tier from a seed built
     * from the currency seed, currency type, target item id, target quality and affix id, so
     * preview and craft agree while different items can get different tiers.
     */
    private static Optional<ArpgAffixInstance> getSpecialPreviewAffix(ItemStack currencyStack, ArpgCurrencyDefinition definition, ItemStack targetStack, ArpgItemQuality targetQuality) {
        ArpgSpecialCurrencyData specialCurrencyData = normalizedSpecialCurrencyData(currencyStack);
        if (specialCurrencyData == null || specialCurrencyData.previewAffix() == null) {
            return Optional.empty();
        }
        ArpgAffixInstance previewAffix = specialCurrencyData.previewAffix();
        if (definition == null || targetStack == null || targetStack.isEmpty() || targetQuality == null) {
            return Optional.empty();
        }
        if (ArpgAffixes.isNonRandomSpecialAffix(previewAffix.affixId())) {
            return Optional.empty();
        }
        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(previewAffix.affixId());
        if (definitionOptional.isEmpty()) {
            return Optional.empty();
        }
        ArpgAffixDefinition affixDefinition = definitionOptional.get();
        boolean sealedCurrency = isSealedEnchantCurrency(currencyStack);
        List<ArpgAffixTier> compatibleTiers = specialCompatibleTiers(definition, affixDefinition, sealedCurrency);
        ArpgWeaponData targetWeaponData = ArpgWeaponHelper.getWeaponData(targetStack);
        List<ArpgAffixInstance> existingAffixes = allExistingAffixes(targetWeaponData);
        // Rejects affixes the target cannot take, given all of its current slots, so the special
        // path never adds an affix the item cannot hold.
        if (compatibleTiers.isEmpty() || !ArpgAffixes.canRollAffix(targetStack, existingAffixes, previewAffix.affixId())) {
            return Optional.empty();
        }
        ArpgAffixTier resolvedTier;
        if (sealedCurrency) {
            // 封印货币的词条等阶本身就是 T2/T1，不再按普通同类货币随机等阶。
            resolvedTier = previewAffix.tier();
            // A sealed affix with no tier or with T0 cannot be used, because sealed currencies
            // only allow T2 or T1.
            if (resolvedTier == null || resolvedTier == ArpgAffixTier.T0) {
                return Optional.empty();
            }
        } else {
            double extraQualityCoefficient = switch (definition) {
                case SHAPING_STONE, REINFORCEMENT_STONE -> 0.25D;
                case TEMPERING_STONE -> 0.5D;
                default -> 0.0D;
            };
            long tierSeed = specialTierRollSeed(specialCurrencyData.seed(), definition, targetStack, targetQuality, previewAffix.affixId());
            // A fresh RandomSource built from the derived seed makes the tier a pure function of
            // its inputs, so repeated previews and the final craft all get the same tier.
            RandomSource tierRandom = RandomSource.create(tierSeed);
            Optional<ArpgAffixTier> rolledTier = ArpgAffixes.rollTierWithMinimum(
                    targetStack,
                    targetQuality,
                    tierRandom,
                    affixDefinition.availableTiers(),
                    definition.minimumAffixTier(),
                    extraQualityCoefficient
            );
            if (rolledTier.isEmpty()) {
                return Optional.empty();
            }
            resolvedTier = rolledTier.get();
        }
        // If the resolved tier is not compatible, it is replaced by the first compatible tier, in
        // the definition's order, for which isEqualOrBetterThan(requested) holds. If none holds,
        // the last compatible tier is used. The roll value is kept in both cases.
        if (!compatibleTiers.contains(resolvedTier)) {
            ArpgAffixTier requested = resolvedTier;
            resolvedTier = compatibleTiers.stream()
                    .filter(tier -> tier.isEqualOrBetterThan(requested))
                    .findFirst()
                    .orElse(compatibleTiers.getLast());
        }
        return Optional.of(new ArpgAffixInstance(previewAffix.affixId(), resolvedTier, previewAffix.roll()));
    }

    /**
     * Predicts the quality the target will have after the currency is applied, so the tier roll
     * uses that quality. Shaping gives MAGIC for common items, reinforcement gives MAGIC for items
     * with one or two affixes, tempering follows the count rule (4 or more affixes is RARE) and
     * ascension gives LEGENDARY. Other currencies get no target quality.
     */
    private static Optional<ArpgItemQuality> resolveSpecialTargetQuality(ArpgCurrencyDefinition definition, ArpgItemQuality currentQuality, ArpgWeaponData weaponData) {
        if (definition == null || currentQuality == null) {
            return Optional.empty();
        }
        return switch (definition) {
            case SHAPING_STONE -> currentQuality.isCommon() ? Optional.of(ArpgItemQuality.MAGIC) : Optional.empty();
            case REINFORCEMENT_STONE -> weaponData != null && weaponData.affixCount() >= 1 && weaponData.affixCount() <= 2
                    ? Optional.of(ArpgItemQuality.MAGIC)
                    : Optional.empty();
            case TEMPERING_STONE -> {
                if (currentQuality == ArpgItemQuality.CURSED) {
                    yield Optional.empty();
                }
                int currentAffixCount = weaponData == null ? 0 : weaponData.affixCount();
                // Reinforcement's legendary refusal is not checked here; the reinforcement methods
                // reject legendary items themselves.
                int maxAffixCount = currentQuality == ArpgItemQuality.LEGENDARY ? LEGENDARY_RANDOM_AFFIX_LIMIT : LEGENDARY_RANDOM_AFFIX_LIMIT;
                if (currentAffixCount >= maxAffixCount) {
                    yield Optional.empty();
                }
                int targetAffixCount = currentAffixCount + 1;
                yield Optional.of(currentQuality == ArpgItemQuality.LEGENDARY
                        ? ArpgItemQuality.LEGENDARY
                        : targetAffixCount >= 4 ? ArpgItemQuality.RARE : ArpgItemQuality.MAGIC);
            }
            case ASCENSION_STONE -> canUseAscensionStone(currentQuality, weaponData)
                    ? Optional.of(ArpgItemQuality.LEGENDARY)
                    : Optional.empty();
            default -> Optional.empty();
        };
    }

    /**
     * Sealed currencies may use only the affix's T2 and T1 tiers. Unsealed currencies may use
     * every non-T0 tier that is equal to or better than the currency's minimum tier. An empty list
     * means the affix cannot appear on this currency.
     */
    private static List<ArpgAffixTier> specialCompatibleTiers(ArpgCurrencyDefinition definition, ArpgAffixDefinition affixDefinition, boolean sealedCurrency) {
        if (definition == null || affixDefinition == null) {
            return List.of();
        }
        return sealedCurrency
                ? affixDefinition.availableTiers().stream()
                .filter(SEALED_CURRENCY_ALLOWED_TIERS::contains)
                .toList()
                : affixDefinition.availableTiers().stream()
                .filter(tier -> tier != ArpgAffixTier.T0)
                .filter(tier -> tier.isEqualOrBetterThan(definition.minimumAffixTier()))
                .toList();
    }

    /**
     * Hidden previews and unsealed currencies are returned unchanged. Sealed ones are normalized,
     * which may write new data onto the stack as a side effect of reading.
     */
    private static ArpgSpecialCurrencyData normalizedSpecialCurrencyData(ItemStack stack) {
        // 封印货币读取时顺带规范化其预览词条。
        ArpgSpecialCurrencyData data = stack == null ? null : stack.get(ArpgDataComponents.SPECIAL_CURRENCY_DATA);
        if (data == null || data.previewAffix() == null) {
            return data;
        }
        if (stack == null || stack.isEmpty() || !Boolean.TRUE.equals(stack.get(ArpgDataComponents.SEALED_CURRENCY))) {
            return data;
        }
        return normalizeSealedSpecialCurrencyData(stack);
    }

    /**
     * Ascension stones are excluded even if flagged as sealed. The stack is written only when
     * normalization actually changes the affix, so repeated reads of already valid data do not
     * touch the stack.
     */
    private static ArpgSpecialCurrencyData normalizeSealedSpecialCurrencyData(ItemStack stack) {
        // 把封印货币的词条收口到合法的 T2/T1，有变化时写回物品。
        ArpgSpecialCurrencyData data = stack == null ? null : stack.get(ArpgDataComponents.SPECIAL_CURRENCY_DATA);
        if (data == null || data.previewAffix() == null) {
            return data;
        }
        Optional<ArpgCurrencyDefinition> definitionOptional = getDefinition(stack)
                .filter(ArpgCurrencyDefinition::isEnchantCurrency)
                .filter(definition -> definition != ArpgCurrencyDefinition.ASCENSION_STONE);
        if (definitionOptional.isEmpty() || !Boolean.TRUE.equals(stack.get(ArpgDataComponents.SEALED_CURRENCY))) {
            return data;
        }
        ArpgCurrencyDefinition definition = definitionOptional.get();
        ArpgAffixInstance normalizedAffix = normalizeSealedSpecialCurrencyAffix(definition, data.seed(), data.previewAffix());
        if (normalizedAffix == null || normalizedAffix.equals(data.previewAffix())) {
            return data;
        }
        ArpgSpecialCurrencyData normalizedData = new ArpgSpecialCurrencyData(data.seed(), normalizedAffix);
        stack.set(ArpgDataComponents.SPECIAL_CURRENCY_DATA, normalizedData);
        return normalizedData;
    }

    /**
     * Three outcomes, tried in order. A valid candidate at an allowed tier is kept. A candidate at
     * T4, T3 or no tier is promoted to T2 if it supports T2. Anything else, such as a T0 tier or
     * an affix no longer in the pool, gets a deterministic T2 replacement; if no replacement
     * exists, the affix is kept as it is.
     */
    private static ArpgAffixInstance normalizeSealedSpecialCurrencyAffix(ArpgCurrencyDefinition definition, long seed, ArpgAffixInstance affix) {
        if (definition == null || affix == null) {
            return affix;
        }
        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId())
                .filter(candidate -> isSpecialPreviewCandidate(definition, candidate, true));
        if (definitionOptional.isPresent()) {
            ArpgAffixDefinition affixDefinition = definitionOptional.get();
            if (isAllowedSealedCurrencyTier(affix.tier()) && affixDefinition.supportsTier(affix.tier())) {
                return affix;
            }
            if (isBelowSealedCurrencyMinimum(affix.tier()) && affixDefinition.supportsTier(ArpgAffixTier.T2)) {
                // Example: a T3 affix that supports T2 becomes T2 with the same id and roll value.
                return new ArpgAffixInstance(affix.affixId(), ArpgAffixTier.T2, affix.roll());
            }
        }
        return rollReplacementSealedT2Affix(definition, seed, affix).orElse(affix);
    }

    /**
     * Candidates are sealed-pool affixes that support T2. The seed mixes the currency seed with
     * the source affix, so every read of the same stack picks the same replacement and roll value,
     * and the data written back stays stable.
     */
    private static Optional<ArpgAffixInstance> rollReplacementSealedT2Affix(ArpgCurrencyDefinition definition, long seed, ArpgAffixInstance sourceAffix) {
        // 原词条无法在封印货币下保留时的兜底：按源词条派生稳定种子，重复读取结果一致。
        List<ArpgAffixDefinition> candidates = specialPreviewCandidates(definition, true).stream()
                .filter(affix -> affix.supportsTier(ArpgAffixTier.T2))
                .toList();
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        RandomSource random = RandomSource.create(sealedCurrencyMigrationSeed(seed, definition, sourceAffix));
        ArpgAffixDefinition chosen = candidates.get(random.nextInt(candidates.size()));
        return Optional.of(new ArpgAffixInstance(chosen.id(), ArpgAffixTier.T2, random.nextFloat()));
    }

    /**
     * Draws from the full configured affix list, filtered per currency and per sealed state. An
     * empty result means this currency cannot become special.
     */
    private static List<ArpgAffixDefinition> specialPreviewCandidates(ArpgCurrencyDefinition definition, boolean sealedCurrency) {
        if (definition == null) {
            return List.of();
        }
        return ArpgAffixConfig.definitions().stream()
                .filter(affix -> isSpecialPreviewCandidate(definition, affix, sealedCurrency))
                .toList();
    }

    private static boolean isSpecialPreviewCandidate(ArpgCurrencyDefinition definition, ArpgAffixDefinition affixDefinition, boolean sealedCurrency) {
        // 诅咒负面、非随机特殊词条和 rune_ 词条不进入特殊货币词条池。
        return affixDefinition != null
                && !ArpgAffixes.isCursedNegativeAffix(affixDefinition.id())
                && !ArpgAffixes.isNonRandomSpecialAffix(affixDefinition.id())
                && !affixDefinition.id().startsWith("rune_")
                && !specialCompatibleTiers(definition, affixDefinition, sealedCurrency).isEmpty();
    }

    private static boolean isAllowedSealedCurrencyTier(ArpgAffixTier tier) {
        return SEALED_CURRENCY_ALLOWED_TIERS.contains(tier);
    }

    private static boolean isBelowSealedCurrencyMinimum(ArpgAffixTier tier) {
        // A missing tier counts as below the sealed minimum, so it is promoted to T2 rather than
        // kept.
        return tier == null || tier == ArpgAffixTier.T4 || tier == ArpgAffixTier.T3;
    }

    /**
     * Folds each input into the seed with the multiply-by-31 pattern used by String.hashCode, with
     * fixed placeholder values for missing parts, and finally XORs with a fixed mask. Long
     * overflow simply wraps, which keeps the result deterministic.
     */
    private static long sealedCurrencyMigrationSeed(long baseSeed, ArpgCurrencyDefinition definition, ArpgAffixInstance sourceAffix) {
        long mixedSeed = baseSeed;
        mixedSeed = 31L * mixedSeed + (definition == null ? 0L : definition.ordinal());
        mixedSeed = 31L * mixedSeed + (sourceAffix == null || sourceAffix.affixId() == null ? 0L : sourceAffix.affixId().hashCode());
        mixedSeed = 31L * mixedSeed + (sourceAffix == null || sourceAffix.tier() == null ? -1L : sourceAffix.tier().ordinal());
        mixedSeed = 31L * mixedSeed + (sourceAffix == null ? 0L : Float.floatToIntBits(sourceAffix.roll()));
        mixedSeed ^= 0x51EAEEDC2EED5EAL;
        return mixedSeed;
    }

    /**
     * Combines the same way, but uses the target's registry id string and target quality, so the
     * seed, and hence the tier, depends on which item the currency is applied to.
     */
    private static long specialTierRollSeed(long baseSeed, ArpgCurrencyDefinition definition, ItemStack targetStack, ArpgItemQuality targetQuality, String affixId) {
        long mixedSeed = baseSeed;
        mixedSeed = 31L * mixedSeed + definition.ordinal();
        mixedSeed = 31L * mixedSeed + BuiltInRegistries.ITEM.getKey(targetStack.getItem()).toString().hashCode();
        mixedSeed = 31L * mixedSeed + targetQuality.ordinal();
        mixedSeed = 31L * mixedSeed + (affixId == null ? 0L : affixId.hashCode());
        return mixedSeed;
    }

    /**
     * Fails if a regular affix already has the currency affix's id. The legendary affix is set
     * before the fill loop, so the combined existing-affix list passed to every fill roll already
     * contains it.
     */
    private static Optional<ArpgWeaponData> buildSpecialAscendedWeaponData(ItemStack targetStack, ArpgWeaponData existingData, ArpgAffixInstance previewT1Affix, RandomSource random) {
        List<ArpgAffixInstance> affixes = new ArrayList<>(existingData == null ? List.of() : existingData.affixes());
        // 直接使用货币上的词条作为 T1 传奇词条，再补齐 5 条普通词条；预览与实际应用使用同一个传奇词条。
        if (affixes.stream().anyMatch(existing -> existing.affixId().equals(previewT1Affix.affixId()))) {
            return Optional.empty();
        }
        ArpgWeaponData ascendedData = existingData == null
                ? new ArpgWeaponData(ArpgItemQuality.LEGENDARY, affixes).withLegendaryAffix(previewT1Affix)
                : existingData.withQuality(ArpgItemQuality.LEGENDARY).withLegendaryAffix(previewT1Affix);
        while (affixes.size() < LEGENDARY_RANDOM_AFFIX_LIMIT) {
            Optional<ArpgAffixInstance> rolledAffix = ArpgAffixes.rollNewAffix(targetStack, combinedOrbAffixes(ascendedData.withAffixes(affixes)), random, ArpgItemQuality.LEGENDARY);
            if (rolledAffix.isEmpty()) {
                return Optional.empty();
            }
            affixes.add(rolledAffix.get());
        }
        return Optional.of(ascendedData.withAffixes(affixes));
    }

    private static ArpgWeaponData buildAscendedPreviewData(ArpgWeaponData existingData) {
        // Plain ascension previews use the T1 placeholder for the legendary slot; special
        // ascension passes the currency's real affix instead.
        return buildAscendedPreviewData(existingData, previewT1Affix());
    }

    /**
     * Existing regular affixes are kept, and placeholders fill the list up to five. An item that
     * already has five or more gets no placeholders.
     */
    private static ArpgWeaponData buildAscendedPreviewData(ArpgWeaponData existingData, ArpgAffixInstance legendaryPreviewAffix) {
        List<ArpgAffixInstance> affixes = new ArrayList<>(existingData == null ? List.of() : existingData.affixes());
        while (affixes.size() < LEGENDARY_RANDOM_AFFIX_LIMIT) {
            affixes.add(previewAffix());
        }
        ArpgWeaponData previewData = existingData == null
                ? new ArpgWeaponData(ArpgItemQuality.LEGENDARY, affixes)
                : existingData.withQuality(ArpgItemQuality.LEGENDARY).withAffixes(affixes);
        return previewData.withLegendaryAffix(legendaryPreviewAffix);
    }

    /**
     * Builds cursed ALIEN data that keeps regular, fixed, sealed, unique and infusion data. The
     * cursed affix is carried over only when asked to, so alien-orb effects start from a known
     * cursed-affix state. A null input gives empty cursed ALIEN data.
     */
    private static ArpgWeaponData toAlienOrbBaseData(ArpgWeaponData weaponData, boolean preserveExistingCursedAffix) {
        if (weaponData == null) {
            return new ArpgWeaponData(ArpgItemQuality.CURSED, List.of(), List.of(), List.of(), null, null, true, ArpgCursedVariant.ALIEN);
        }
        return new ArpgWeaponData(
                ArpgItemQuality.CURSED,
                weaponData.affixes(),
                weaponData.fixedAffixes(),
                weaponData.sealedFixedAffixes(),
                preserveExistingCursedAffix ? weaponData.cursedAffix() : null,
                weaponData.uniqueAffix(),
                true,
                ArpgCursedVariant.ALIEN,
                weaponData.infusionProgress(),
                weaponData.infusionAffix()
        );
    }

    /**
     * Same shape as the alien base, but with the SEALED variant, and any cursed affix is always
     * dropped.
     */
    private static ArpgWeaponData toSealedGemBaseData(ArpgWeaponData weaponData) {
        if (weaponData == null) {
            return new ArpgWeaponData(ArpgItemQuality.CURSED, List.of(), List.of(), List.of(), null, null, true, ArpgCursedVariant.SEALED);
        }
        return new ArpgWeaponData(
                ArpgItemQuality.CURSED,
                weaponData.affixes(),
                weaponData.fixedAffixes(),
                weaponData.sealedFixedAffixes(),
                null,
                weaponData.uniqueAffix(),
                true,
                ArpgCursedVariant.SEALED,
                weaponData.infusionProgress(),
                weaponData.infusionAffix()
        );
    }

    /**
     * Each effect returns either new data or the input unchanged when it cannot apply, so a no-op
     * effect still uses up one of the 1 to 5 draws.
     */
    private static ArpgWeaponData applyAlienOrbEffect(ItemStack stack, ArpgWeaponData weaponData, AlienOrbEffect effect, RandomSource random, boolean originalHadCursedAffix) {
        return switch (effect) {
            case REPLACE_RANDOM_AFFIX -> alienReplaceRandomAffix(stack, weaponData, random);
            case ADD_CURSED_AFFIX -> alienAddCursedAffix(stack, weaponData, random, originalHadCursedAffix);
            case ADD_RANDOM_AFFIX -> alienAddRandomAffix(stack, weaponData, random);
            case CHANGE_RANDOM_TIER -> alienChangeRandomTier(weaponData, random);
            case REROLL_WITHIN_TIER -> alienRerollWithinTier(weaponData, random);
            case ADD_UNIQUE_T0 -> alienAddUniqueT0(stack, weaponData, random);
            case ADD_FIXED_T2_AFFIX -> alienAddFixedT2Affix(stack, weaponData, random);
            case OVERSCALE_HIGHEST_AFFIX -> alienOverscaleHighestAffix(weaponData, random);
            case OVERSCALE_INFUSION_AFFIX -> alienOverscaleInfusionAffix(weaponData, random);
        };
    }

    /**
     * The replacement goes back at the same index, so affix order is kept. If no replacement can
     * be rolled, the original data is returned with the removed affix still present.
     */
    private static ArpgWeaponData alienReplaceRandomAffix(ItemStack stack, ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData.affixCount() == 0) {
            return weaponData;
        }

        int replacedIndex = random.nextInt(weaponData.affixCount());
        List<ArpgAffixInstance> updatedAffixes = new ArrayList<>(weaponData.affixes());
        updatedAffixes.remove(replacedIndex);
        Optional<ArpgAffixInstance> replacement = ArpgAffixes.rollNewAffix(stack, combinedOrbAffixes(weaponData.withAffixes(updatedAffixes)), random, weaponData.quality());
        if (replacement.isEmpty()) {
            return weaponData;
        }
        updatedAffixes.add(replacedIndex, replacement.get());
        return weaponData.withAffixes(updatedAffixes);
    }

    /**
     * originalHadCursedAffix describes the data before the orb. Worked case: if the item had a
     * cursed affix, the first draw of this effect removes it and later draws leave it empty; if it
     * had none, the first draw adds one and later draws see it and change nothing.
     */
    private static ArpgWeaponData alienAddCursedAffix(ItemStack stack, ArpgWeaponData weaponData, RandomSource random, boolean originalHadCursedAffix) {
        // 原装备带诅咒词条时此效果会移除它；原本没有时才尝试新增一条。
        if (originalHadCursedAffix) {
            return weaponData.cursedAffix() == null ? weaponData : weaponData.withCursedAffix(null);
        }
        if (weaponData.cursedAffix() != null) {
            return weaponData;
        }
        return ArpgAffixes.rollCursedNegativeAffix(stack, random)
                .map(weaponData::withCursedAffix)
                .orElse(weaponData);
    }

    /**
     * Respects the data's own capacity check and returns the input unchanged when it is full or no
     * affix can be rolled.
     */
    private static ArpgWeaponData alienAddRandomAffix(ItemStack stack, ArpgWeaponData weaponData, RandomSource random) {
        if (!weaponData.canAddAffix()) {
            return weaponData;
        }
        return ArpgAffixes.rollNewAffix(stack, combinedOrbAffixes(weaponData), random, weaponData.quality())
                .map(weaponData::withAddedAffix)
                .orElse(weaponData);
    }

    /**
     * Moves one random affix to a different non-T0 tier that its definition offers, keeping its
     * roll value. An unknown affix, or one with no alternative tier, leaves the data unchanged.
     */
    private static ArpgWeaponData alienChangeRandomTier(ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData.affixCount() == 0) {
            return weaponData;
        }

        int index = random.nextInt(weaponData.affixCount());
        ArpgAffixInstance affix = weaponData.affixes().get(index);
        Optional<ArpgAffixDefinition> definition = ArpgAffixes.getDefinition(affix.affixId());
        if (definition.isEmpty()) {
            return weaponData;
        }
        List<ArpgAffixTier> alternativeTiers = definition.get().availableTiers().stream()
                .filter(tier -> tier != ArpgAffixTier.T0 && tier != affix.tier())
                .toList();
        if (alternativeTiers.isEmpty()) {
            return weaponData;
        }
        ArpgAffixInstance updatedAffix = new ArpgAffixInstance(
                affix.affixId(),
                alternativeTiers.get(random.nextInt(alternativeTiers.size())),
                affix.roll()
        );
        return weaponData.withAffixes(replaceAffixAt(weaponData.affixes(), index, updatedAffix));
    }

    /**
     * Keeps the id and tier and draws a new roll value for one random regular affix.
     */
    private static ArpgWeaponData alienRerollWithinTier(ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData.affixCount() == 0) {
            return weaponData;
        }

        int index = random.nextInt(weaponData.affixCount());
        ArpgAffixInstance affix = weaponData.affixes().get(index);
        ArpgAffixInstance updatedAffix = new ArpgAffixInstance(affix.affixId(), affix.tier(), random.nextFloat());
        return weaponData.withAffixes(replaceAffixAt(weaponData.affixes(), index, updatedAffix));
    }

    private static ArpgWeaponData alienAddUniqueT0(ItemStack stack, ArpgWeaponData weaponData, RandomSource random) {
        // An item holds at most one unique affix, so this effect does nothing once one exists.
        if (weaponData.uniqueAffix() != null) {
            return weaponData;
        }
        return ArpgAffixes.rollUniqueT0Affix(stack, combinedOrbAffixes(weaponData), random)
                .map(weaponData::withUniqueAffix)
                .orElse(weaponData);
    }

    private static ArpgWeaponData alienAddFixedT2Affix(ItemStack stack, ArpgWeaponData weaponData, RandomSource random) {
        Optional<ArpgAffixInstance> rolledAffix = ArpgAffixes.rollNewAffix(
                stack,
                combinedOrbAffixes(weaponData),
                random,
                List.of(ArpgAffixTier.T2),
                weaponData.quality()
        );
        if (rolledAffix.isEmpty()) {
            return weaponData;
        }
        // Only the id of the rolled affix is kept. The fixed affix is rebuilt as T2 with its roll
        // fixed at 1.0F instead of the rolled value.
        ArpgAffixInstance fixedAffix = new ArpgAffixInstance(rolledAffix.get().affixId(), ArpgAffixTier.T2, 1.0F);
        return weaponData.withAddedFixedAffix(fixedAffix);
    }

    /**
     * Chooses, at random among ties, one regular affix whose display tier has the largest ordinal,
     * skipping T0. Its value is scaled by a factor between 0.80 and 1.50, so it can go down as
     * well as up; for example, value 10 with a draw of 0.5 becomes 10 × 1.15 = 11.5.
     */
    private static ArpgWeaponData alienOverscaleHighestAffix(ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData.affixCount() == 0) {
            return weaponData;
        }

        List<Integer> candidates = new ArrayList<>();
        ArpgAffixTier highestTier = null;
        for (int i = 0; i < weaponData.affixes().size(); i++) {
            ArpgAffixInstance affix = weaponData.affixes().get(i);
            ArpgAffixTier displayTier = ArpgAffixes.displayTier(affix);
            if (displayTier == ArpgAffixTier.T0) {
                continue;
            }
            if (highestTier == null || displayTier.ordinal() > highestTier.ordinal()) {
                highestTier = displayTier;
                candidates.clear();
                candidates.add(i);
            } else if (displayTier == highestTier) {
                candidates.add(i);
            }
        }
        if (candidates.isEmpty()) {
            return weaponData;
        }

        int index = candidates.get(random.nextInt(candidates.size()));
        ArpgAffixInstance affix = weaponData.affixes().get(index);
        double amplifiedValue = ArpgAffixes.resolveAffixValue(affix) * (0.80D + random.nextDouble() * 0.70D);
        Optional<ArpgAffixInstance> rebuiltAffix = ArpgAffixes.rebuildAffixForValue(affix.affixId(), amplifiedValue);
        if (rebuiltAffix.isEmpty()) {
            return weaponData;
        }
        return weaponData.withAffixes(replaceAffixAt(weaponData.affixes(), index, rebuiltAffix.get()));
    }

    /**
     * The infusion affix is always scaled up, by a factor between 1.20 and 1.50. If the affix
     * cannot be rebuilt for the new value, the data is left unchanged.
     */
    private static ArpgWeaponData alienOverscaleInfusionAffix(ArpgWeaponData weaponData, RandomSource random) {
        if (weaponData.infusionAffix() == null) {
            return weaponData;
        }
        ArpgAffixInstance affix = weaponData.infusionAffix();
        double amplifiedValue = ArpgAffixes.resolveAffixValue(affix) * (1.20D + random.nextDouble() * 0.30D);
        Optional<ArpgAffixInstance> rebuiltAffix = ArpgAffixes.rebuildAffixForValue(affix.affixId(), amplifiedValue);
        return rebuiltAffix.isEmpty() ? weaponData : weaponData.withInfusionAffix(rebuiltAffix.get());
    }

    /**
     * Returns a new mutable copy so that the list stored in the weapon data is never modified in
     * place.
     */
    private static List<ArpgAffixInstance> replaceAffixAt(List<ArpgAffixInstance> affixes, int index, ArpgAffixInstance updatedAffix) {
        List<ArpgAffixInstance> updatedAffixes = new ArrayList<>(affixes);
        updatedAffixes.set(index, updatedAffix);
        return updatedAffixes;
    }

    /**
     * Returns a new mutable list on every call, so callers can add to it without touching the
     * weapon data.
     */
    private static List<ArpgAffixInstance> combinedOrbAffixes(ArpgWeaponData weaponData) {
        // 传奇、固定、封印、诅咒与唯一词条保存在独立字段里，滚新词条时与普通词条一起作为已有词条传入。
        List<ArpgAffixInstance> affixes = new ArrayList<>(weaponData.affixes());
        if (weaponData.legendaryAffix() != null) {
            affixes.add(weaponData.legendaryAffix());
        }
        affixes.addAll(weaponData.fixedAffixes());
        affixes.addAll(weaponData.sealedFixedAffixes());
        if (weaponData.cursedAffix() != null) {
            affixes.add(weaponData.cursedAffix());
        }
        if (weaponData.uniqueAffix() != null) {
            affixes.add(weaponData.uniqueAffix());
        }
        return affixes;
    }

    /**
     * Null-safe form for items that have no weapon data yet.
     */
    private static List<ArpgAffixInstance> allExistingAffixes(ArpgWeaponData weaponData) {
        return weaponData == null ? List.of() : combinedOrbAffixes(weaponData);
    }

    /**
     * The legendary affix is always a T1 roll at LEGENDARY quality. The flag only narrows the pool
     * to weapon damage affixes.
     */
    private static Optional<ArpgAffixInstance> rollLegendaryAffix(
            ItemStack stack,
            List<ArpgAffixInstance> existingAffixes,
            RandomSource random,
            boolean forceWeaponDamageAffix
    ) {
        return forceWeaponDamageAffix
                ? ArpgAffixes.rollNewWeaponDamageAffix(stack, existingAffixes, random, List.of(ArpgAffixTier.T1), ArpgItemQuality.LEGENDARY)
                : ArpgAffixes.rollNewAffix(stack, existingAffixes, random, List.of(ArpgAffixTier.T1), ArpgItemQuality.LEGENDARY);
    }

    private static boolean hasCursedAffix(ArpgWeaponData weaponData) {
        return weaponData != null && weaponData.cursedAffix() != null;
    }

    /**
     * && binds tighter than ||, so each currency has its own condition. The alien orb qualifies
     * when alienation is still allowed. The infusion gem qualifies only on a RUNE-variant nature
     * rune that can take infusion.
     */
    private static boolean canApplyCurrencyToCursed(ArpgCurrencyDefinition definition, ItemStack stack, ArpgWeaponData weaponData) {
        return definition == ArpgCurrencyDefinition.ALIEN_ORB && canAlienateWithOrb(stack, ArpgItemQuality.CURSED, weaponData)
                || definition == ArpgCurrencyDefinition.INFUSION_GEM
                && weaponData != null
                && weaponData.cursedVariant() == ArpgCursedVariant.RUNE
                && ArpgRuneCursedService.isNatureRune(stack)
                && canUseInfusionGem(stack, weaponData);
    }

    /**
     * Only rare items with at least one affix and no sealed affix yet, so a single item can be
     * sealed at most once.
     */
    private static boolean canUseSealedGem(ArpgItemQuality quality, ArpgWeaponData weaponData) {
        return quality == ArpgItemQuality.RARE && weaponData != null && weaponData.affixCount() > 0 && weaponData.sealedFixedAffixes().isEmpty();
    }

    private static boolean canUseInfusionGem(ItemStack targetStack, ArpgWeaponData weaponData) {
        return ArpgInfusionService.canUseInfusionGem(targetStack, weaponData);
    }

    /**
     * Items that are not cursed can always be alienated. Cursed items need weapon data, and if
     * they are already ALIEN they also need remaining bloodthirst alienations.
     */
    private static boolean canAlienateWithOrb(ItemStack stack, ArpgItemQuality quality, ArpgWeaponData weaponData) {
        return quality != ArpgItemQuality.CURSED
                || weaponData != null
                && (weaponData.cursedVariant() != ArpgCursedVariant.ALIEN
                || ArpgRuneCursedService.bloodthirstAlienationRemaining(stack, weaponData) > 0);
    }

    private static Component currentDisplayName(ItemStack stack) {
        return ArpgSpecialWeaponVariantService.currentDisplayName(stack);
    }

    /**
     * Skips blank names and names that already start with the localized prefix or the second
     * hard-coded prefix text, so repeated orbs never stack prefixes. The custom name is the prefix
     * followed by a copy of the original name.
     */
    private static void applyAlienPrefixName(ItemStack stack, Component originalName) {
        if (originalName == null) {
            return;
        }
        MutableComponent prefix = Component.translatableWithFallback("tooltip.runeforged.name_prefix.alien", "Alien ");
        String originalText = originalName.getString();
        String prefixText = prefix.getString();
        if (originalText.isBlank() || originalText.startsWith(prefixText) || originalText.startsWith("异化")) {
            return;
        }
        stack.set(DataComponents.CUSTOM_NAME, Component.empty().append(prefix).append(originalName.copy()));
    }

    /**
     * Placeholders use tier T4 and roll 0 and have no real definition. resolvePreviewAffixes later
     * replaces them with concrete rolls.
     */
    private static ArpgAffixInstance previewAffix() {
        return new ArpgAffixInstance(PREVIEW_RANDOM_AFFIX_ID, ArpgAffixTier.T4, 0.0F);
    }

    private static ArpgAffixInstance previewT1Affix() {
        return new ArpgAffixInstance(PREVIEW_RANDOM_T1_AFFIX_ID, ArpgAffixTier.T1, 0.0F);
    }

    /**
     * Recognises only the two placeholder ids.
     */
    private static boolean isPreviewAffix(ArpgAffixInstance affix) {
        return PREVIEW_RANDOM_AFFIX_ID.equals(affix.affixId()) || PREVIEW_RANDOM_T1_AFFIX_ID.equals(affix.affixId());
    }

    private static ArpgPreviewNotes specialPreviewNotes(ArpgCurrencyDefinition definition, ArpgAffixInstance affix, boolean sealedCurrency) {
        return new ArpgPreviewNotes(List.of(specialPreviewNote(definition, affix, sealedCurrency)));
    }

    /**
     * Ascension always shows T1. A sealed currency shows its exact tier, for example "T2", falling
     * back to the currency minimum when the tier is missing. An unsealed currency shows the
     * minimum with a plus sign, for example "T3+", because the final tier is rolled per target.
     */
    private static String specialPreviewNote(ArpgCurrencyDefinition definition, ArpgAffixInstance affix, boolean sealedCurrency) {
        // 格式：special_affix_name:<等阶>:<词条 id>
        String affixId = affix == null ? "" : affix.affixId();
        String tierToken;
        if (definition == ArpgCurrencyDefinition.ASCENSION_STONE) {
            tierToken = ArpgAffixTier.T1.name();
        } else if (sealedCurrency) {
            ArpgAffixTier tier = affix == null ? null : affix.tier();
            tierToken = tier == null
                    ? definition == null ? ArpgAffixTier.T4.name() : definition.minimumAffixTier().name()
                    : tier.name();
        } else {
            ArpgAffixTier minimumTier = definition == null ? ArpgAffixTier.T4 : definition.minimumAffixTier();
            tierToken = minimumTier.name() + "+";
        }
        return PREVIEW_NOTE_SPECIAL_AFFIX_NAME_PREFIX + tierToken + ":" + affixId;
    }

    /**
     * The caller must pass a non-empty list; every caller has already checked that affixCount is
     * positive. Among the affixes with the smallest tier ordinal, one is chosen uniformly.
     */
    private static int findLowestTierAffixIndex(List<ArpgAffixInstance> affixes, RandomSource random) {
        ArpgAffixTier lowestTier = affixes.stream()
                .map(ArpgAffixInstance::tier)
                .min(Comparator.comparingInt(Enum::ordinal))
                .orElse(ArpgAffixTier.T4);
        List<Integer> candidateIndexes = new ArrayList<>();
        for (int i = 0; i < affixes.size(); i++) {
            if (affixes.get(i).tier() == lowestTier) {
                candidateIndexes.add(i);
            }
        }
        return candidateIndexes.get(random.nextInt(candidateIndexes.size()));
    }

    /**
     * Weighted by display tier. Example: tiers T4, T2, T1 give weights 10, 4 and 1 (total 15); a
     * scaled draw in [0, 10) picks index 0, [10, 14) picks 1 and [14, 15) picks 2. The final
     * return covers rounding that leaves the draw unspent.
     */
    private static int findWeightedSealAffixIndex(List<ArpgAffixInstance> affixes, RandomSource random) {
        if (affixes.isEmpty()) {
            return 0;
        }

        double totalWeight = 0.0D;
        double[] weights = new double[affixes.size()];
        for (int i = 0; i < affixes.size(); i++) {
            double weight = sealWeightForTier(ArpgAffixes.displayTier(affixes.get(i)));
            weights[i] = weight;
            totalWeight += weight;
        }

        if (totalWeight <= 0.0D) {
            return random.nextInt(affixes.size());
        }

        double roll = random.nextDouble() * totalWeight;
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0.0D) {
                return i;
            }
        }
        return weights.length - 1;
    }

    /**
     * Lower tiers are far more likely to be sealed: T4 and T3 weigh 10 each against 1 for T1 and
     * T0.
     */
    private static double sealWeightForTier(ArpgAffixTier tier) {
        return switch (tier) {
            case T4, T3 -> 10.0D;
            case T2 -> 4.0D;
            case T1, T0 -> 1.0D;
        };
    }

    /**
     * Appends the new affix to a copy of the regular list and sets the given quality.
     */
    private static ArpgWeaponData upgradedWeaponData(ArpgWeaponData weaponData, ArpgItemQuality targetQuality, ArpgAffixInstance newAffix) {
        List<ArpgAffixInstance> updatedAffixes = new ArrayList<>(weaponData.affixes());
        updatedAffixes.add(newAffix);
        return weaponData.withQuality(targetQuality).withAffixes(updatedAffixes);
    }

    /**
     * Wraps a single success flag; the public entry points turn false into ItemStack.EMPTY.
     */
    private record CurrencyResult(boolean success) {
        private static CurrencyResult ok() {
            return new CurrencyResult(true);
        }

        private static CurrencyResult fail() {
            return new CurrencyResult(false);
        }
    }

    /**
     * The single currency stack and the single other stack found in a crafting grid by
     * findCraftingInputs.
     */
    public record CraftingInputs(ItemStack currencyStack, ItemStack weaponStack) {
    }

    /**
     * Effects are drawn uniformly from all nine constants; the filtered roll redraws disallowed
     * ones.
     */
    private enum AlienOrbEffect {
        REPLACE_RANDOM_AFFIX,
        ADD_CURSED_AFFIX,
        ADD_RANDOM_AFFIX,
        CHANGE_RANDOM_TIER,
        REROLL_WITHIN_TIER,
        ADD_UNIQUE_T0,
        ADD_FIXED_T2_AFFIX,
        OVERSCALE_HIGHEST_AFFIX,
        OVERSCALE_INFUSION_AFFIX;

        /**
         * Cached once, because values() returns a new array on every call.
         */
        private static final AlienOrbEffect[] VALUES = values();

        private static AlienOrbEffect roll(RandomSource random) {
            return VALUES[random.nextInt(VALUES.length)];
        }

        /**
         * Rejection sampling: disallowed effects are drawn again. With both options disallowed,
         * each of the remaining seven effects has a 1/7 chance.
         */
        private static AlienOrbEffect roll(RandomSource random, boolean allowFixedT2Affix, boolean allowInfusionOverscale) {
            AlienOrbEffect rolled;
            do {
                rolled = roll(random);
            } while (!allowFixedT2Affix && rolled == ADD_FIXED_T2_AFFIX
                    || !allowInfusionOverscale && rolled == OVERSCALE_INFUSION_AFFIX);
            return rolled;
        }
    }
}
