/*
 * Manages weapon transmutations, special modifiers stored on a weapon as one fixed affix whose id
 * starts with "transmutation_". A transmutation can be added, swapped or removed through a
 * smithing recipe, or rolled at random when a weapon is generated. The same recipe path can hand
 * armor and weapons to the material upgrade service instead. At hit time, stats(stack) turns the
 * stored transmutation into a TransmutationStats. The apply* methods then rescale a DamageBuckets,
 * and the two update*AfterHit methods write per-stack ORDER and TRIAD state components that
 * stats() reads on the next hit. Changing the transmutation in any way clears that state through
 * clearStoredState.
 */
package com.callavio.item;

import com.callavio.combat.ArpgDamageElement;
import com.callavio.combat.ArpgWeaponCombatStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only helper; every piece of mutable state lives in components on the ItemStack, not in
 * this class.
 */
public final class ArpgWeaponTransmutationService {
    /**
     * Colour used for tooltip lines and for the coloured display name built by
     * displayName(transmutation).
     */
    public static final int COLOR = 0x20D6C7;

    /**
     * Kept as a percent and divided by 100 at the roll, so 5.0 gives a 0.05 chance per eligible
     * generated weapon.
     */
    private static final double GENERATED_TRANSMUTATION_CHANCE_PERCENT = 5.0D;
    /**
     * ORIGIN multiplies the largest positive fire/ice/lightning/holy bucket by 1.20 and every
     * other positive bucket by 0.60, which matches the +20% and -40% tooltip text.
     */
    private static final double ORIGIN_HIGHEST_ELEMENTAL_DAMAGE_MULTIPLIER = 1.20D;
    private static final double ORIGIN_OTHER_DAMAGE_MULTIPLIER = 0.60D;
    /**
     * TRIAD multiplies the boosted element and the element after it in the fire, ice, lightning
     * cycle by 1.25.
     */
    private static final double TRIAD_ELEMENTAL_DAMAGE_MULTIPLIER = 1.25D;
    /**
     * Used for TRIAD whenever the stored element is missing, unparsable or not one of fire, ice or
     * lightning.
     */
    private static final ArpgDamageElement DEFAULT_TRIAD_ELEMENT = ArpgDamageElement.FIRE;

    /**
     * The order here fixes the lookup order for byCurrency and byAffixId and the index range of
     * the random roll in maybeApplyGeneratedTransmutation. Each entry pairs with a different
     * currency, and REFORGING_STONE is not among them.
     */
    private static final List<ArpgWeaponTransmutation> GENERATED_POOL = List.of(
            ArpgWeaponTransmutation.HEAVY,
            ArpgWeaponTransmutation.SHARP,
            ArpgWeaponTransmutation.PURE,
            ArpgWeaponTransmutation.ORDER,
            ArpgWeaponTransmutation.MYSTERY,
            ArpgWeaponTransmutation.ORIGIN,
            ArpgWeaponTransmutation.TRIAD
    );

    private ArpgWeaponTransmutationService() {
    }

    /**
     * Slots are template, base item and addition; an empty Optional means the recipe shows no
     * output. A REFORGING_STONE template first tries a material upgrade and returns it if one is
     * produced. Otherwise only weapons go on. A transmutation currency template with a
     * REFORGING_STONE addition then removes the current transmutation (REFORGING_STONE template)
     * or sets the one mapped to the template. The weapon stack itself is never modified; every
     * change goes to a copy.
     */
    public static Optional<ItemStack> createSmithingResult(ItemStack template, ItemStack weapon, ItemStack addition) {
        if (template == null || template.isEmpty() || weapon == null || weapon.isEmpty() || addition == null || addition.isEmpty()) {
            return Optional.empty();
        }
        // Stacked inputs are refused, so the result is always a single item built from one weapon.
        if (weapon.getCount() != 1) {
            return Optional.empty();
        }
        boolean weaponUpgrade = ArpgWeaponHelper.isAffixableWeapon(weapon);
        // Armor counts only when it already has a material id, which is what the material upgrade
        // path needs.
        boolean armorUpgrade = ArpgWeaponHelper.isAffixableArmor(weapon)
                && ArpgMaterialUpgradeService.currentMaterialId(weapon).isPresent();
        if (!weaponUpgrade && !armorUpgrade) {
            return Optional.empty();
        }

        Optional<ArpgCurrencyDefinition> templateDefinition = ArpgCurrencyService.getDefinition(template);
        // A failed material upgrade falls through, so a reforging stone template on a weapon can
        // still reach the transmutation removal branch below.
        if (templateDefinition.filter(definition -> definition == ArpgCurrencyDefinition.REFORGING_STONE).isPresent()) {
            Optional<ItemStack> materialReforged = ArpgMaterialUpgradeService.createMaterialUpgradeResult(weapon, addition);
            if (materialReforged.isPresent()) {
                return materialReforged;
            }
        }
        // Armor that reaches this point has no transmutation path, so it gets no result.
        if (!weaponUpgrade) {
            return Optional.empty();
        }
        Optional<ArpgCurrencyDefinition> additionDefinition = ArpgCurrencyService.getDefinition(addition);
        // Both branches below need a REFORGING_STONE in the addition slot; the template decides
        // between removing and applying.
        if (templateDefinition.isEmpty() || !isTransmutationCurrency(templateDefinition.get()) || additionDefinition.filter(definition -> definition == ArpgCurrencyDefinition.REFORGING_STONE).isEmpty()) {
            return Optional.empty();
        }

        // The repair cost is read before any edit so restoreRepairCost can put back the weapon's
        // prior value on the copy.
        ArpgWeaponData existingData = ArpgWeaponHelper.peekWeaponData(weapon);
        ItemStack result = weapon.copyWithCount(1);
        Integer existingRepairCost = weapon.get(DataComponents.REPAIR_COST);
        if (templateDefinition.get() == ArpgCurrencyDefinition.REFORGING_STONE) {
            Optional<ArpgWeaponTransmutation> current = current(existingData);
            // Removal needs an existing transmutation; cursed RUNE and RUNE_WEAPON items are
            // refused, while cursed ALIEN items may still be cleared.
            if (current.isEmpty() || !canClearSmithingTransmutation(existingData)) {
                return Optional.empty();
            }

            ArpgWeaponData updated = withoutTransmutation(existingData);
            // When stripping the transmutation leaves no other data, every ARPG data entry is
            // cleared from the result instead of storing an empty record.
            if (updated == null || !updated.hasAnyData()) {
                ArpgWeaponHelper.clearArpgData(result);
            } else {
                ArpgWeaponHelper.setWeaponData(result, updated);
            }
            // Runs after the data update because it decides from the updated data whether to
            // rebuild an alien-prefixed name.
            refreshNameAfterTransmutationRemoval(result, updated);
            restoreRepairCost(result, existingRepairCost);
            clearStoredState(result);
            return Optional.of(result);
        }

        // Apply branch: the template currency picks the transmutation, for example SEALED_GEM
        // selects ORIGIN.
        Optional<ArpgWeaponTransmutation> selected = byCurrency(templateDefinition.get());
        if (selected.isEmpty() || !canApplySmithingTransmutation(existingData)) {
            return Optional.empty();
        }
        Optional<ArpgWeaponTransmutation> current = current(existingData);
        // Applying the same transmutation again gives no result; a different one replaces the
        // current one, because withTransmutation strips the old affix first.
        if (current.filter(existing -> existing == selected.get()).isPresent()) {
            return Optional.empty();
        }

        ArpgWeaponData updated = withTransmutation(existingData, selected.get());
        ArpgWeaponHelper.setWeaponData(result, updated);
        applyTransmutationName(result, selected.get());
        restoreRepairCost(result, existingRepairCost);
        clearStoredState(result);
        return Optional.of(result);
    }

    /**
     * Slot filter for the smithing menu, with the same slot order as createSmithingResult: 0
     * template, 1 base item, 2 addition.
     */
    public static boolean canPlaceInSmithingSlot(int slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return switch (slot) {
            case 0 -> isTransmutationCurrency(stack);
            case 1 -> ArpgWeaponHelper.isAffixableWeapon(stack)
                    || (ArpgWeaponHelper.isAffixableArmor(stack) && ArpgMaterialUpgradeService.currentMaterialId(stack).isPresent());
            // Since && binds tighter than ||, slot 2 accepts a REFORGING_STONE or any affixable
            // weapon or armor that already has a material id.
            case 2 -> ArpgCurrencyService.getDefinition(stack).filter(definition -> definition == ArpgCurrencyDefinition.REFORGING_STONE).isPresent()
                    || (ArpgWeaponHelper.isAffixableWeapon(stack) || ArpgWeaponHelper.isAffixableArmor(stack))
                    && ArpgMaterialUpgradeService.currentMaterialId(stack).isPresent();
            default -> false;
        };
    }

    /**
     * Stacks with no currency definition map to false.
     */
    public static boolean isTransmutationCurrency(ItemStack stack) {
        return ArpgCurrencyService.getDefinition(stack).map(ArpgWeaponTransmutationService::isTransmutationCurrency).orElse(false);
    }

    /**
     * REFORGING_STONE is checked on its own because it has no entry in GENERATED_POOL, so
     * byCurrency alone would reject it.
     */
    public static boolean isTransmutationCurrency(ArpgCurrencyDefinition definition) {
        return definition == ArpgCurrencyDefinition.REFORGING_STONE || byCurrency(definition).isPresent();
    }

    /**
     * Linear scan of the seven pool entries; the first with a matching currency wins, and a null
     * definition gives empty.
     */
    public static Optional<ArpgWeaponTransmutation> byCurrency(ArpgCurrencyDefinition definition) {
        if (definition == null) {
            return Optional.empty();
        }
        for (ArpgWeaponTransmutation transmutation : GENERATED_POOL) {
            if (transmutation.currencyDefinition() == definition) {
                return Optional.of(transmutation);
            }
        }
        return Optional.empty();
    }

    /**
     * Scans the fixed affixes in stored order and returns the first transmutation affix found. The
     * add paths in this class strip any old one first, so there is normally only one.
     */
    public static Optional<ArpgWeaponTransmutation> current(ArpgWeaponData data) {
        if (data == null) {
            return Optional.empty();
        }
        for (ArpgAffixInstance fixed : data.fixedAffixes()) {
            Optional<ArpgWeaponTransmutation> transmutation = byAffixId(fixed.affixId());
            if (transmutation.isPresent()) {
                return transmutation;
            }
        }
        return Optional.empty();
    }

    /**
     * Matches the full affix id, for example "transmutation_order" maps to ORDER; blank or null
     * ids give empty.
     */
    public static Optional<ArpgWeaponTransmutation> byAffixId(String affixId) {
        if (affixId == null || affixId.isBlank()) {
            return Optional.empty();
        }
        for (ArpgWeaponTransmutation transmutation : GENERATED_POOL) {
            if (transmutation.affixId().equals(affixId)) {
                return Optional.of(transmutation);
            }
        }
        return Optional.empty();
    }

    public static boolean isTransmutationAffix(String affixId) {
        return byAffixId(affixId).isPresent();
    }

    public static boolean hasTransmutation(ArpgWeaponData data) {
        return current(data).isPresent();
    }

    public static boolean hasOrderTransmutation(ArpgWeaponData data) {
        return current(data).filter(transmutation -> transmutation == ArpgWeaponTransmutation.ORDER).isPresent();
    }

    public static boolean hasTriadTransmutation(ArpgWeaponData data) {
        return current(data).filter(transmutation -> transmutation == ArpgWeaponTransmutation.TRIAD).isPresent();
    }

    /**
     * Returns true only when a transmutation was written to the stack. The chance roll happens
     * before the data checks, so it draws from the random source even when the stack is later
     * skipped.
     */
    public static boolean maybeApplyGeneratedTransmutation(ItemStack stack, RandomSource random) {
        if (stack == null || stack.isEmpty() || random == null || !ArpgWeaponHelper.isAffixableWeapon(stack)) {
            return false;
        }
        // nextDouble lies in [0, 1), so only draws below 0.05 continue, about one weapon in
        // twenty.
        if (random.nextDouble() >= GENERATED_TRANSMUTATION_CHANCE_PERCENT / 100.0D) {
            return false;
        }

        ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(stack);
        // Cursed RUNE weapons never get a generated transmutation, and weapons that already have
        // one keep it.
        if (data != null && data.quality() == ArpgItemQuality.CURSED && data.cursedVariant() == ArpgCursedVariant.RUNE) {
            return false;
        }
        if (current(data).isPresent()) {
            return false;
        }

        // Uniform pick over the pool: nextInt(7) gives an index 0 to 6, each about 14.3% likely.
        ArpgWeaponTransmutation transmutation = GENERATED_POOL.get(random.nextInt(GENERATED_POOL.size()));
        ArpgWeaponData updated = withTransmutation(data, transmutation);
        ArpgWeaponHelper.setWeaponData(stack, updated);
        applyTransmutationName(stack, transmutation);
        clearStoredState(stack);
        return true;
    }

    /**
     * Null data starts a fresh COMMON record with no affixes. Otherwise every existing
     * transmutation affix is removed before the new one is added, so at most one remains.
     */
    public static ArpgWeaponData withTransmutation(ArpgWeaponData data, ArpgWeaponTransmutation transmutation) {
        ArpgWeaponData copy = data != null
                ? withoutTransmutation(data)
                : new ArpgWeaponData(ArpgItemQuality.COMMON, List.of());
        return copy.withAddedFixedAffix(transmutation.affix());
    }

    /**
     * Keeps null as null so callers can tell that the weapon had no data at all; every other fixed
     * affix keeps its order.
     */
    public static ArpgWeaponData withoutTransmutation(ArpgWeaponData data) {
        if (data == null) {
            return null;
        }
        List<ArpgAffixInstance> fixedAffixes = data.fixedAffixes().stream()
                .filter(affix -> !isTransmutationAffix(affix.affixId()))
                .toList();
        return data.withFixedAffixes(fixedAffixes);
    }

    public static List<Component> buildTooltipLines(ArpgAffixInstance affix) {
        Optional<ArpgWeaponTransmutation> transmutation = byAffixId(affix.affixId());
        if (transmutation.isEmpty()) {
            return List.of();
        }
        return transmutation.get().tooltipLines();
    }

    /**
     * Returns the tooltip without its first entry, which is the first line of the title, so only
     * the effect lines remain. A single-entry tooltip gives an empty list.
     */
    public static List<Component> buildEffectTooltipLines(ArpgAffixInstance affix) {
        Optional<ArpgWeaponTransmutation> transmutation = byAffixId(affix.affixId());
        if (transmutation.isEmpty()) {
            return List.of();
        }

        List<Component> lines = transmutation.get().tooltipLines();
        if (lines.size() <= 1) {
            return List.of();
        }
        return List.copyOf(lines.subList(1, lines.size()));
    }

    public static MutableComponent displayName(ArpgWeaponTransmutation transmutation) {
        return displayName(transmutation, true);
    }

    public static MutableComponent plainDisplayName(ArpgWeaponTransmutation transmutation) {
        return displayName(transmutation, false);
    }

    /**
     * Italic is switched off in both forms because a styled custom name would otherwise be shown
     * in italics; only the coloured form adds COLOR.
     */
    private static MutableComponent displayName(ArpgWeaponTransmutation transmutation, boolean colored) {
        MutableComponent component = Component.translatableWithFallback(transmutation.translationKey(), transmutation.fallbackName())
                .withStyle(style -> style.withItalic(false));
        if (colored) {
            component = component.withStyle(style -> style.withColor(COLOR).withItalic(false));
        }
        return component;
    }

    /**
     * Builds the combat stats for the stack's current transmutation, or EMPTY when it has none.
     */
    public static TransmutationStats stats(ItemStack stack) {
        Optional<ArpgWeaponTransmutation> transmutation = current(ArpgWeaponHelper.peekWeaponData(stack));
        if (transmutation.isEmpty()) {
            return TransmutationStats.EMPTY;
        }

        // Only ORDER and TRIAD read state left on the stack by the previous hit; the other
        // transmutations use their fixed stats.
        OrderState orderState = transmutation.get() == ArpgWeaponTransmutation.ORDER
                ? readOrderState(stack)
                : OrderState.EMPTY;
        ArpgDamageElement triadBoostElement = transmutation.get() == ArpgWeaponTransmutation.TRIAD
                ? readTriadState(stack)
                : null;
        return transmutation.get().stats(orderState, triadBoostElement);
    }

    /**
     * Picks uniformly from fire, ice, lightning and holy with the attacker's own random source. A
     * null attacker gives null, which the conversion below sends to the generic element bucket.
     */
    public static ArpgDamageElement pickRandomElement(LivingEntity attacker) {
        if (attacker == null) {
            return null;
        }
        ArpgDamageElement[] elements = new ArpgDamageElement[] {
                ArpgDamageElement.FIRE,
                ArpgDamageElement.ICE,
                ArpgDamageElement.LIGHTNING,
                ArpgDamageElement.HOLY
        };
        return elements[attacker.getRandom().nextInt(elements.length)];
    }

    /**
     * Moves a share of all positive damage into one element. With physical 10, fire 6 and 50%,
     * keepScale is 0.5, so physical becomes 5 and fire 3, and 16 × 0.5 = 8 goes to the selected
     * element. Buckets that are all non-negative keep their total of 16.
     */
    public static DamageBuckets applyTotalRandomElementConversion(DamageBuckets buckets, ArpgWeaponCombatStats stats, ArpgDamageElement selectedElement) {
        if (buckets == null || stats == null || stats.totalRandomElementConversionPercent() <= 0.0D) {
            return buckets;
        }
        // Clamped to 0–100 so keepScale never goes below zero and no more than the whole total is
        // moved.
        double percent = Math.min(100.0D, Math.max(0.0D, stats.totalRandomElementConversionPercent()));
        double total = buckets.totalPositiveDamage();
        if (total <= 0.0D) {
            return buckets;
        }

        // Every bucket is scaled, negative ones too, while the converted amount is taken only from
        // the positive total.
        double keepScale = Math.max(0.0D, 1.0D - percent / 100.0D);
        double converted = total * percent / 100.0D;
        double physical = buckets.physicalDamage() * keepScale;
        double element = buckets.elementDamage() * keepScale;
        double fire = buckets.fireDamage() * keepScale;
        double ice = buckets.iceDamage() * keepScale;
        double lightning = buckets.lightningDamage() * keepScale;
        double holy = buckets.holyDamage() * keepScale;

        // PHYSICAL or any other element outside the four handled cases also lands in the generic
        // element bucket.
        if (selectedElement == null) {
            element += converted;
        } else switch (selectedElement) {
            case FIRE -> fire += converted;
            case ICE -> ice += converted;
            case LIGHTNING -> lightning += converted;
            case HOLY -> holy += converted;
            default -> element += converted;
        }

        return new DamageBuckets(physical, element, fire, ice, lightning, holy);
    }

    /**
     * Applies the penalty and boost elements that stats() read from the last hit. The generic
     * element bucket is never changed, and null elements from an empty state change nothing.
     */
    public static DamageBuckets applyOrderState(DamageBuckets buckets, ArpgWeaponCombatStats stats) {
        if (buckets == null || stats == null || !stats.orderTransmutation()) {
            return buckets;
        }

        return new DamageBuckets(
                applyOrderMultiplier(buckets.physicalDamage(), ArpgDamageElement.PHYSICAL, stats),
                buckets.elementDamage(),
                applyOrderMultiplier(buckets.fireDamage(), ArpgDamageElement.FIRE, stats),
                applyOrderMultiplier(buckets.iceDamage(), ArpgDamageElement.ICE, stats),
                applyOrderMultiplier(buckets.lightningDamage(), ArpgDamageElement.LIGHTNING, stats),
                applyOrderMultiplier(buckets.holyDamage(), ArpgDamageElement.HOLY, stats)
        );
    }

    /**
     * Example: fire 10, ice 10, lightning 3 and physical 20. Fire wins the tie, so fire becomes
     * 12, ice 6, lightning 1.8 and physical 12.
     */
    public static DamageBuckets applyOriginState(DamageBuckets buckets, ArpgWeaponCombatStats stats) {
        if (buckets == null || stats == null || !stats.originTransmutation()) {
            return buckets;
        }

        // Physical and generic element damage are scaled by 0.60 without any sign check, unlike
        // the four element buckets.
        ArpgDamageElement highestElement = highestOriginElement(buckets);
        return new DamageBuckets(
                buckets.physicalDamage() * ORIGIN_OTHER_DAMAGE_MULTIPLIER,
                buckets.elementDamage() * ORIGIN_OTHER_DAMAGE_MULTIPLIER,
                applyOriginMultiplier(buckets.fireDamage(), ArpgDamageElement.FIRE, highestElement),
                applyOriginMultiplier(buckets.iceDamage(), ArpgDamageElement.ICE, highestElement),
                applyOriginMultiplier(buckets.lightningDamage(), ArpgDamageElement.LIGHTNING, highestElement),
                applyOriginMultiplier(buckets.holyDamage(), ArpgDamageElement.HOLY, highestElement)
        );
    }

    /**
     * Example with the stored element ICE: ice and lightning are multiplied by 1.25, while fire,
     * holy, physical and the generic element bucket are unchanged.
     */
    public static DamageBuckets applyTriadState(DamageBuckets buckets, ArpgWeaponCombatStats stats) {
        if (buckets == null || stats == null || !stats.triadTransmutation()) {
            return buckets;
        }

        ArpgDamageElement boostedElement = normalizeTriadElement(stats.triadBoostElement());
        return new DamageBuckets(
                buckets.physicalDamage(),
                buckets.elementDamage(),
                applyTriadMultiplier(buckets.fireDamage(), ArpgDamageElement.FIRE, boostedElement),
                applyTriadMultiplier(buckets.iceDamage(), ArpgDamageElement.ICE, boostedElement),
                applyTriadMultiplier(buckets.lightningDamage(), ArpgDamageElement.LIGHTNING, boostedElement),
                buckets.holyDamage()
        );
    }

    /**
     * Records the order for the next hit as "highest:lowest" command names. readOrderState reads
     * the first part as the penalty and the second as the boost, which gives the tooltip's
     * "highest -25%, lowest +50%".
     */
    public static void updateOrderStateAfterHit(ItemStack stack, DamageBuckets buckets, ArpgWeaponCombatStats stats) {
        if (stack == null || stack.isEmpty() || buckets == null || stats == null || !stats.orderTransmutation()) {
            return;
        }

        List<ElementDamage> damages = new ArrayList<>();
        addPositiveDamage(damages, ArpgDamageElement.PHYSICAL, buckets.physicalDamage());
        addPositiveDamage(damages, ArpgDamageElement.FIRE, buckets.fireDamage());
        addPositiveDamage(damages, ArpgDamageElement.ICE, buckets.iceDamage());
        addPositiveDamage(damages, ArpgDamageElement.LIGHTNING, buckets.lightningDamage());
        addPositiveDamage(damages, ArpgDamageElement.HOLY, buckets.holyDamage());

        // With fewer than two positive typed buckets there is no highest/lowest pair, so any old
        // state is dropped and the next hit is unmodified.
        if (damages.size() < 2) {
            stack.remove(ArpgDataComponents.TRANSMUTATION_ORDER_STATE);
            return;
        }

        // Strict comparisons keep the first bucket on ties, in the order physical, fire, ice,
        // lightning, holy. Physical 10, fire 4 and ice 2 store physical as the penalty and ice as
        // the boost.
        ElementDamage highest = damages.get(0);
        ElementDamage lowest = damages.get(0);
        for (ElementDamage damage : damages) {
            if (damage.damage() > highest.damage()) {
                highest = damage;
            }
            if (damage.damage() < lowest.damage()) {
                lowest = damage;
            }
        }
        // Only happens when every listed bucket has the same damage, for example fire 5 and ice 5.
        // Both then resolve to fire, and the state is cleared.
        if (highest.element() == lowest.element()) {
            stack.remove(ArpgDataComponents.TRANSMUTATION_ORDER_STATE);
            return;
        }

        stack.set(ArpgDataComponents.TRANSMUTATION_ORDER_STATE, highest.element().commandName() + ":" + lowest.element().commandName());
    }

    /**
     * Moves the stored element one step along fire, ice, lightning, fire. Each hit therefore
     * shifts which pair applyTriadState boosts on the next one.
     */
    public static void updateTriadStateAfterHit(ItemStack stack, ArpgWeaponCombatStats stats) {
        if (stack == null || stack.isEmpty() || stats == null || !stats.triadTransmutation()) {
            return;
        }

        stack.set(ArpgDataComponents.TRANSMUTATION_TRIAD_STATE, nextTriadElement(stats.triadBoostElement()).commandName());
    }

    /**
     * The penalty is checked first, so an element equal to both would get only ×0.75.
     * readOrderState rejects that state, so it does not come from stored data.
     */
    private static double applyOrderMultiplier(double damage, ArpgDamageElement element, ArpgWeaponCombatStats stats) {
        if (damage <= 0.0D || element == null) {
            return damage;
        }
        if (element == stats.orderPenaltyElement()) {
            return damage * 0.75D;
        }
        if (element == stats.orderBoostElement()) {
            return damage * 1.50D;
        }
        return damage;
    }

    /**
     * Zero and negative buckets pass through unscaled. When no element is positive, highestElement
     * is null and no bucket gets the 1.20 factor.
     */
    private static double applyOriginMultiplier(double damage, ArpgDamageElement element, ArpgDamageElement highestElement) {
        if (damage <= 0.0D || element == null) {
            return damage;
        }
        return damage * (element == highestElement ? ORIGIN_HIGHEST_ELEMENTAL_DAMAGE_MULTIPLIER : ORIGIN_OTHER_DAMAGE_MULTIPLIER);
    }

    private static double applyTriadMultiplier(double damage, ArpgDamageElement element, ArpgDamageElement boostedElement) {
        if (damage <= 0.0D || element == null || boostedElement == null) {
            return damage;
        }
        // The pair is the boosted element and its successor, for example LIGHTNING pairs with
        // FIRE.
        ArpgDamageElement pairedElement = nextTriadElement(boostedElement);
        return damage * (element == boostedElement || element == pairedElement ? TRIAD_ELEMENTAL_DAMAGE_MULTIPLIER : 1.0D);
    }

    private static void addPositiveDamage(List<ElementDamage> damages, ArpgDamageElement element, double damage) {
        // The small threshold keeps zero, negative and near-zero float remainders out of the
        // highest/lowest comparison.
        if (damage > 1.0E-6D) {
            damages.add(new ElementDamage(element, damage));
        }
    }

    /**
     * Any state that cannot be parsed becomes EMPTY, so a bad component disables the order
     * modifier instead of throwing.
     */
    private static OrderState readOrderState(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return OrderState.EMPTY;
        }
        String encoded = stack.get(ArpgDataComponents.TRANSMUTATION_ORDER_STATE);
        if (encoded == null || encoded.isBlank()) {
            return OrderState.EMPTY;
        }
        // Limit 2 means "a:b:c" splits into "a" and "b:c"; the second part then fails to parse and
        // gives EMPTY.
        String[] parts = encoded.split(":", 2);
        if (parts.length != 2) {
            return OrderState.EMPTY;
        }
        ArpgDamageElement penalty = parseElement(parts[0]);
        ArpgDamageElement boost = parseElement(parts[1]);
        if (penalty == null || boost == null || penalty == boost) {
            return OrderState.EMPTY;
        }
        return new OrderState(penalty, boost);
    }

    /**
     * Missing or unknown stored values fall back to FIRE through normalizeTriadElement.
     */
    private static ArpgDamageElement readTriadState(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return DEFAULT_TRIAD_ELEMENT;
        }
        return normalizeTriadElement(parseElement(stack.get(ArpgDataComponents.TRANSMUTATION_TRIAD_STATE)));
    }

    /**
     * Exact, case-sensitive match against each element's command name, which is the form the
     * update methods write.
     */
    private static ArpgDamageElement parseElement(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        for (ArpgDamageElement element : ArpgDamageElement.values()) {
            if (element.commandName().equals(value)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Only strictly positive damage can win, and ties keep the earliest of fire, ice, lightning,
     * holy.
     */
    private static ArpgDamageElement highestOriginElement(DamageBuckets buckets) {
        ArpgDamageElement highestElement = null;
        double highestDamage = 0.0D;
        List<ElementDamage> damages = List.of(
                new ElementDamage(ArpgDamageElement.FIRE, buckets.fireDamage()),
                new ElementDamage(ArpgDamageElement.ICE, buckets.iceDamage()),
                new ElementDamage(ArpgDamageElement.LIGHTNING, buckets.lightningDamage()),
                new ElementDamage(ArpgDamageElement.HOLY, buckets.holyDamage())
        );
        for (ElementDamage damage : damages) {
            if (damage.damage() > highestDamage) {
                highestDamage = damage.damage();
                highestElement = damage.element();
            }
        }
        return highestElement;
    }

    /**
     * Holy, physical, the generic element and null all map to FIRE, so TRIAD only ever boosts the
     * fire/ice/lightning trio.
     */
    private static ArpgDamageElement normalizeTriadElement(ArpgDamageElement element) {
        if (element == ArpgDamageElement.FIRE
                || element == ArpgDamageElement.ICE
                || element == ArpgDamageElement.LIGHTNING) {
            return element;
        }
        return DEFAULT_TRIAD_ELEMENT;
    }

    /**
     * The input is normalized first, so the switch only ever sees the three trio elements.
     */
    private static ArpgDamageElement nextTriadElement(ArpgDamageElement currentElement) {
        return switch (normalizeTriadElement(currentElement)) {
            case FIRE -> ArpgDamageElement.ICE;
            case ICE -> ArpgDamageElement.LIGHTNING;
            case LIGHTNING -> ArpgDamageElement.FIRE;
            default -> DEFAULT_TRIAD_ELEMENT;
        };
    }

    /**
     * Writes the weapon's prior repair cost onto the result; an absent or non-positive value
     * leaves the result with no repair cost component.
     */
    private static void restoreRepairCost(ItemStack result, Integer existingRepairCost) {
        if (existingRepairCost != null && existingRepairCost > 0) {
            result.set(DataComponents.REPAIR_COST, existingRepairCost);
        } else {
            result.remove(DataComponents.REPAIR_COST);
        }
    }

    /**
     * Any change to the transmutation resets hit state, so ORDER starts with no penalty and TRIAD
     * starts from FIRE.
     */
    private static void clearStoredState(ItemStack stack) {
        stack.remove(ArpgDataComponents.TRANSMUTATION_ORDER_STATE);
        stack.remove(ArpgDataComponents.TRANSMUTATION_TRIAD_STATE);
    }

    /**
     * Data that is missing or not cursed always allows applying; cursed ALIEN, RUNE and
     * RUNE_WEAPON do not.
     */
    private static boolean canApplySmithingTransmutation(ArpgWeaponData data) {
        if (data == null || data.quality() != ArpgItemQuality.CURSED) {
            return true;
        }
        return data.cursedVariant() != ArpgCursedVariant.ALIEN
                && data.cursedVariant() != ArpgCursedVariant.RUNE
                && data.cursedVariant() != ArpgCursedVariant.RUNE_WEAPON;
    }

    /**
     * Unlike applying, cursed ALIEN items may have their transmutation removed.
     */
    private static boolean canClearSmithingTransmutation(ArpgWeaponData data) {
        if (data == null || data.quality() != ArpgItemQuality.CURSED) {
            return true;
        }
        return data.cursedVariant() != ArpgCursedVariant.RUNE
                && data.cursedVariant() != ArpgCursedVariant.RUNE_WEAPON;
    }

    /**
     * The transmutation name replaced the custom name, so removal drops it. Cursed ALIEN items get
     * their prefixed generated name rebuilt instead.
     */
    private static void refreshNameAfterTransmutationRemoval(ItemStack result, ArpgWeaponData data) {
        result.remove(DataComponents.CUSTOM_NAME);
        if (data != null && data.quality() == ArpgItemQuality.CURSED && data.cursedVariant() == ArpgCursedVariant.ALIEN) {
            MutableComponent alienName = Component.empty()
                    .append(Component.translatableWithFallback("tooltip.runeforged.name_prefix.alien", "Alien "))
                    .append(ArpgSpecialWeaponVariantService.generatedDisplayNameWithoutCustomName(result));
            result.set(DataComponents.CUSTOM_NAME, alienName);
        }
    }

    /**
     * Replaces any custom name with the uncoloured transmutation name followed by whatever
     * runeSuffixName returns for this stack.
     */
    private static void applyTransmutationName(ItemStack result, ArpgWeaponTransmutation transmutation) {
        MutableComponent transmutationName = Component.empty()
                .append(plainDisplayName(transmutation))
                .append(ArpgSpecialWeaponVariantService.runeSuffixName(result));
        result.set(DataComponents.CUSTOM_NAME, transmutationName);
    }

    /**
     * Damage split for one hit; the fields are raw amounts, and the apply* methods return a new
     * record instead of changing one.
     */
    public record DamageBuckets(
            double physicalDamage,
            double elementDamage,
            double fireDamage,
            double iceDamage,
            double lightningDamage,
            double holyDamage
    ) {
        /**
         * Negative buckets count as zero, so the conversion amount is based only on positive
         * damage.
         */
        private double totalPositiveDamage() {
            return Math.max(0.0D, physicalDamage)
                    + Math.max(0.0D, elementDamage)
                    + Math.max(0.0D, fireDamage)
                    + Math.max(0.0D, iceDamage)
                    + Math.max(0.0D, lightningDamage)
                    + Math.max(0.0D, holyDamage);
        }
    }

    /**
     * Each constant holds its id, the currency that applies it in smithing, an English fallback
     * name, base stats and tooltip effect keys.
     */
    public enum ArpgWeaponTransmutation {
        /**
         * Sets physicalDamagePercent +25, elementalTotalDamagePercent -50 and attackSpeedPercent
         * -10.
         */
        HEAVY(
                "heavy",
                ArpgCurrencyDefinition.SHAPING_STONE,
                "Heavy",
                new TransmutationStats(0.0D, 25.0D, 0.0D, -50.0D, 0.0D, -10.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, null, null, false, false, null),
                List.of("heavy.physical", "heavy.elemental", "heavy.attack_speed")
        ),
        /**
         * Sets basePhysicalDamagePercent -40 and physicalDamagePercent +50.
         */
        SHARP(
                "sharp",
                ArpgCurrencyDefinition.REINFORCEMENT_STONE,
                "Sharp",
                new TransmutationStats(-40.0D, 50.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, null, null, false, false, null),
                List.of("sharp.base_physical", "sharp.physical")
        ),
        /**
         * Sets physicalTotalDamagePercent -25, nonHolyElementalTotalDamagePercent -75 and
         * physicalAsHolyPercent 50.
         */
        PURE(
                "pure",
                ArpgCurrencyDefinition.STRIPPING_STONE,
                "Pure",
                new TransmutationStats(0.0D, 0.0D, -25.0D, 0.0D, -75.0D, 0.0D, 0.0D, 0.0D, 0.0D, 50.0D, 0.0D, false, null, null, false, false, null),
                List.of("pure.conversion", "pure.damage")
        ),
        /**
         * All numbers are zero; only the order flag is set, and stats() fills in the penalty and
         * boost from stored state.
         */
        ORDER(
                "order",
                ArpgCurrencyDefinition.TEMPERING_STONE,
                "Order",
                new TransmutationStats(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, true, null, null, false, false, null),
                List.of("order.rule")
        ),
        /**
         * Sets criticalStrikeChancePercent +25 and both mystery fields to -20.
         */
        MYSTERY(
                "mystery",
                ArpgCurrencyDefinition.ALIEN_ORB,
                "Mystery",
                new TransmutationStats(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 25.0D, -20.0D, -20.0D, 0.0D, 0.0D, false, null, null, false, false, null),
                List.of("mystery.critical_chance", "mystery.non_crit_elemental", "mystery.crit_physical")
        ),
        /**
         * Only the origin flag is set; the damage change is done in applyOriginState.
         */
        ORIGIN(
                "origin",
                ArpgCurrencyDefinition.SEALED_GEM,
                "Origin",
                new TransmutationStats(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, null, null, true, false, null),
                List.of("origin.highest_element", "origin.other_damage")
        ),
        /**
         * Sets physicalTotalDamagePercent -50 and the triad flag, with FIRE as the starting
         * element.
         */
        TRIAD(
                "triad",
                ArpgCurrencyDefinition.INFUSION_GEM,
                "Triad",
                new TransmutationStats(0.0D, 0.0D, -50.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, null, null, false, true, DEFAULT_TRIAD_ELEMENT),
                List.of("triad.physical", "triad.cycle")
        );

        private final String id;
        private final ArpgCurrencyDefinition currencyDefinition;
        private final String fallbackName;
        private final TransmutationStats stats;
        private final List<String> effectKeys;

        ArpgWeaponTransmutation(
                String id,
                ArpgCurrencyDefinition currencyDefinition,
                String fallbackName,
                TransmutationStats stats,
                List<String> effectKeys
        ) {
            this.id = id;
            this.currencyDefinition = currencyDefinition;
            this.fallbackName = fallbackName;
            this.stats = stats;
            // Copied into an immutable list, so tooltip order is fixed when the constant is built.
            this.effectKeys = List.copyOf(effectKeys);
        }

        /**
         * Affix id stored on the weapon; byAffixId relies on this prefix plus id form to find the
         * transmutation again.
         */
        private String affixId() {
            return "transmutation_" + id;
        }

        private String translationKey() {
            return "item.runeforged.transmutation." + id;
        }

        /**
         * Builds the fixed affix that withTransmutation adds, at tier T0, keyed by affixId so
         * current() can find it.
         */
        private ArpgAffixInstance affix() {
            return new ArpgAffixInstance(affixId(), ArpgAffixTier.T0, 1.0F);
        }

        private ArpgCurrencyDefinition currencyDefinition() {
            return currencyDefinition;
        }

        private String fallbackName() {
            return fallbackName;
        }

        /**
         * ORDER and TRIAD return a fresh copy with the per-stack state filled in; every other
         * constant returns its shared base stats unchanged.
         */
        private TransmutationStats stats(OrderState orderState, ArpgDamageElement triadBoostElement) {
            if (this == ORDER) {
                return new TransmutationStats(
                        stats.basePhysicalDamagePercent(),
                        stats.physicalDamagePercent(),
                        stats.physicalTotalDamagePercent(),
                        stats.elementalTotalDamagePercent(),
                        stats.nonHolyElementalTotalDamagePercent(),
                        stats.attackSpeedPercent(),
                        stats.criticalStrikeChancePercent(),
                        stats.mysteryNonCriticalElementalDamagePercent(),
                        stats.mysteryCriticalPhysicalDamagePercent(),
                        stats.physicalAsHolyPercent(),
                        stats.totalRandomElementConversionPercent(),
                        true,
                        orderState.penaltyElement(),
                        orderState.boostElement(),
                        stats.originTransmutation(),
                        stats.triadTransmutation(),
                        stats.triadBoostElement()
                );
            }
            // The element is normalized here as well, so the combat stats never carry holy or null
            // for TRIAD.
            if (this == TRIAD) {
                return new TransmutationStats(
                        stats.basePhysicalDamagePercent(),
                        stats.physicalDamagePercent(),
                        stats.physicalTotalDamagePercent(),
                        stats.elementalTotalDamagePercent(),
                        stats.nonHolyElementalTotalDamagePercent(),
                        stats.attackSpeedPercent(),
                        stats.criticalStrikeChancePercent(),
                        stats.mysteryNonCriticalElementalDamagePercent(),
                        stats.mysteryCriticalPhysicalDamagePercent(),
                        stats.physicalAsHolyPercent(),
                        stats.totalRandomElementConversionPercent(),
                        stats.orderTransmutation(),
                        stats.orderPenaltyElement(),
                        stats.orderBoostElement(),
                        stats.originTransmutation(),
                        true,
                        normalizeTriadElement(triadBoostElement)
                );
            }
            return stats;
        }

        /**
         * The title is followed by one or more entries per effect key, because
         * appendTooltipTextLines splits multi-line text.
         */
        private List<Component> tooltipLines() {
            List<Component> lines = new ArrayList<>();
            appendTooltipTextLines(lines, "tooltip.runeforged.transmutation.title", "Transmutation: %s", displayName(this));
            for (String effectKey : effectKeys) {
                appendTooltipTextLines(lines, "tooltip.runeforged.transmutation." + effectKey, effectFallback(effectKey));
            }
            return List.copyOf(lines);
        }

        /**
         * English text used when a translation key is missing; for example "pure.damage" holds a
         * line break and becomes two tooltip entries.
         */
        private static String effectFallback(String effectKey) {
            return switch (effectKey) {
                case "heavy.physical" -> "+25% Physical Damage";
                case "heavy.elemental" -> "-50% Elemental Damage";
                case "heavy.attack_speed" -> "-10% Attack Speed";
                case "sharp.base_physical" -> "-40% Base Physical Damage";
                case "sharp.physical" -> "+50% Physical Damage";
                case "pure.conversion" -> "50% Physical Damage Converted to Holy";
                case "pure.damage" -> "-25% Physical Damage\n-75% Fire/Ice/Lightning Damage";
                case "order.rule" -> "Next hit: highest damage type -25%, lowest +50%";
                case "mystery.critical_chance" -> "+25% Critical Strike Chance";
                case "mystery.non_crit_elemental" -> "Non-critical hits: -20% Elemental Damage";
                case "mystery.crit_physical" -> "Critical strikes: -20% Physical Damage";
                case "origin.highest_element" -> "Highest Elemental Damage Type +20%";
                case "origin.other_damage" -> "All Other Damage -40%";
                case "triad.physical" -> "-50% Physical Damage";
                case "triad.cycle" -> "Cycles after attacking:\nFire/Frost Damage +25%\nFrost/Lightning Damage +25%\nLightning/Fire Damage +25%";
                default -> "";
            };
        }
    }

    /**
     * Positional record of all transmutation modifiers; the enum constants pass the values in this
     * order, so a new field must be added to every constructor call.
     */
    public record TransmutationStats(
            double basePhysicalDamagePercent,
            double physicalDamagePercent,
            double physicalTotalDamagePercent,
            double elementalTotalDamagePercent,
            double nonHolyElementalTotalDamagePercent,
            double attackSpeedPercent,
            double criticalStrikeChancePercent,
            double mysteryNonCriticalElementalDamagePercent,
            double mysteryCriticalPhysicalDamagePercent,
            double physicalAsHolyPercent,
            double totalRandomElementConversionPercent,
            boolean orderTransmutation,
            ArpgDamageElement orderPenaltyElement,
            ArpgDamageElement orderBoostElement,
            boolean originTransmutation,
            boolean triadTransmutation,
            ArpgDamageElement triadBoostElement
    ) {
        /**
         * Neutral stats returned for stacks with no transmutation.
         */
        private static final TransmutationStats EMPTY = new TransmutationStats(
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, null, null, false, false, null
        );

        /**
         * Record equality compares every component, so any nonzero value or set flag, for example
         * ORDER's flag, makes the stats non-empty.
         */
        public boolean isEmpty() {
            return equals(EMPTY);
        }
    }

    /**
     * Penalty is the highest-damage element of the previous hit and boost the lowest; EMPTY's
     * nulls match no bucket.
     */
    private record OrderState(ArpgDamageElement penaltyElement, ArpgDamageElement boostElement) {
        private static final OrderState EMPTY = new OrderState(null, null);
    }

    private record ElementDamage(ArpgDamageElement element, double damage) {
    }

    // Splits the resolved text on line breaks so each line becomes its own tooltip entry.
    private static void appendTooltipTextLines(List<Component> lines, String key, String fallback, Object... args) {
        // Resolved to a plain string immediately, so the stored lines are fixed text in the
        // language active when they were built.
        String resolved = Component.translatableWithFallback(key, fallback, args).getString();
        // The -1 limit keeps trailing empty strings, so a trailing line break still adds a blank
        // entry.
        String[] splitLines = resolved.split("\\R", -1);
        for (String line : splitLines) {
            lines.add(Component.literal(line).withStyle(style -> style.withColor(COLOR).withItalic(false)));
        }
    }
}
