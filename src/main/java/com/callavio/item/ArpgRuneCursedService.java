/*
 * Turns a plain, unenchanted common weapon into a cursed rune weapon whose affix set depends on an
 * archetype, chosen by pairing a currency item with the weapon's family. Stacks reach the shared
 * builder craftResultInternal in three ways: a 3x3 grid matched by findCraftingInputs and crafted
 * by craftResult, a 1% conversion of a single unrolled weapon stack, and previews seeded from item
 * ids so the same pair always shows the same stack. The builder resolves the archetype, runs that
 * archetype's build method, masks values for previews, and stamps archetype components and a name
 * onto a copy. A preview stack can later be replaced in place by a real roll. Nature and
 * bloodthirst runes keep extra per-stack state, an element cycle and an alienation counter, which
 * helpers at the end of the class read and advance.
 */
package com.callavio.item;

import com.callavio.combat.ArpgDamageElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * All members are static and the only fields are constant tables, so callers must pass in every
 * stack and random source to be used; nothing is cached between calls.
 */
public final class ArpgRuneCursedService {
    // Slot indices of the 3x3 crafting grid around the center weapon slot (4).
    private static final List<Integer> RING_SLOTS = List.of(0, 1, 2, 3, 5, 6, 7, 8);
    /**
     * Edge slots that cross-pattern currencies (see usesCrossPattern) must fill; with that pattern
     * the CORNER_SLOTS below must stay empty.
     */
    private static final List<Integer> CROSS_SLOTS = List.of(1, 3, 5, 7);
    private static final List<Integer> CORNER_SLOTS = List.of(0, 2, 6, 8);
    /**
     * Tier pool handed to ArpgAffixes.rollNewAffix for the extra random affix of a real craft.
     */
    private static final List<ArpgAffixTier> T3_OR_BETTER = List.of(ArpgAffixTier.T3, ArpgAffixTier.T2, ArpgAffixTier.T1);
    /**
     * Compared with random.nextDouble(), so a draw of 0.004 converts the weapon and a draw of 0.01
     * or higher does not.
     */
    private static final double NON_CRAFT_RUNE_WEAPON_CHANCE = 0.01D;
    /**
     * New nature runes start on this element, and currentNatureElement falls back to it for any
     * state it does not recognise.
     */
    private static final ArpgDamageElement DEFAULT_NATURE_ELEMENT = ArpgDamageElement.FIRE;
    /**
     * These three ids are compile-time constants so they can serve as case labels in
     * definitionForRuneArchetype and as RuneArchetype names; the three must stay in step.
     */
    private static final String BLOODTHIRST_ARCHETYPE_ID = "bloodthirst";
    private static final String ANCIENT_ARCHETYPE_ID = "ancient";
    private static final String NATURE_ARCHETYPE_ID = "nature";
    /**
     * Starting alienation count written onto every new bloodthirst rune, and the fallback for a
     * RUNE variant stack that lacks the component.
     */
    private static final int BLOODTHIRST_ALIENATION_MAX = 2;
    /**
     * Conversion affixes that hideResonanceConversionInPreview swaps for
     * RESONANCE_PREVIEW_CONVERSION_AFFIX_ID, keeping their numeric value.
     */
    private static final Set<String> RESONANCE_CONVERSION_AFFIX_IDS = Set.of(
            "physical_as_fire_percent",
            "physical_as_ice_percent",
            "physical_as_lightning_percent",
            "physical_as_holy_percent"
    );
    private static final String RESONANCE_PREVIEW_CONVERSION_AFFIX_ID = "preview_rune_resonance_conversion_percent";
    /**
     * Ids that replace the ancient conversion and element damage-percent affixes in previews;
     * public so other code can recognise these preview affixes.
     */
    public static final String ANCIENT_PREVIEW_CONVERSION_AFFIX_ID = "preview_rune_ancient_conversion_percent";
    public static final String ANCIENT_PREVIEW_DAMAGE_PERCENT_AFFIX_ID = "preview_rune_ancient_damage_percent";
    /**
     * Note keys written into preview stacks by previewNotesForArchetype.
     */
    public static final String PREVIEW_NOTE_RUNE_RANDOM_AFFIXES_1 = "rune_random_affixes_1";
    public static final String PREVIEW_NOTE_RUNE_RANDOM_AFFIXES_2 = "rune_random_affixes_2";
    public static final String PREVIEW_NOTE_RUNE_ANCIENT_HIDDEN_SEALED_DAMAGE = "rune_ancient_hidden_sealed_damage";
    public static final String PREVIEW_NOTE_RUNE_NATURE_HIDDEN_INFUSION = "rune_nature_hidden_infusion";
    /**
     * Placeholder ids that buildPreviewRuneData puts in place of every tiered affix, so a preview
     * shows only how many T2 and T3 slots a craft gives.
     */
    public static final String PREVIEW_RUNE_FIXED_T3_AFFIX_ID = "preview_rune_fixed_t3_affix";
    public static final String PREVIEW_RUNE_FIXED_T2_AFFIX_ID = "preview_rune_fixed_t2_affix";

    /**
     * Private so the utility class cannot be instantiated.
     */
    private ArpgRuneCursedService() {
    }

    /**
     * Converts an unrolled weapon into a full rune weapon with a 1% chance; the result is built
     * from a fresh stack of the same item, so the input stack is never changed. The stack must
     * have a count of 1, be affixable, and carry no weapon data. Otherwise, or when the draw
     * misses, no currency fits, or the build fails, the result is empty. Unlike craftResult, this
     * path also randomizes the initial cursed progress.
     */
    public static Optional<ItemStack> maybeRollNonCraftRuneWeapon(ItemStack weaponStack, RandomSource random) {
        if (weaponStack == null || weaponStack.isEmpty() || random == null) {
            return Optional.empty();
        }
        // Any stack that already has weapon data, including a sealed-only common, is left alone,
        // so a weapon that has already been rolled is never converted a second time.
        if (weaponStack.getCount() != 1 || !ArpgWeaponHelper.isAffixableWeapon(weaponStack) || ArpgWeaponHelper.peekWeaponData(weaponStack) != null) {
            return Optional.empty();
        }
        // The chance is checked after the cheap stack tests and before any building, so most calls
        // stop here after a single draw.
        if (random.nextDouble() >= NON_CRAFT_RUNE_WEAPON_CHANCE) {
            return Optional.empty();
        }

        // A new ItemStack has none of the input's components (damage, enchantments, custom name),
        // so isPlainBaseWeapon below judges the bare item type.
        ItemStack baseWeapon = new ItemStack(weaponStack.getItem());
        if (!isPlainBaseWeapon(baseWeapon)) {
            return Optional.empty();
        }

        // Collects every currency whose archetype accepts this weapon family. Unsupported
        // currencies drop out inside isValidRecipeBookBaseWeapon.
        List<ArpgCurrencyDefinition> candidates = new ArrayList<>();
        for (ArpgCurrencyDefinition definition : ArpgCurrencyDefinition.values()) {
            if (isValidRecipeBookBaseWeapon(definition, baseWeapon)) {
                candidates.add(definition);
            }
        }
        if (candidates.isEmpty()) {
            return Optional.empty();
        }

        // Uniform pick among the candidates. A sword matches six currencies (shaping,
        // reinforcement, stripping, tempering, sealed gem, infusion gem), so each has a 1/6
        // chance.
        ArpgCurrencyDefinition chosen = candidates.get(random.nextInt(candidates.size()));
        // One source drives both the fixed rolls and the random rolls, and the two true flags give
        // the extra random affix and a random starting cursed progress.
        ItemStack result = craftResultInternal(chosen, baseWeapon, random, random, true, true);
        return result.isEmpty() ? Optional.empty() : Optional.of(result);
    }

    /**
     * Recognises a rune recipe in a 3x3 grid: a plain base weapon in the center, and one supported
     * currency item filling either all eight surrounding slots or, for cross-pattern currencies,
     * the four edges with empty corners. The weapon's family must also map to an archetype for
     * that currency. Returns empty on any mismatch.
     */
    public static Optional<RuneCraftingInputs> findCraftingInputs(CraftingInput input) {
        List<ItemStack> items = input.items();
        // Exactly nine entries means a full 3x3 grid; smaller grids, such as the 2x2 inventory
        // grid, never match.
        if (items.size() != 9) {
            return Optional.empty();
        }

        ItemStack centerStack = items.get(4);
        if (centerStack.isEmpty() || !isPlainBaseWeapon(centerStack)) {
            return Optional.empty();
        }

        // The first non-empty ring slot in RING_SLOTS order picks the currency, and every required
        // slot is then checked against it. For a cross recipe with something in corner 0, slot 0
        // is picked and the edge or corner check rejects the grid.
        ItemStack currencyStack = ItemStack.EMPTY;
        for (int slot : RING_SLOTS) {
            ItemStack candidate = items.get(slot);
            if (!candidate.isEmpty()) {
                currencyStack = candidate;
                break;
            }
        }
        if (currencyStack.isEmpty()) {
            return Optional.empty();
        }

        Optional<ArpgCurrencyDefinition> currencyDefinition = ArpgCurrencyService.getDefinition(currencyStack)
                .filter(ArpgRuneCursedService::isSupportedCurrency);
        if (currencyDefinition.isEmpty()) {
            return Optional.empty();
        }

        // Example: an alien orb in slots 1, 3, 5 and 7 with a dagger in slot 4 meets the cross
        // pattern, while a shaping stone needs all eight slots 0-3 and 5-8.
        List<Integer> requiredSlots = usesCrossPattern(currencyDefinition.get()) ? CROSS_SLOTS : RING_SLOTS;
        for (int slot : requiredSlots) {
            ItemStack ringStack = items.get(slot);
            // isSameItem compares item types only, so the counts and components of the currency
            // stacks do not affect the match.
            if (ringStack.isEmpty() || !ItemStack.isSameItem(currencyStack, ringStack)) {
                return Optional.empty();
            }
        }
        if (usesCrossPattern(currencyDefinition.get())) {
            for (int slot : CORNER_SLOTS) {
                if (!items.get(slot).isEmpty()) {
                    return Optional.empty();
                }
            }
        }
        // A grid can pass the shape checks and still fail here, for example a reinforcement stone
        // ring around an axe, because that currency's archetype does not list axes.
        if (resolveArchetype(currencyDefinition.get(), centerStack).isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new RuneCraftingInputs(currencyStack, centerStack, currencyDefinition.get()));
    }

    /**
     * Builds a deterministic preview for a currency and weapon pair, with no random affix, no
     * cursed progress roll and no nature infusion. Tiered affixes become placeholders. Returns
     * EMPTY when the currency is unsupported or the weapon is not a plain base.
     */
    public static ItemStack previewResult(ItemStack currencyStack, ItemStack weaponStack) {
        Optional<ArpgCurrencyDefinition> definition = ArpgCurrencyService.getDefinition(currencyStack)
                .filter(ArpgRuneCursedService::isSupportedCurrency);
        if (definition.isEmpty() || !isPlainBaseWeapon(weaponStack)) {
            return ItemStack.EMPTY;
        }
        long seed = deterministicSeed(currencyStack, weaponStack);
        // Two sources with the same seed let the fixed draws repeat exactly for the same currency
        // item, weapon item and damage value, so the preview stays stable between views.
        return craftResultInternal(definition.get(), weaponStack, RandomSource.create(seed), RandomSource.create(seed), false, false);
    }

    /**
     * Real crafting roll used by the grid recipe and by resolvePreviewRuneAffixes. It includes one
     * random affix but keeps the builder's initial cursed progress. A null random source is
     * replaced by an unseeded one, so callers may omit it.
     */
    public static ItemStack craftResult(ItemStack currencyStack, ItemStack weaponStack, RandomSource random) {
        Optional<ArpgCurrencyDefinition> definition = ArpgCurrencyService.getDefinition(currencyStack)
                .filter(ArpgRuneCursedService::isSupportedCurrency);
        if (definition.isEmpty() || !isPlainBaseWeapon(weaponStack)) {
            return ItemStack.EMPTY;
        }
        RandomSource rollRandom = random != null ? random : RandomSource.create();
        return craftResultInternal(definition.get(), weaponStack, rollRandom, rollRandom, true, false);
    }

    /**
     * Mixes the two items' numeric registry ids with the weapon's damage value. Example: currency
     * id 100, weapon id 50, damage 3 gives 100*31 + 50*17 + 3 = 3953, and the same weapon at
     * damage 4 gives 3954, so a worn weapon previews different fixed rolls.
     */
    private static long deterministicSeed(ItemStack currencyStack, ItemStack weaponStack) {
        return BuiltInRegistries.ITEM.getId(currencyStack.getItem()) * 31L
                + BuiltInRegistries.ITEM.getId(weaponStack.getItem()) * 17L
                + weaponStack.getDamageValue();
    }

    /**
     * Shared builder. fixedRandom drives the archetype's fixed tier rolls and picks;
     * randomAffixRandom drives the extra random affix, the initial cursed progress and nature
     * infusion. includeRandomAffixes false means preview mode: placeholders, masked values and
     * preview notes. Returns EMPTY when the archetype, build or final check fails, otherwise a
     * modified copy of weaponStack.
     */
    private static ItemStack craftResultInternal(ArpgCurrencyDefinition definition,
                                                 ItemStack weaponStack,
                                                 RandomSource fixedRandom,
                                                 RandomSource randomAffixRandom,
                                                 boolean includeRandomAffixes,
                                                 boolean randomizeInitialCursedProgress) {
        // Read before building because isPlainBaseWeapon lets a sealed-only common with weapon
        // data through, and its sealed fixed affixes must survive onto the rune weapon.
        ArpgWeaponData baseWeaponData = ArpgWeaponHelper.peekWeaponData(weaponStack);
        List<ArpgAffixInstance> sealedFixedAffixes = baseWeaponData != null
                ? baseWeaponData.sealedFixedAffixes()
                : List.of();
        Optional<RuneArchetype> archetypeOptional = resolveArchetype(definition, weaponStack);
        if (archetypeOptional.isEmpty()) {
            return ItemStack.EMPTY;
        }
        RuneArchetype archetype = archetypeOptional.get();
        // Works on a copy, so the caller's stack is never changed even when the build fails.
        ItemStack resultStack = weaponStack.copy();
        // The switch covers every RuneArchetype constant with no default, so adding an archetype
        // fails to compile until it has a builder here.
        ArpgWeaponData weaponData = switch (archetype) {
            case FOUNDATION -> buildFoundationData(resultStack, fixedRandom, randomAffixRandom, includeRandomAffixes);
            case MILITARY -> buildMilitaryData(resultStack, fixedRandom, randomAffixRandom, includeRandomAffixes);
            case MOLTEN -> buildMoltenData(resultStack, fixedRandom, randomAffixRandom, includeRandomAffixes);
            case PURIFICATION -> buildPurificationData(resultStack, fixedRandom, randomAffixRandom, includeRandomAffixes);
            case RESONANCE -> buildResonanceData(resultStack, fixedRandom, randomAffixRandom, includeRandomAffixes);
            case BLOODTHIRST -> buildBloodthirstData(resultStack, fixedRandom, randomAffixRandom, includeRandomAffixes);
            case ANCIENT -> buildAncientData(resultStack, fixedRandom, randomAffixRandom, includeRandomAffixes);
            case NATURE -> buildNatureData(resultStack, fixedRandom, randomAffixRandom, includeRandomAffixes);
        };
        // A builder returns null when a required affix is not allowed on this item, an id has no
        // definition, or a tier is unsupported.
        if (weaponData == null) {
            return ItemStack.EMPTY;
        }
        // This runs before the preview masking, but only maybeRollNonCraftRuneWeapon sets the
        // flag, and it never builds previews.
        if (randomizeInitialCursedProgress) {
            weaponData = ArpgInfusionService.withRandomInitialCursedProgress(weaponData, randomAffixRandom);
        }
        // Preview masking order: buildPreviewRuneData replaces tiered affixes, and the
        // archetype-specific pass then hides fixed conversion values while keeping their numbers.
        if (!includeRandomAffixes) {
            weaponData = buildPreviewRuneData(weaponData);
            if (archetype == RuneArchetype.RESONANCE) {
                weaponData = hideResonanceConversionInPreview(weaponData);
            } else if (archetype == RuneArchetype.ANCIENT) {
                weaponData = hideAncientAffixesInPreview(weaponData);
            }
        }
        // The base weapon's sealed affixes are appended after any the builder produced, so an
        // ancient rune's own sealed damage affix stays first.
        if (!sealedFixedAffixes.isEmpty()) {
            List<ArpgAffixInstance> mergedSealedFixedAffixes = new ArrayList<>(weaponData.sealedFixedAffixes());
            mergedSealedFixedAffixes.addAll(sealedFixedAffixes);
            weaponData = weaponData.withSealedFixedAffixes(mergedSealedFixedAffixes);
        }
        // Stores the data, restores durability, then reads the data back and rejects the result
        // unless it is a cursed RUNE weapon, guarding against setWeaponData storing something
        // different.
        ArpgWeaponHelper.setWeaponData(resultStack, weaponData);
        ArpgWeaponHelper.restoreFullDurability(resultStack);
        ArpgWeaponData finalData = ArpgWeaponHelper.getWeaponData(resultStack);
        if (finalData == null || finalData.quality() != ArpgItemQuality.CURSED || finalData.cursedVariant() != ArpgCursedVariant.RUNE) {
            return ItemStack.EMPTY;
        }
        // The archetype id is what isBloodthirstRune, isAncientRune, isNatureRune and
        // resolvePreviewRuneAffixes read later.
        resultStack.set(ArpgDataComponents.RUNE_ARCHETYPE, archetype.getSerializedName());
        // Non-nature results have the component removed, so a stale nature state copied from the
        // input cannot make currentNatureElement treat the stack as nature.
        if (archetype == RuneArchetype.NATURE) {
            resultStack.set(ArpgDataComponents.RUNE_NATURE_STATE, defaultNatureStateId());
        } else {
            resultStack.remove(ArpgDataComponents.RUNE_NATURE_STATE);
        }
        // Bloodthirst runes start with BLOODTHIRST_ALIENATION_MAX (2) explicitly stored; other
        // archetypes have any copied counter cleared.
        if (archetype == RuneArchetype.BLOODTHIRST) {
            setBloodthirstAlienationRemaining(resultStack, BLOODTHIRST_ALIENATION_MAX);
        } else {
            resultStack.remove(ArpgDataComponents.RUNE_ALIENATION_REMAINING);
        }
        if (!includeRandomAffixes) {
            // Preview notes mark this stack as a preview. They also make it fail
            // isPlainBaseWeapon, so it cannot be used as a base.
            ArpgWeaponHelper.setPreviewNotes(resultStack, new ArpgPreviewNotes(previewNotesForArchetype(archetype)));
        }
        // Naming happens after every component is set and replaces any custom name the base stack
        // had.
        applyArchetypeName(resultStack, archetype);
        return resultStack;
    }

    /**
     * Every builder follows the same pattern: value affixes go to fixedAffixes, tiered affixes go
     * to affixes, and availability collects both and is handed to the random roll. The || chain
     * stops at the first failed add, returns null, and leaves later affixes unbuilt. Tiered
     * affixes are sorted T2 first before the random one is appended.
     */
    private static ArpgWeaponData buildFoundationData(ItemStack stack,
                                                      RandomSource fixedRandom,
                                                      RandomSource randomAffixRandom,
                                                      boolean includeRandomAffixes) {
        List<ArpgAffixInstance> affixes = new ArrayList<>();
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>();
        List<ArpgAffixInstance> availability = new ArrayList<>();
        // Foundation: flat physical 2 and 10% physical as fixed values, plus tiered physical at
        // T2, physical percent at T3 and durability at T3.
        if (!addFixedValueAffix(stack, fixedAffixes, availability, "physical_damage", 2.0D)
                || !addFixedValueAffix(stack, fixedAffixes, availability, "physical_damage_percent", 10.0D)
                || !addFixedTierAffix(stack, affixes, availability, "physical_damage", ArpgAffixTier.T2, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "physical_damage_percent", fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "durability_percent", fixedRandom)) {
            return null;
        }
        // Sorting happens before the random affix is added, so the random affix always stays last
        // whatever its tier.
        sortRuneFixedAffixesByTier(affixes);
        // Exactly one extra affix. A roll that finds nothing fails the whole craft rather than
        // giving a weapon with fewer affixes.
        if (includeRandomAffixes && !addRandomRuneAffixes(stack, affixes, availability, 1, randomAffixRandom)) {
            return null;
        }
        return buildRuneData(affixes, fixedAffixes);
    }

    /**
     * Military: fixed 20 single-wield and 20 dash-attack values, a T2 primary damage chosen at
     * random, a matching T3 percent, and T3 critical chance.
     */
    private static ArpgWeaponData buildMilitaryData(ItemStack stack,
                                                    RandomSource fixedRandom,
                                                    RandomSource randomAffixRandom,
                                                    boolean includeRandomAffixes) {
        List<ArpgAffixInstance> affixes = new ArrayList<>();
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>();
        List<ArpgAffixInstance> availability = new ArrayList<>();
        if (!addFixedValueAffix(stack, fixedAffixes, availability, "single_wield_damage", 20.0D)
                || !addFixedValueAffix(stack, fixedAffixes, availability, "dash_attack_damage", 20.0D)) {
            return null;
        }

        // Only candidates allowed on this item and supporting T2 are offered, so a chosen id can
        // still fail afterwards only for reasons pickAffixId does not check.
        String primaryDamageId = pickAffixId(stack,
                List.of("physical_damage", "fire_damage", "ice_damage", "lightning_damage", "holy_damage"),
                fixedRandom,
                ArpgAffixTier.T2);
        if (primaryDamageId == null || !addFixedTierAffix(stack, affixes, availability, primaryDamageId, ArpgAffixTier.T2, fixedRandom)) {
            return null;
        }
        // Physical damage pairs with physical percent; any elemental pick pairs with elemental
        // percent.
        String percentId = "physical_damage".equals(primaryDamageId)
                ? "physical_damage_percent"
                : "elemental_damage_percent";
        if (!addFixedTierAffix(stack, affixes, availability, percentId, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "critical_strike_chance", fixedRandom)) {
            return null;
        }
        sortRuneFixedAffixesByTier(affixes);
        if (includeRandomAffixes && !addRandomRuneAffixes(stack, affixes, availability, 1, randomAffixRandom)) {
            return null;
        }
        return buildRuneData(affixes, fixedAffixes);
    }

    /**
     * Molten: fixed 50% physical-as-fire and 0.5 attack range, plus T2 fire damage, T3 elemental
     * percent, T3 fire compound and T3 knockback.
     */
    private static ArpgWeaponData buildMoltenData(ItemStack stack,
                                                  RandomSource fixedRandom,
                                                  RandomSource randomAffixRandom,
                                                  boolean includeRandomAffixes) {
        List<ArpgAffixInstance> affixes = new ArrayList<>();
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>();
        List<ArpgAffixInstance> availability = new ArrayList<>();
        if (!addFixedValueAffix(stack, fixedAffixes, availability, "physical_as_fire_percent", 50.0D)
                || !addFixedValueAffix(stack, fixedAffixes, availability, "attack_range", 0.5D)
                || !addFixedTierAffix(stack, affixes, availability, "fire_damage", ArpgAffixTier.T2, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "elemental_damage_percent", ArpgAffixTier.T3, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "fire_damage_compound", fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "knockback_distance", fixedRandom)) {
            return null;
        }
        sortRuneFixedAffixesByTier(affixes);
        if (includeRandomAffixes && !addRandomRuneAffixes(stack, affixes, availability, 1, randomAffixRandom)) {
            return null;
        }
        return buildRuneData(affixes, fixedAffixes);
    }

    /**
     * Purification: fixed 50% physical-as-holy and a kill heal of 2, plus T2 holy damage, T3
     * elemental percent, T3 undead damage and T3 sun blessing.
     */
    private static ArpgWeaponData buildPurificationData(ItemStack stack,
                                                        RandomSource fixedRandom,
                                                        RandomSource randomAffixRandom,
                                                        boolean includeRandomAffixes) {
        List<ArpgAffixInstance> affixes = new ArrayList<>();
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>();
        List<ArpgAffixInstance> availability = new ArrayList<>();
        if (!addFixedValueAffix(stack, fixedAffixes, availability, "physical_as_holy_percent", 50.0D)
                || !addFixedValueAffix(stack, fixedAffixes, availability, "rune_purification_on_kill_heal", 2.0D)
                || !addFixedTierAffix(stack, affixes, availability, "holy_damage", ArpgAffixTier.T2, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "elemental_damage_percent", fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "undead_damage", ArpgAffixTier.T3, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "sun_blessing_percent", fixedRandom)) {
            return null;
        }
        sortRuneFixedAffixesByTier(affixes);
        if (includeRandomAffixes && !addRandomRuneAffixes(stack, affixes, availability, 1, randomAffixRandom)) {
            return null;
        }
        return buildRuneData(affixes, fixedAffixes);
    }

    /**
     * Resonance: fixed 20% elemental percent, two different T3 element damages, one of their
     * conversions fixed at 20% and the other tiered, and a T2 elemental percent.
     */
    private static ArpgWeaponData buildResonanceData(ItemStack stack,
                                                     RandomSource fixedRandom,
                                                     RandomSource randomAffixRandom,
                                                     boolean includeRandomAffixes) {
        List<ArpgAffixInstance> affixes = new ArrayList<>();
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>();
        List<ArpgAffixInstance> availability = new ArrayList<>();
        if (!addFixedValueAffix(stack, fixedAffixes, availability, "elemental_damage_percent", 20.0D)) {
            return null;
        }

        String firstElement = pickAffixId(stack,
                List.of("fire_damage", "ice_damage", "lightning_damage", "holy_damage"),
                fixedRandom,
                ArpgAffixTier.T3);
        if (firstElement == null || !addFixedTierAffix(stack, affixes, availability, firstElement, ArpgAffixTier.T3, fixedRandom)) {
            return null;
        }

        // The elements are split into two pairs and the second pick comes from the other pair, so
        // the two elements differ and their conversion ids differ too. Example: ice first gives
        // lightning or holy second.
        List<String> secondCandidates = "fire_damage".equals(firstElement) || "ice_damage".equals(firstElement)
                ? List.of("lightning_damage", "holy_damage")
                : List.of("fire_damage", "ice_damage");
        String secondElement = pickAffixId(stack, secondCandidates, fixedRandom, ArpgAffixTier.T3);
        if (secondElement == null || !addFixedTierAffix(stack, affixes, availability, secondElement, ArpgAffixTier.T3, fixedRandom)) {
            return null;
        }

        String firstConversionId = conversionForElement(firstElement);
        String secondConversionId = conversionForElement(secondElement);
        // With the pair split above, only an unmapped or identical conversion reaches this null.
        if (firstConversionId == null || secondConversionId == null || firstConversionId.equals(secondConversionId)) {
            return null;
        }
        // A coin flip decides which conversion is fixed. Example: ice then holy with nextBoolean
        // true gives physical_as_ice_percent fixed at 20 and physical_as_holy_percent at a rolled
        // T3.
        String fixedConversionId = fixedRandom.nextBoolean() ? firstConversionId : secondConversionId;
        String tieredConversionId = fixedConversionId.equals(firstConversionId) ? secondConversionId : firstConversionId;
        if (!addFixedValueAffix(stack, fixedAffixes, availability, fixedConversionId, 20.0D)
                || !addFixedTierAffix(stack, affixes, availability, tieredConversionId, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "elemental_damage_percent", ArpgAffixTier.T2, fixedRandom)) {
            return null;
        }
        sortRuneFixedAffixesByTier(affixes);
        if (includeRandomAffixes && !addRandomRuneAffixes(stack, affixes, availability, 1, randomAffixRandom)) {
            return null;
        }
        return buildRuneData(affixes, fixedAffixes);
    }

    /**
     * Bloodthirst: fixed 25% critical chance and 50% critical damage values, then a T3 element
     * damage, T2 critical chance, a T3 slayer affix and T3 attack speed.
     */
    private static ArpgWeaponData buildBloodthirstData(ItemStack stack,
                                                       RandomSource fixedRandom,
                                                       RandomSource randomAffixRandom,
                                                       boolean includeRandomAffixes) {
        List<ArpgAffixInstance> affixes = new ArrayList<>();
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>();
        List<ArpgAffixInstance> availability = new ArrayList<>();
        if (!addFixedValueAffix(stack, fixedAffixes, availability, "rune_bloodthirst_critical_strike_chance_percent", 25.0D)
                || !addFixedValueAffix(stack, fixedAffixes, availability, "rune_bloodthirst_critical_strike_damage_percent", 50.0D)) {
            return null;
        }

        String damageId = pickAffixId(stack, List.of("fire_damage", "ice_damage", "lightning_damage", "holy_damage"), fixedRandom, ArpgAffixTier.T3);
        if (damageId == null || !addFixedTierAffix(stack, affixes, availability, damageId, ArpgAffixTier.T3, fixedRandom)) {
            return null;
        }
        if (!addFixedTierAffix(stack, affixes, availability, "critical_strike_chance", ArpgAffixTier.T2, fixedRandom)) {
            return null;
        }

        // The three-argument overload filters on T3 support, which matches the default T3 used by
        // addFixedTierAffix just below.
        String slayerId = pickAffixId(stack, List.of("undead_damage", "human_damage", "giant_damage"), fixedRandom);
        if (slayerId == null || !addFixedTierAffix(stack, affixes, availability, slayerId, fixedRandom)) {
            return null;
        }
        if (!addFixedTierAffix(stack, affixes, availability, "attack_speed", fixedRandom)) {
            return null;
        }
        sortRuneFixedAffixesByTier(affixes);
        if (includeRandomAffixes && !addRandomRuneAffixes(stack, affixes, availability, 1, randomAffixRandom)) {
            return null;
        }
        return buildRuneData(affixes, fixedAffixes);
    }

    /**
     * Ancient: the element is ice or lightning. It gets a 50% conversion, a 25% element damage
     * percent, T2 compound, T3 element damage, T3 elemental penetration and T3 armor ignore. Real
     * crafts also get a sealed T2 element damage affix at its top roll.
     */
    private static ArpgWeaponData buildAncientData(ItemStack stack,
                                                   RandomSource fixedRandom,
                                                   RandomSource randomAffixRandom,
                                                   boolean includeRandomAffixes) {
        List<ArpgAffixInstance> affixes = new ArrayList<>();
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>();
        List<ArpgAffixInstance> availability = new ArrayList<>();

        // This pick is the only draw before the fixed affixes, so a preview with the same seed
        // always shows the same element.
        String elementDamageId = pickAffixId(stack, List.of("ice_damage", "lightning_damage"), fixedRandom, ArpgAffixTier.T3);
        if (elementDamageId == null) {
            return null;
        }
        String conversionId = conversionForElement(elementDamageId);
        String compoundId = switch (elementDamageId) {
            case "ice_damage" -> "ice_damage_compound";
            case "lightning_damage" -> "lightning_damage_compound";
            default -> null;
        };
        String elementalPercentId = switch (elementDamageId) {
            case "ice_damage" -> "rune_ancient_ice_damage_percent";
            case "lightning_damage" -> "rune_ancient_lightning_damage_percent";
            default -> null;
        };
        if (conversionId == null || compoundId == null || elementalPercentId == null) {
            return null;
        }

        if (!addFixedValueAffix(stack, fixedAffixes, availability, conversionId, 50.0D)
                || !addFixedValueAffix(stack, fixedAffixes, availability, elementalPercentId, 25.0D)
                || !addFixedTierAffix(stack, affixes, availability, compoundId, ArpgAffixTier.T2, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, elementDamageId, ArpgAffixTier.T3, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "elemental_resistance_penetration", ArpgAffixTier.T3, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "ignore_armor_percent", ArpgAffixTier.T3, fixedRandom)) {
            return null;
        }
        sortRuneFixedAffixesByTier(affixes);
        if (includeRandomAffixes && !addRandomRuneAffixes(stack, affixes, availability, 1, randomAffixRandom)) {
            return null;
        }
        ArpgWeaponData weaponData = buildRuneData(affixes, fixedAffixes);
        // The sealed affix is added only in real crafts; previews list
        // PREVIEW_NOTE_RUNE_ANCIENT_HIDDEN_SEALED_DAMAGE instead.
        if (weaponData != null && includeRandomAffixes) {
            ArpgAffixInstance sealedDamageAffix = ancientSealedDamageAffix(stack, elementDamageId);
            return sealedDamageAffix != null ? weaponData.withAddedSealedFixedAffix(sealedDamageAffix) : weaponData;
        }
        return weaponData;
    }

    /**
     * Nature: fixed 50% random conversion and 15 attack speed, plus T2 elemental percent and three
     * T3 tiered affixes. Real crafts also try for a maxed infusion affix.
     */
    private static ArpgWeaponData buildNatureData(ItemStack stack,
                                                  RandomSource fixedRandom,
                                                  RandomSource randomAffixRandom,
                                                  boolean includeRandomAffixes) {
        List<ArpgAffixInstance> affixes = new ArrayList<>();
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>();
        List<ArpgAffixInstance> availability = new ArrayList<>();
        if (!addFixedValueAffix(stack, fixedAffixes, availability, "rune_nature_random_conversion_percent", 50.0D)
                || !addFixedValueAffix(stack, fixedAffixes, availability, "attack_speed", 15.0D)
                || !addFixedTierAffix(stack, affixes, availability, "elemental_damage_percent", ArpgAffixTier.T2, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "physical_damage", ArpgAffixTier.T3, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "physical_damage_compound", ArpgAffixTier.T3, fixedRandom)
                || !addFixedTierAffix(stack, affixes, availability, "rune_nature_attack_range", ArpgAffixTier.T3, fixedRandom)) {
            return null;
        }
        sortRuneFixedAffixesByTier(affixes);
        if (includeRandomAffixes && !addRandomRuneAffixes(stack, affixes, availability, 1, randomAffixRandom)) {
            return null;
        }
        ArpgWeaponData weaponData = buildRuneData(affixes, fixedAffixes);
        if (weaponData != null && includeRandomAffixes) {
            // If no infusion affix can be rolled for this item, the weapon is kept without one
            // rather than failing the craft.
            return ArpgInfusionService.rollGuaranteedMaxInfusionAffix(stack, weaponData, randomAffixRandom)
                    .map(weaponData::withInfusionAffix)
                    .orElse(weaponData);
        }
        return weaponData;
    }

    /**
     * Defaults to T3, the tier most rune affixes use.
     */
    private static boolean addFixedTierAffix(ItemStack stack,
                                             List<ArpgAffixInstance> affixes,
                                             List<ArpgAffixInstance> availability,
                                             String affixId,
                                             RandomSource random) {
        return addFixedTierAffix(stack, affixes, availability, affixId, ArpgAffixTier.T3, random);
    }

    /**
     * The same instance goes into both lists, so the random roll sees every tiered affix already
     * placed.
     */
    private static boolean addFixedTierAffix(ItemStack stack,
                                             List<ArpgAffixInstance> affixes,
                                             List<ArpgAffixInstance> availability,
                                             String affixId,
                                             ArpgAffixTier tier,
                                             RandomSource random) {
        ArpgAffixInstance affix = fixedTierAffix(stack, affixId, tier, random);
        if (affix == null) {
            return false;
        }
        affixes.add(affix);
        availability.add(affix);
        return true;
    }

    /**
     * Callers pass their fixedAffixes list as the affixes argument, so value affixes land in the
     * weapon's fixed list while availability still collects them.
     */
    private static boolean addFixedValueAffix(ItemStack stack,
                                              List<ArpgAffixInstance> affixes,
                                              List<ArpgAffixInstance> availability,
                                              String affixId,
                                              double value) {
        ArpgAffixInstance affix = fixedValueAffix(stack, affixId, value);
        if (affix == null) {
            return false;
        }
        affixes.add(affix);
        availability.add(affix);
        return true;
    }

    /**
     * Rolls count affixes from T3_OR_BETTER with cursed quality rules, adding each to availability
     * before the next roll. The first empty roll returns false and leaves earlier additions in the
     * lists.
     */
    private static boolean addRandomRuneAffixes(ItemStack stack,
                                                List<ArpgAffixInstance> affixes,
                                                List<ArpgAffixInstance> availability,
                                                int count,
                                                RandomSource random) {
        for (int i = 0; i < count; i++) {
            Optional<ArpgAffixInstance> rolled = ArpgAffixes.rollNewAffix(stack, availability, random, T3_OR_BETTER, ArpgItemQuality.CURSED);
            if (rolled.isEmpty()) {
                return false;
            }
            ArpgAffixInstance affix = rolled.get();
            affixes.add(affix);
            availability.add(affix);
        }
        return true;
    }

    /**
     * Returns null when the affix is not allowed on the stack, has no definition, or does not
     * support the tier. Only a successful call consumes a nextFloat draw, so the order of calls
     * fixes which values a seeded preview gets.
     */
    private static ArpgAffixInstance fixedTierAffix(ItemStack stack,
                                                    String affixId,
                                                    ArpgAffixTier tier,
                                                    RandomSource random) {
        if (!ArpgWeaponHelper.isAffixAllowedOnStack(stack, affixId)) {
            return null;
        }
        Optional<ArpgAffixDefinition> definition = ArpgAffixes.getDefinition(affixId);
        if (definition.isEmpty() || tier == null || !definition.get().supportsTier(tier)) {
            return null;
        }
        return new ArpgAffixInstance(affixId, tier, random.nextFloat());
    }

    /**
     * Builds the instance for an exact value through ArpgAffixes.rebuildAffixForValue; null when
     * the affix is disallowed or no instance is produced.
     */
    private static ArpgAffixInstance fixedValueAffix(ItemStack stack, String affixId, double value) {
        if (!ArpgWeaponHelper.isAffixAllowedOnStack(stack, affixId)) {
            return null;
        }
        return ArpgAffixes.rebuildAffixForValue(affixId, value).orElse(null);
    }

    /**
     * Same checks as fixedTierAffix but with the roll fixed at 1.0F and no random draw.
     */
    private static ArpgAffixInstance fixedMaxRollTierAffix(ItemStack stack,
                                                            String affixId,
                                                            ArpgAffixTier tier) {
        if (!ArpgWeaponHelper.isAffixAllowedOnStack(stack, affixId)) {
            return null;
        }
        Optional<ArpgAffixDefinition> definition = ArpgAffixes.getDefinition(affixId);
        if (definition.isEmpty() || tier == null || !definition.get().supportsTier(tier)) {
            return null;
        }
        return new ArpgAffixInstance(affixId, tier, 1.0F);
    }

    /**
     * Only ice and lightning map to a sealed affix, both at T2 with a 1.0F roll; any other id, or
     * null, gives null.
     */
    private static ArpgAffixInstance ancientSealedDamageAffix(ItemStack stack, String elementDamageId) {
        if (elementDamageId == null) {
            return null;
        }
        return switch (elementDamageId) {
            case "ice_damage", "lightning_damage" -> fixedMaxRollTierAffix(stack, elementDamageId, ArpgAffixTier.T2);
            default -> null;
        };
    }

    private static String pickAffixId(ItemStack stack, List<String> candidateIds, RandomSource random) {
        return pickAffixId(stack, candidateIds, random, ArpgAffixTier.T3);
    }

    /**
     * Filters the ids by stack permission and tier support, then picks uniformly. Example: if both
     * ice and lightning pass, nextInt(2) chooses; when none pass it returns null and draws
     * nothing.
     */
    private static String pickAffixId(ItemStack stack, List<String> candidateIds, RandomSource random, ArpgAffixTier tier) {
        List<String> candidates = candidateIds.stream()
                .filter(affixId -> ArpgWeaponHelper.isAffixAllowedOnStack(stack, affixId))
                .filter(affixId -> ArpgAffixes.getDefinition(affixId)
                        .map(definition -> definition.supportsTier(tier))
                        .orElse(false))
                .toList();
        if (candidates.isEmpty()) {
            return null;
        }
        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Maps an element damage id to its physical-as conversion; returns null for any id outside the
     * four elements.
     */
    private static String conversionForElement(String elementAffixId) {
        return switch (elementAffixId) {
            case "fire_damage" -> "physical_as_fire_percent";
            case "ice_damage" -> "physical_as_ice_percent";
            case "lightning_damage" -> "physical_as_lightning_percent";
            case "holy_damage" -> "physical_as_holy_percent";
            default -> null;
        };
    }

    /**
     * Rejects data with no fixed affix, or with more tiered affixes than CURSED.maxAffixes()
     * allows. The record is built as CURSED quality with the RUNE cursed variant.
     */
    private static ArpgWeaponData buildRuneData(List<ArpgAffixInstance> affixes, List<ArpgAffixInstance> fixedAffixes) {
        if (fixedAffixes.isEmpty() || affixes.size() > ArpgItemQuality.CURSED.maxAffixes()) {
            return null;
        }
        return new ArpgWeaponData(
                ArpgItemQuality.CURSED,
                affixes,
                fixedAffixes,
                null,
                null,
                true,
                ArpgCursedVariant.RUNE
        );
    }

    /**
     * Replaces each tiered affix with a placeholder of the same tier group, T2 placeholders first.
     * Anything not T2, including a null entry, becomes a T3 placeholder. Example: [T3, T2, T3]
     * becomes [T2 placeholder, T3 placeholder, T3 placeholder].
     */
    private static ArpgWeaponData buildPreviewRuneData(ArpgWeaponData weaponData) {
        List<ArpgAffixInstance> tierTwoAffixes = new ArrayList<>();
        List<ArpgAffixInstance> tierThreeAffixes = new ArrayList<>();
        for (ArpgAffixInstance affix : weaponData.affixes()) {
            ArpgAffixInstance previewAffix = previewRuneFixedAffix(affix != null ? affix.tier() : null);
            if (previewAffix.tier() == ArpgAffixTier.T2) {
                tierTwoAffixes.add(previewAffix);
            } else {
                tierThreeAffixes.add(previewAffix);
            }
        }
        List<ArpgAffixInstance> previewAffixes = new ArrayList<>(tierTwoAffixes.size() + tierThreeAffixes.size());
        previewAffixes.addAll(tierTwoAffixes);
        previewAffixes.addAll(tierThreeAffixes);
        return weaponData.withAffixes(previewAffixes);
    }

    /**
     * Swaps each fixed resonance conversion for the preview conversion id at the same value and
     * keeps list order. Entries that cannot be rebuilt stay as they are, and the original object
     * is returned when nothing changed.
     */
    private static ArpgWeaponData hideResonanceConversionInPreview(ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.fixedAffixes().isEmpty()) {
            return weaponData;
        }
        List<ArpgAffixInstance> updatedFixedAffixes = new ArrayList<>(weaponData.fixedAffixes().size());
        boolean changed = false;
        for (ArpgAffixInstance fixedAffix : weaponData.fixedAffixes()) {
            if (fixedAffix == null || !RESONANCE_CONVERSION_AFFIX_IDS.contains(fixedAffix.affixId())) {
                updatedFixedAffixes.add(fixedAffix);
                continue;
            }
            // Example: a fixed 20% physical_as_fire_percent becomes the preview conversion affix
            // rebuilt at 20, so the number shows but the element does not.
            double conversionPercent = ArpgAffixes.resolveAffixValue(fixedAffix);
            ArpgAffixInstance previewAffix = ArpgAffixes.rebuildAffixForValue(RESONANCE_PREVIEW_CONVERSION_AFFIX_ID, conversionPercent).orElse(null);
            if (previewAffix == null) {
                updatedFixedAffixes.add(fixedAffix);
                continue;
            }
            updatedFixedAffixes.add(previewAffix);
            changed = true;
        }
        return changed ? weaponData.withFixedAffixes(updatedFixedAffixes) : weaponData;
    }

    /**
     * Like the resonance pass, but it covers both the ancient conversion and the element damage
     * percent, so the preview shows neither which element was picked nor where it came from. Null
     * entries are kept in place.
     */
    private static ArpgWeaponData hideAncientAffixesInPreview(ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.fixedAffixes().isEmpty()) {
            return weaponData;
        }
        List<ArpgAffixInstance> updatedFixedAffixes = new ArrayList<>(weaponData.fixedAffixes().size());
        boolean changed = false;
        for (ArpgAffixInstance fixedAffix : weaponData.fixedAffixes()) {
            if (fixedAffix == null) {
                updatedFixedAffixes.add(null);
                continue;
            }
            String previewAffixId = switch (fixedAffix.affixId()) {
                case "physical_as_ice_percent", "physical_as_lightning_percent" -> ANCIENT_PREVIEW_CONVERSION_AFFIX_ID;
                case "rune_ancient_ice_damage_percent", "rune_ancient_lightning_damage_percent" -> ANCIENT_PREVIEW_DAMAGE_PERCENT_AFFIX_ID;
                default -> null;
            };
            if (previewAffixId == null) {
                updatedFixedAffixes.add(fixedAffix);
                continue;
            }
            ArpgAffixInstance previewAffix = ArpgAffixes.rebuildAffixForValue(previewAffixId, ArpgAffixes.resolveAffixValue(fixedAffix)).orElse(null);
            if (previewAffix == null) {
                updatedFixedAffixes.add(fixedAffix);
                continue;
            }
            updatedFixedAffixes.add(previewAffix);
            changed = true;
        }
        return changed ? weaponData.withFixedAffixes(updatedFixedAffixes) : weaponData;
    }

    /**
     * Reorders in place into T2, then T3, then any other tier, keeping relative order within each
     * group. Null entries are dropped, except in lists shorter than two, which return untouched.
     */
    private static void sortRuneFixedAffixesByTier(List<ArpgAffixInstance> affixes) {
        if (affixes == null || affixes.size() < 2) {
            return;
        }
        List<ArpgAffixInstance> tierTwoAffixes = new ArrayList<>();
        List<ArpgAffixInstance> tierThreeAffixes = new ArrayList<>();
        List<ArpgAffixInstance> otherAffixes = new ArrayList<>();
        for (ArpgAffixInstance affix : affixes) {
            if (affix == null) {
                continue;
            }
            if (affix.tier() == ArpgAffixTier.T2) {
                tierTwoAffixes.add(affix);
            } else if (affix.tier() == ArpgAffixTier.T3) {
                tierThreeAffixes.add(affix);
            } else {
                otherAffixes.add(affix);
            }
        }
        affixes.clear();
        affixes.addAll(tierTwoAffixes);
        affixes.addAll(tierThreeAffixes);
        affixes.addAll(otherAffixes);
    }

    /**
     * The switch lists every archetype with no default, so adding one forces a choice of preview
     * random-affix count here.
     */
    private static int previewRandomAffixCount(RuneArchetype archetype) {
        return switch (archetype) {
            case FOUNDATION, MILITARY, MOLTEN, PURIFICATION, RESONANCE, BLOODTHIRST, ANCIENT, NATURE -> 1;
        };
    }

    /**
     * Notes start with the random-affix count; ancient and nature previews add a note for the
     * content they hide.
     */
    private static List<String> previewNotesForArchetype(RuneArchetype archetype) {
        List<String> notes = new ArrayList<>();
        notes.add(previewRandomAffixCount(archetype) == 1
                ? PREVIEW_NOTE_RUNE_RANDOM_AFFIXES_1
                : PREVIEW_NOTE_RUNE_RANDOM_AFFIXES_2);
        if (archetype == RuneArchetype.ANCIENT) {
            notes.add(PREVIEW_NOTE_RUNE_ANCIENT_HIDDEN_SEALED_DAMAGE);
        }
        if (archetype == RuneArchetype.NATURE) {
            notes.add(PREVIEW_NOTE_RUNE_NATURE_HIDDEN_INFUSION);
        }
        // Returns an immutable copy so the stored notes cannot be changed through the list built
        // here.
        return List.copyOf(notes);
    }

    /**
     * Placeholder instances use a 0.0F roll; only their id and tier carry meaning.
     */
    private static ArpgAffixInstance previewRuneFixedAffix(ArpgAffixTier tier) {
        return tier == ArpgAffixTier.T2
                ? new ArpgAffixInstance(PREVIEW_RUNE_FIXED_T2_AFFIX_ID, ArpgAffixTier.T2, 0.0F)
                : new ArpgAffixInstance(PREVIEW_RUNE_FIXED_T3_AFFIX_ID, ArpgAffixTier.T3, 0.0F);
    }

    /**
     * Builds the name from a translation key per archetype, falling back to the literal prefix
     * when no translation exists, and appends the suffix from ArpgSpecialWeaponVariantService.
     */
    private static void applyArchetypeName(ItemStack stack, RuneArchetype archetype) {
        String nameKey = "item.runeforged.rune_cursed." + archetype.getSerializedName();
        String prefix = switch (archetype) {
            case FOUNDATION -> "基石";
            case MILITARY -> "军武";
            case MOLTEN -> "熔火";
            case PURIFICATION -> "涤罪";
            case RESONANCE -> "共鸣";
            case BLOODTHIRST -> "嗜血";
            case ANCIENT -> "远古";
            case NATURE -> "自然";
        };
        stack.set(DataComponents.CUSTOM_NAME, Component.empty()
                .append(Component.translatableWithFallback(nameKey, prefix))
                .append(ArpgSpecialWeaponVariantService.runeSuffixName(stack)));
    }

    /**
     * Each supported currency maps to exactly one archetype, gated by the weapon families listed
     * for it; WeaponFamily.OTHER appears in no list and never resolves. Unsupported currencies
     * fall to the default and give empty.
     */
    private static Optional<RuneArchetype> resolveArchetype(ArpgCurrencyDefinition definition, ItemStack weaponStack) {
        WeaponFamily family = weaponFamily(weaponStack);
        return switch (definition) {
            case SHAPING_STONE -> containsFamily(family, WeaponFamily.SWORD, WeaponFamily.AXE, WeaponFamily.GREATSWORD, WeaponFamily.RAPIER, WeaponFamily.SPEAR)
                    ? Optional.of(RuneArchetype.FOUNDATION)
                    : Optional.empty();
            case REINFORCEMENT_STONE -> containsFamily(family, WeaponFamily.SWORD, WeaponFamily.RAPIER, WeaponFamily.DAGGER, WeaponFamily.SPEAR)
                    ? Optional.of(RuneArchetype.MILITARY)
                    : Optional.empty();
            case REFORGING_STONE -> containsFamily(family, WeaponFamily.AXE, WeaponFamily.GREATSWORD, WeaponFamily.SCYTHE, WeaponFamily.SPEAR)
                    ? Optional.of(RuneArchetype.MOLTEN)
                    : Optional.empty();
            case STRIPPING_STONE -> containsFamily(family, WeaponFamily.SWORD, WeaponFamily.RAPIER, WeaponFamily.DAGGER, WeaponFamily.SCYTHE, WeaponFamily.GREATSWORD)
                    ? Optional.of(RuneArchetype.PURIFICATION)
                    : Optional.empty();
            case TEMPERING_STONE -> containsFamily(family, WeaponFamily.SWORD, WeaponFamily.RAPIER, WeaponFamily.DAGGER, WeaponFamily.SCYTHE, WeaponFamily.GREATSWORD, WeaponFamily.AXE)
                    ? Optional.of(RuneArchetype.RESONANCE)
                    : Optional.empty();
            case ALIEN_ORB -> containsFamily(family, WeaponFamily.DAGGER, WeaponFamily.AXE, WeaponFamily.SCYTHE, WeaponFamily.SPEAR)
                    ? Optional.of(RuneArchetype.BLOODTHIRST)
                    : Optional.empty();
            case SEALED_GEM -> containsFamily(family, WeaponFamily.SWORD, WeaponFamily.AXE, WeaponFamily.GREATSWORD, WeaponFamily.SPEAR, WeaponFamily.SCYTHE)
                    ? Optional.of(RuneArchetype.ANCIENT)
                    : Optional.empty();
            case INFUSION_GEM -> containsFamily(family, WeaponFamily.SWORD, WeaponFamily.DAGGER, WeaponFamily.RAPIER, WeaponFamily.SPEAR, WeaponFamily.SCYTHE)
                    ? Optional.of(RuneArchetype.NATURE)
                    : Optional.empty();
            default -> Optional.empty();
        };
    }

    /**
     * Identity comparison is enough for enum constants; an empty vararg list returns false.
     */
    private static boolean containsFamily(WeaponFamily family, WeaponFamily... expectedFamilies) {
        for (WeaponFamily expectedFamily : expectedFamilies) {
            if (family == expectedFamily) {
                return true;
            }
        }
        return false;
    }

    /**
     * The custom weapon checks run before the tag checks, so an item that is both a dagger and
     * tagged as a sword counts as a dagger. Spears are tested before swords and axes for the same
     * reason.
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
        if (stack.is(ArpgItemTags.SPEARS)) {
            return WeaponFamily.SPEAR;
        }
        if (stack.is(ItemTags.SWORDS)) {
            return WeaponFamily.SWORD;
        }
        if (stack.is(ItemTags.AXES)) {
            return WeaponFamily.AXE;
        }
        return WeaponFamily.OTHER;
    }

    /**
     * A plain base is a non-empty affixable weapon of common quality with no pending affix roll,
     * no preview notes, and no applied or stored enchantments. Weapon data is allowed only when
     * canUseVanillaStyleCommonRepair says the stack is a sealed-only common.
     */
    private static boolean isPlainBaseWeapon(ItemStack stack) {
        if (stack.isEmpty() || !ArpgWeaponHelper.isAffixableWeapon(stack)) {
            return false;
        }
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        boolean isSealedOnlyCommon = ArpgWeaponHelper.canUseVanillaStyleCommonRepair(stack);
        if (!ArpgWeaponHelper.peekQuality(stack).isCommon() || (weaponData != null && !isSealedOnlyCommon)) {
            return false;
        }
        // Preview stacks carry notes, so they fail here; resolvePreviewRuneAffixes works around
        // this with a fresh stack.
        if (ArpgWeaponHelper.peekPendingAffixRoll(stack) != null
                || ArpgWeaponHelper.peekPreviewNotes(stack) != null) {
            return false;
        }
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        if (!enchantments.isEmpty()) {
            return false;
        }
        ItemEnchantments storedEnchantments = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        return storedEnchantments.isEmpty();
    }

    /**
     * The switch throws NullPointerException on a null definition, so callers that may hold null
     * must check it first, as isValidRecipeBookBaseWeapon does.
     */
    public static boolean isSupportedCurrency(ArpgCurrencyDefinition definition) {
        return switch (definition) {
            case SHAPING_STONE, REINFORCEMENT_STONE, REFORGING_STONE, STRIPPING_STONE, TEMPERING_STONE, ALIEN_ORB, SEALED_GEM, INFUSION_GEM -> true;
            default -> false;
        };
    }

    /**
     * These three currencies use the four-edge cross recipe; every other supported currency needs
     * the full eight-slot ring.
     */
    public static boolean usesCrossPattern(ArpgCurrencyDefinition definition) {
        return switch (definition) {
            case ALIEN_ORB, SEALED_GEM, INFUSION_GEM -> true;
            default -> false;
        };
    }

    /**
     * The null check comes first because the switches in isSupportedCurrency and resolveArchetype
     * would throw on null.
     */
    public static boolean isValidRecipeBookBaseWeapon(ArpgCurrencyDefinition definition, ItemStack stack) {
        return definition != null
                && isSupportedCurrency(definition)
                && isPlainBaseWeapon(stack)
                && resolveArchetype(definition, stack).isPresent();
    }

    /**
     * Builds a one-item stack of the definition's currency and previews against a copy of the
     * weapon, so the recipe book gets the same seeded result as previewResult.
     */
    public static ItemStack recipeBookPreviewResult(ArpgCurrencyDefinition definition, ItemStack weaponStack) {
        if (definition == null || weaponStack == null || weaponStack.isEmpty()
                || !isValidRecipeBookBaseWeapon(definition, weaponStack)) {
            return ItemStack.EMPTY;
        }
        return previewResult(new ItemStack(ArpgItems.byDefinition(definition)), weaponStack.copy());
    }

    /**
     * Like maybeRollNonCraftRuneWeapon but with no chance gate and a preview as the result. The
     * random source only chooses the currency; the preview contents come from the seed for that
     * currency and the bare item.
     */
    public static ItemStack rollRandomPreviewRuneWeapon(ItemStack weaponStack, RandomSource random) {
        if (weaponStack == null || weaponStack.isEmpty() || random == null) {
            return ItemStack.EMPTY;
        }
        ItemStack baseWeapon = new ItemStack(weaponStack.getItem());
        if (!isPlainBaseWeapon(baseWeapon)) {
            return ItemStack.EMPTY;
        }
        List<ArpgCurrencyDefinition> candidates = new ArrayList<>();
        for (ArpgCurrencyDefinition definition : ArpgCurrencyDefinition.values()) {
            if (isValidRecipeBookBaseWeapon(definition, baseWeapon)) {
                candidates.add(definition);
            }
        }
        if (candidates.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ArpgCurrencyDefinition chosen = candidates.get(random.nextInt(candidates.size()));
        return previewResult(new ItemStack(ArpgItems.byDefinition(chosen)), baseWeapon);
    }

    /**
     * True only for a cursed RUNE weapon with tiered affixes, preview notes and an archetype
     * component, which together mark a stack built in preview mode.
     */
    public static boolean hasPreviewRuneAffixes(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        if (weaponData == null || weaponData.quality() != ArpgItemQuality.CURSED || weaponData.cursedVariant() != ArpgCursedVariant.RUNE) {
            return false;
        }
        if (weaponData.affixes().isEmpty()) {
            return false;
        }
        return ArpgWeaponHelper.peekPreviewNotes(stack) != null
                && stack.get(ArpgDataComponents.RUNE_ARCHETYPE) != null;
    }

    /**
     * Replaces a preview with a real roll in place: the archetype id selects the currency, a fresh
     * stack of the same item is crafted, and copyCraftedResult writes the result onto the preview
     * stack. Returns false and leaves the stack unchanged when it is not a preview, the id is
     * unknown, or the craft fails.
     */
    public static boolean resolvePreviewRuneAffixes(ItemStack stack, RandomSource random) {
        if (stack == null || stack.isEmpty() || random == null || !hasPreviewRuneAffixes(stack)) {
            return false;
        }

        ArpgCurrencyDefinition definition = definitionForRuneArchetype(stack.get(ArpgDataComponents.RUNE_ARCHETYPE));
        if (definition == null) {
            return false;
        }
        // A preview stack carries preview notes and weapon data, so it fails isPlainBaseWeapon
        // itself. The real roll is made on a fresh stack of the same item and then copied over the
        // preview.
        ItemStack baseWeapon = new ItemStack(stack.getItem());
        // Because a fresh stack is crafted, sealed affixes or damage on the preview stack play no
        // part in the real roll.
        ItemStack result = craftResult(new ItemStack(ArpgItems.byDefinition(definition)), baseWeapon, random);
        if (result.isEmpty()) {
            return false;
        }

        ArpgCurrencyService.copyCraftedResult(stack, result);
        return true;
    }

    /**
     * The value written to RUNE_NATURE_STATE on newly built nature runes.
     */
    public static String defaultNatureStateId() {
        return DEFAULT_NATURE_ELEMENT.commandName();
    }

    /**
     * Null-safe: a null stack, or one without the archetype component, compares against null and
     * returns false.
     */
    public static boolean isBloodthirstRune(ItemStack stack) {
        return BLOODTHIRST_ARCHETYPE_ID.equals(stack != null ? stack.get(ArpgDataComponents.RUNE_ARCHETYPE) : null);
    }

    public static boolean isAncientRune(ItemStack stack) {
        return ANCIENT_ARCHETYPE_ID.equals(stack != null ? stack.get(ArpgDataComponents.RUNE_ARCHETYPE) : null);
    }

    public static boolean isNatureRune(ItemStack stack) {
        return NATURE_ARCHETYPE_ID.equals(stack != null ? stack.get(ArpgDataComponents.RUNE_ARCHETYPE) : null);
    }

    /**
     * Returns 0 for anything but a cursed bloodthirst rune. An explicit counter is clamped at 0;
     * without one, the count comes from the cursed variant: 2 for RUNE, 1 for ALIEN, otherwise 0.
     * Example: a stored -3 reads as 0.
     */
    public static int bloodthirstAlienationRemaining(ItemStack stack, ArpgWeaponData weaponData) {
        if (stack == null || stack.isEmpty()
                || weaponData == null
                || weaponData.quality() != ArpgItemQuality.CURSED
                || !isBloodthirstRune(stack)) {
            return 0;
        }

        Integer explicitRemaining = stack.get(ArpgDataComponents.RUNE_ALIENATION_REMAINING);
        if (explicitRemaining != null) {
            return Math.max(0, explicitRemaining);
        }

        return switch (weaponData.cursedVariant()) {
            case RUNE -> BLOODTHIRST_ALIENATION_MAX;
            case ALIEN -> 1;
            default -> 0;
        };
    }

    /**
     * Negative input is stored as 0. Example: remaining -1 writes 0, so later reads never see a
     * negative count.
     */
    public static void setBloodthirstAlienationRemaining(ItemStack stack, int remaining) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        stack.set(ArpgDataComponents.RUNE_ALIENATION_REMAINING, Math.max(0, remaining));
    }

    /**
     * Finds the element from the first fixed ice or lightning conversion or damage-percent affix
     * and returns its sealed T2 top-roll damage affix. Preview affix ids do not match, so masked
     * preview data gives null, as do data with neither element.
     */
    public static ArpgAffixInstance buildAncientSealedDamageAffix(ItemStack stack, ArpgWeaponData weaponData) {
        if (stack == null || stack.isEmpty() || weaponData == null) {
            return null;
        }
        String elementDamageAffixId = null;
        for (ArpgAffixInstance affix : weaponData.fixedAffixes()) {
            if (affix == null) {
                continue;
            }
            if ("rune_ancient_ice_damage_percent".equals(affix.affixId())
                    || "physical_as_ice_percent".equals(affix.affixId())) {
                elementDamageAffixId = "ice_damage";
                break;
            }
            if ("rune_ancient_lightning_damage_percent".equals(affix.affixId())
                    || "physical_as_lightning_percent".equals(affix.affixId())) {
                elementDamageAffixId = "lightning_damage";
                break;
            }
        }
        return ancientSealedDamageAffix(stack, elementDamageAffixId);
    }

    /**
     * Returns null for non-nature stacks. Only the strings "ice" and "lightning" decode to those
     * elements; a missing or any other state reads as the default element.
     */
    public static ArpgDamageElement currentNatureElement(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isNatureRune(stack)) {
            return null;
        }
        String encoded = stack.get(ArpgDataComponents.RUNE_NATURE_STATE);
        if ("ice".equals(encoded)) {
            return ArpgDamageElement.ICE;
        }
        if ("lightning".equals(encoded)) {
            return ArpgDamageElement.LIGHTNING;
        }
        return DEFAULT_NATURE_ELEMENT;
    }

    /**
     * Advances the cycle FIRE to ICE to LIGHTNING and back to FIRE, writing the new element's
     * command name; non-nature stacks are left as they are.
     */
    public static void advanceNatureElement(ItemStack stack) {
        ArpgDamageElement current = currentNatureElement(stack);
        if (current == null) {
            return;
        }
        ArpgDamageElement next = switch (current) {
            case FIRE -> ArpgDamageElement.ICE;
            case ICE -> ArpgDamageElement.LIGHTNING;
            case LIGHTNING -> ArpgDamageElement.FIRE;
            default -> DEFAULT_NATURE_ELEMENT;
        };
        stack.set(ArpgDataComponents.RUNE_NATURE_STATE, next.commandName());
    }

    /**
     * Reverses the currency-to-archetype mapping of resolveArchetype using the serialized ids;
     * null, blank or unknown ids give null.
     */
    private static ArpgCurrencyDefinition definitionForRuneArchetype(String archetypeId) {
        if (archetypeId == null || archetypeId.isBlank()) {
            return null;
        }
        return switch (archetypeId) {
            case "foundation" -> ArpgCurrencyDefinition.SHAPING_STONE;
            case "military" -> ArpgCurrencyDefinition.REINFORCEMENT_STONE;
            case "molten" -> ArpgCurrencyDefinition.REFORGING_STONE;
            case "purification" -> ArpgCurrencyDefinition.STRIPPING_STONE;
            case "resonance" -> ArpgCurrencyDefinition.TEMPERING_STONE;
            case BLOODTHIRST_ARCHETYPE_ID -> ArpgCurrencyDefinition.ALIEN_ORB;
            case ANCIENT_ARCHETYPE_ID -> ArpgCurrencyDefinition.SEALED_GEM;
            case NATURE_ARCHETYPE_ID -> ArpgCurrencyDefinition.INFUSION_GEM;
            default -> null;
        };
    }

    /**
     * Matched grid contents from findCraftingInputs: the currency stack that set the pattern, the
     * center weapon, and the currency's definition.
     */
    public record RuneCraftingInputs(ItemStack currencyStack, ItemStack weaponStack, ArpgCurrencyDefinition definition) {
    }

    /**
     * Archetypes a currency can produce; each carries the id stored in the RUNE_ARCHETYPE
     * component.
     */
    private enum RuneArchetype {
        FOUNDATION("foundation"),
        MILITARY("military"),
        MOLTEN("molten"),
        PURIFICATION("purification"),
        RESONANCE("resonance"),
        BLOODTHIRST(BLOODTHIRST_ARCHETYPE_ID),
        ANCIENT(ANCIENT_ARCHETYPE_ID),
        NATURE(NATURE_ARCHETYPE_ID);

        /**
         * Must match the case labels in definitionForRuneArchetype and the suffixes of the name
         * keys in applyArchetypeName.
         */
        private final String serializedName;

        RuneArchetype(String serializedName) {
            this.serializedName = serializedName;
        }

        private String getSerializedName() {
            return serializedName;
        }
    }

    /**
     * Coarse weapon grouping from weaponFamily; OTHER covers items no check matched and is
     * accepted by no archetype.
     */
    private enum WeaponFamily {
        SWORD,
        AXE,
        DAGGER,
        RAPIER,
        GREATSWORD,
        SCYTHE,
        SPEAR,
        OTHER
    }
}
