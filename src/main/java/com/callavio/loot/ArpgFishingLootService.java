/*
 * Turns some fish catches into rare rewards through the Fabric loot-drop hook, but only while
 * fishing loot is enabled in the config and only for the built-in fishing fish table. Each time
 * that table drops, the service rebuilds the three vanilla fishing category shares (fish,
 * treasure, junk) from the context's luck and the hook's open-water state. It then turns half of
 * the treasure share into a chance, per fish catch, to replace the whole drop. On a hit, a
 * weighted roll over the configured weights gives either a generated iron weapon (rare or
 * alien-cursed) or one currency stack. None of this runs until register is called.
 */
package com.callavio.loot;

import com.callavio.Runeforged;
import com.callavio.advancement.ArpgAdvancementService;
import com.callavio.config.ArpgGeneralConfig;
import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgAffixes;
import com.callavio.item.ArpgCurrencyDefinition;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgInfusionService;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgRuneCursedService;
import com.callavio.item.ArpgSealedFixedAffixService;
import com.callavio.item.ArpgSpecialWeaponVariantService;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.monster.ArpgGeneratedWeaponService;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class ArpgFishingLootService {
    private static final double TREASURE_CHAIN_CHANCE_MULTIPLIER = 0.50D;
    /**
     * Weight and quality pairs for the three vanilla fishing categories, fed to
     * computeVanillaFishingCategoryWeight together with the context's luck.
     */
    private static final int VANILLA_JUNK_WEIGHT = 10;
    private static final int VANILLA_JUNK_QUALITY = -2;
    private static final int VANILLA_TREASURE_WEIGHT = 5;
    private static final int VANILLA_TREASURE_QUALITY = 2;
    private static final int VANILLA_FISH_WEIGHT = 85;
    private static final int VANILLA_FISH_QUALITY = -1;

    private static final double RARE_IRON_WEAPON_WEIGHT = 40.0D;
    private static final double ALIEN_CURSED_IRON_WEAPON_WEIGHT = 10.0D;
    private static final double SHAPING_STONE_WEIGHT = 10.0D;
    private static final double REINFORCEMENT_STONE_WEIGHT = 10.0D;
    private static final double REFORGING_STONE_WEIGHT = 10.0D;
    private static final double TEMPERING_STONE_WEIGHT = 4.0D;
    private static final double STRIPPING_STONE_WEIGHT = 5.0D;
    private static final double ALIEN_ORB_WEIGHT = 5.0D;
    private static final double EDICT_STONE_WEIGHT = 2.5D;
    private static final double PENANCE_STONE_WEIGHT = 2.5D;
    private static final double ASCENSION_STONE_WEIGHT = 1.0D;
    /**
     * Six candidates, picked uniformly, so each has a 1 in 6 chance per generated weapon.
     */
    private static final List<Item> IRON_FISHING_WEAPONS = List.of(
            Items.IRON_SWORD,
            Items.IRON_AXE,
            ArpgCustomWeapons.IRON_RAPIER,
            ArpgCustomWeapons.IRON_DAGGER,
            ArpgCustomWeapons.IRON_GREATSWORD,
            ArpgCustomWeapons.IRON_SCYTHE
    );

    private ArpgFishingLootService() {
    }

    public static void register() {
        // MODIFY_DROPS fires for every loot table, so the handler itself has to filter for the
        // fishing fish table.
        LootTableEvents.MODIFY_DROPS.register(ArpgFishingLootService::modifyFishingFishDrops);
    }

    /**
     * Mutates drops in place: it either leaves them untouched or swaps them for one replacement
     * stack.
     */
    private static void modifyFishingFishDrops(Holder<LootTable> table, LootContext context, List<ItemStack> drops) {
        if (table == null || context == null || drops == null || drops.isEmpty()) {
            return;
        }
        if (!ArpgGeneralConfig.current().loot().fishing().enabled()) {
            return;
        }

        // A holder with no key, or any table other than fishing fish, is skipped, so the treasure
        // and junk sub-tables are never touched here.
        if (table.unwrapKey().filter(BuiltInLootTables.FISHING_FISH::equals).isEmpty()) {
            return;
        }

        RandomSource random = context.getRandom();
        if (random == null) {
            return;
        }

        FishingCategoryChances chances = computeFishingCategoryChances(context);
        // When not fishing in open water the treasure weight is zero, so this returns and no
        // replacement can ever happen there.
        if (chances.fishChance() <= 1.0E-9D || chances.treasureChance() <= 1.0E-9D) {
            return;
        }

        // Convert a share of the treasure chance into a per-fish-catch replacement chance.
        double overallChainChance = chances.treasureChance() * TREASURE_CHAIN_CHANCE_MULTIPLIER;
        // Dividing by the fish share makes the overall rate across all catches equal the chain
        // chance. At luck 0 in open water the weights are 10/85/5, so the chain chance is 0.05 ×
        // 0.5 = 0.025 and the per-fish chance is 0.025 / 0.85 ≈ 0.0294, because 85% of catches ×
        // 2.94% ≈ 2.5%.
        double replacementChance = overallChainChance / chances.fishChance();
        replacementChance *= ArpgGeneralConfig.current().loot().fishing().replacementChanceMultiplier();
        replacementChance = clampChance(replacementChance);
        // nextDouble is in [0, 1), so a clamped chance of 1.0 always replaces.
        if (replacementChance <= 1.0E-9D || random.nextDouble() >= replacementChance) {
            return;
        }

        ItemStack replacement = createFishingTreasureReplacement(random);
        // An empty result leaves the original fish drops in place.
        if (replacement.isEmpty()) {
            return;
        }

        ArpgAdvancementService.markFishingReward(replacement);
        // Clearing first means the replacement is the only drop; the rolled fish is dropped.
        drops.clear();
        drops.add(replacement);
    }

    /**
     * Each field is a category weight divided by the total, so the three sum to 1 whenever the
     * total weight is positive.
     */
    private record FishingCategoryChances(double fishChance, double treasureChance, double junkChance) {
    }

    private static FishingCategoryChances computeFishingCategoryChances(LootContext context) {
        float luck = context.getLuck();
        boolean openWater = isOpenWaterFishing(context);
        // The same luck pushes categories in opposite directions: the negative qualities of junk
        // and fish lower those weights, while the positive quality of treasure raises its weight.
        int junkWeight = computeVanillaFishingCategoryWeight(VANILLA_JUNK_WEIGHT, VANILLA_JUNK_QUALITY, luck);
        int fishWeight = computeVanillaFishingCategoryWeight(VANILLA_FISH_WEIGHT, VANILLA_FISH_QUALITY, luck);
        int treasureWeight = openWater
                ? computeVanillaFishingCategoryWeight(VANILLA_TREASURE_WEIGHT, VANILLA_TREASURE_QUALITY, luck)
                : 0;
        int totalWeight = junkWeight + fishWeight + treasureWeight;
        // Guards against a zero denominator, for example when strong luck clamps every weight to
        // zero and there is no treasure weight.
        if (totalWeight <= 0) {
            return new FishingCategoryChances(0.0D, 0.0D, 0.0D);
        }

        double fishChance = fishWeight / (double) totalWeight;
        double treasureChance = treasureWeight / (double) totalWeight;
        double junkChance = junkWeight / (double) totalWeight;
        return new FishingCategoryChances(fishChance, treasureChance, junkChance);
    }

    private static int computeVanillaFishingCategoryWeight(int weight, int quality, float luck) {
        // Floors weight + quality × luck and clamps at zero. Luck 3 gives junk 10 − 6 = 4, fish 85
        // − 3 = 82 and treasure 5 + 6 = 11; luck 6 gives junk −2, which becomes 0.
        return Math.max(Mth.floor(weight + (quality * luck)), 0);
    }

    private static boolean isOpenWaterFishing(LootContext context) {
        // A missing entity, or any entity that is not a fishing hook, counts as not open water.
        Entity entity = context.getOptionalParameter(LootContextParams.THIS_ENTITY);
        if (entity instanceof FishingHook hook) {
            return hook.isOpenWaterFishing();
        }
        return false;
    }

    /**
     * Needed because the config multiplier can push the value outside [0, 1]; for example 0.0294 ×
     * 50 = 1.47 becomes 1.0.
     */
    private static double clampChance(double chance) {
        return Math.max(0.0D, Math.min(1.0D, chance));
    }

    private static ItemStack createFishingTreasureReplacement(RandomSource random) {
        ArpgGeneralConfig.FishingLootWeights weights = ArpgGeneralConfig.current().loot().fishing().weights();
        double totalWeight = weights.rareIronWeaponWeight()
                + weights.alienCursedIronWeaponWeight()
                + weights.shapingStoneWeight()
                + weights.reinforcementStoneWeight()
                + weights.reforgingStoneWeight()
                + weights.temperingStoneWeight()
                + weights.strippingStoneWeight()
                + weights.alienOrbWeight()
                + weights.edictStoneWeight()
                + weights.penanceStoneWeight()
                + weights.celestialFragmentWeight()
                + weights.sealedGemWeight()
                + weights.infusionGemWeight()
                + weights.ascensionStoneWeight();
        // If every configured weight is zero this returns an empty stack, and the caller keeps the
        // vanilla drop.
        if (totalWeight <= 1.0E-9D) {
            return ItemStack.EMPTY;
        }
        // Cumulative subtraction: the roll walks down the buckets in the order listed below and
        // lands in the first one that takes it below zero. With weights 40 then 10, a roll of 45
        // leaves 5 after the first bucket and −5 after the second, which selects the alien-cursed
        // weapon. Reordering the checks changes which item each roll range maps to.
        double roll = random.nextDouble() * totalWeight;

        if ((roll -= weights.rareIronWeaponWeight()) < 0.0D) {
            return createGeneratedIronWeapon(random, false);
        }
        if ((roll -= weights.alienCursedIronWeaponWeight()) < 0.0D) {
            return createGeneratedIronWeapon(random, true);
        }
        if ((roll -= weights.shapingStoneWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.SHAPING_STONE, random);
        }
        if ((roll -= weights.reinforcementStoneWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.REINFORCEMENT_STONE, random);
        }
        if ((roll -= weights.reforgingStoneWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.REFORGING_STONE, random);
        }
        if ((roll -= weights.temperingStoneWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.TEMPERING_STONE, random);
        }
        if ((roll -= weights.strippingStoneWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.STRIPPING_STONE, random);
        }
        if ((roll -= weights.alienOrbWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.ALIEN_ORB, random);
        }
        if ((roll -= weights.edictStoneWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.EDICT_STONE, random);
        }
        if ((roll -= weights.penanceStoneWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.PENANCE_STONE, random);
        }
        if ((roll -= weights.celestialFragmentWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.CELESTIAL_FRAGMENT, random);
        }
        if ((roll -= weights.sealedGemWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.SEALED_GEM, random);
        }
        if ((roll -= weights.infusionGemWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.INFUSION_GEM, random);
        }
        if ((roll -= weights.ascensionStoneWeight()) < 0.0D) {
            return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.ASCENSION_STONE, random);
        }

        // Reached only if the roll is still non-negative after every bucket, for example through
        // floating-point rounding at the very top of the range.
        Runeforged.LOGGER.warn("Fishing treasure replacement roll overflowed; defaulting to shaping stone.");
        return ArpgCurrencyService.createFishingNonCraftCurrencyStack(ArpgCurrencyDefinition.SHAPING_STONE, random);
    }

    /**
     * Every path applies the treasure variant roll first, and every path may get a sealed fixed
     * affix. A weapon that rolls as a rune weapon is returned as that stack, skipping the rare or
     * cursed handling whatever alienCursed is.
     */
    private static ItemStack createGeneratedIronWeapon(RandomSource random, boolean alienCursed) {
        Item item = IRON_FISHING_WEAPONS.get(random.nextInt(IRON_FISHING_WEAPONS.size()));
        ItemStack stack = new ItemStack(item);
        ArpgSpecialWeaponVariantService.maybeApplyTreasureVariant(stack, random);
        Optional<ItemStack> runeWeapon = ArpgRuneCursedService.maybeRollNonCraftRuneWeapon(stack, random);
        if (runeWeapon.isPresent()) {
            ItemStack runeStack = runeWeapon.get();
            ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(runeStack, random);
            return runeStack;
        }
        if (!alienCursed) {
            // Non-cursed weapons get rare quality and affixes rolled for it.
            ArpgGeneratedWeaponService.applyQualityAndRollAffixes(stack, ArpgItemQuality.RARE, random);
            return stack;
        }

        // The cursed path assembles the weapon data by hand: affixes rolled for cursed quality, a
        // cursed negative affix (null when none is rolled), and a random starting cursed progress.
        // It then applies any alien effect and writes the result to the stack.
        List<ArpgAffixInstance> affixes = ArpgGeneratedWeaponService.rollAffixesForQuality(stack, ArpgItemQuality.CURSED, random);
        ArpgWeaponData weaponData = new ArpgWeaponData(ArpgItemQuality.CURSED, affixes)
                .withCursedAffix(ArpgAffixes.rollCursedNegativeAffix(stack, random).orElse(null));
        weaponData = ArpgInfusionService.withRandomInitialCursedProgress(weaponData, random);
        ArpgWeaponHelper.setWeaponData(stack, ArpgCurrencyService.maybeApplyGeneratedCursedAlienEffect(stack, weaponData, random));
        ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(stack, random);
        return stack;
    }
}
