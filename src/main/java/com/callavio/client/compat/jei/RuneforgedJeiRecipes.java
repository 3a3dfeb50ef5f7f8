/*
 * Builds the preview recipe lists that the JEI plugin registers. Rune-cursed shaped crafting
 * recipes come from JEI's vanilla recipe factory, one per rune currency and valid base weapon.
 * Special currency upgrades wrap ArpgSpecialCurrencyUpgradeRecipe instances. Smithing previews run
 * the transmutation service on sample inputs and keep only combinations that give a non-empty
 * result. Every recipe gets a runeforged id whose path names its inputs, and every returned list
 * is immutable.
 */
package com.callavio.client.compat.jei;

import com.callavio.item.ArpgCurrencyDefinition;
import com.callavio.item.ArpgItems;
import com.callavio.item.ArpgPreviewStacks;
import com.callavio.item.ArpgRuneCursedService;
import com.callavio.item.ArpgSpecialCurrencyUpgradeService;
import com.callavio.item.ArpgWeaponTransmutationService;
import com.callavio.recipe.ArpgSpecialCurrencyUpgradeRecipe;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.display.SlotDisplay;

final class RuneforgedJeiRecipes {
    private RuneforgedJeiRecipes() {
    }

    /**
     * Each currency is matched to its definition, and each valid base weapon whose preview result
     * is non-empty yields one 3x3 recipe with the weapon in the centre.
     */
    static List<RecipeHolder<CraftingRecipe>> runeCursedRecipes(IVanillaRecipeFactory recipeFactory) {
        List<RecipeHolder<CraftingRecipe>> recipes = new ArrayList<>();
        for (Item currencyItem : ArpgPreviewStacks.runeWeaponCurrencies()) {
            // The definition is looked up by registry path only, so the item's namespace plays no
            // part, and items with no matching definition are skipped.
            ArpgCurrencyDefinition definition = ArpgCurrencyDefinition.byItemId(BuiltInRegistries.ITEM.getKey(currencyItem).getPath()).orElse(null);
            if (definition == null) {
                continue;
            }
            for (ItemStack baseWeapon : ArpgPreviewStacks.validRuneBaseWeapons(definition)) {
                ItemStack output = ArpgRuneCursedService.recipeBookPreviewResult(definition, baseWeapon);
                if (output.isEmpty()) {
                    continue;
                }
                // itemPath keeps the namespace, so a vanilla iron sword adds the suffix
                // "/minecraft_iron_sword" to the currency's path.
                Identifier recipeId = id("jei/rune_cursed/" + definition.itemId() + "/" + itemPath(baseWeapon.getItem()));
                // With the cross pattern the weapon sits among four currency items (top, left,
                // right, bottom); otherwise eight surround it. W matches by item alone, but its
                // slot displays the actual base stack so its components show.
                CraftingRecipe recipe = recipeFactory.createShapedRecipeBuilder(CraftingBookCategory.EQUIPMENT, itemStackDisplay(output))
                        .define('C', Ingredient.of(currencyItem))
                        .define('W', Ingredient.of(baseWeapon.getItem()), itemStackDisplay(baseWeapon))
                        .pattern(ArpgRuneCursedService.usesCrossPattern(definition) ? " C " : "CCC")
                        .pattern("CWC")
                        .pattern(ArpgRuneCursedService.usesCrossPattern(definition) ? " C " : "CCC")
                        .group("runeforged:rune_cursed")
                        .build();
                recipes.add(new RecipeHolder<>(recipeKey(recipeId), recipe));
            }
        }
        return List.copyOf(recipes);
    }

    /**
     * A definition can give up to two recipes, one for the preview affix upgrade and one for the
     * high tier. The two use different path prefixes, so the same itemId never produces a
     * duplicate id.
     */
    static List<RecipeHolder<CraftingRecipe>> specialCurrencyUpgradeRecipes() {
        List<RecipeHolder<CraftingRecipe>> recipes = new ArrayList<>();
        for (ArpgCurrencyDefinition definition : ArpgCurrencyDefinition.values()) {
            if (definition.supportsPreviewAffixUpgrade()) {
                recipes.add(specialCurrencyUpgradeRecipe(
                        "jei/special_currency_upgrade/" + definition.itemId(),
                        definition,
                        ArpgSpecialCurrencyUpgradeService.UpgradeKind.PREVIEW_AFFIX,
                        ArpgSpecialCurrencyUpgradeService.UpgradePattern.SAME_FOUR));
            }
            if (definition.supportsHighTierVariant()) {
                // For the high tier, the ascension stone uses the same-four pattern, while every
                // other definition pairs the currency with a celestial one.
                ArpgSpecialCurrencyUpgradeService.UpgradePattern pattern = definition == ArpgCurrencyDefinition.ASCENSION_STONE
                        ? ArpgSpecialCurrencyUpgradeService.UpgradePattern.SAME_FOUR
                        : ArpgSpecialCurrencyUpgradeService.UpgradePattern.CURRENCY_PLUS_CELESTIAL;
                recipes.add(specialCurrencyUpgradeRecipe(
                        "jei/celestial_currency_upgrade/" + definition.itemId(),
                        definition,
                        ArpgSpecialCurrencyUpgradeService.UpgradeKind.HIGH_TIER,
                        pattern));
            }
        }
        return List.copyOf(recipes);
    }

    /**
     * The list order is transmutations, then clears, then material upgrades.
     */
    static List<RuneforgedSmithingJeiRecipe> smithingRecipes() {
        List<RuneforgedSmithingJeiRecipe> recipes = new ArrayList<>();
        recipes.addAll(transmutationRecipes());
        recipes.addAll(clearTransmutationRecipes());
        recipes.addAll(materialUpgradeRecipes());
        return List.copyOf(recipes);
    }

    /**
     * Wraps each preview in RuneforgedJeiSmithingRecipe so it can be used as a vanilla
     * SmithingRecipe keyed by the preview's own id.
     */
    static List<RecipeHolder<SmithingRecipe>> smithingRecipeHolders() {
        return smithingRecipes().stream()
                .map(recipe -> new RecipeHolder<SmithingRecipe>(recipeKey(recipe.id()), new RuneforgedJeiSmithingRecipe(recipe)))
                .toList();
    }

    private static RecipeHolder<CraftingRecipe> specialCurrencyUpgradeRecipe(String path, ArpgCurrencyDefinition definition,
            ArpgSpecialCurrencyUpgradeService.UpgradeKind kind,
            ArpgSpecialCurrencyUpgradeService.UpgradePattern pattern) {
        return new RecipeHolder<>(recipeKey(id(path)), ArpgSpecialCurrencyUpgradeRecipe.create(definition, kind, pattern));
    }

    /**
     * Tries every selector (as the template) against every preview weapon (as the base), with a
     * reforging stone as the addition. The service decides which pairs are valid, and pairs where
     * it returns empty are skipped.
     */
    private static List<RuneforgedSmithingJeiRecipe> transmutationRecipes() {
        List<RuneforgedSmithingJeiRecipe> recipes = new ArrayList<>();
        for (Item selector : ArpgPreviewStacks.transmutationSelectors()) {
            for (ItemStack baseStack : ArpgPreviewStacks.allMaterialPreviewWeapons()) {
                ItemStack output = ArpgWeaponTransmutationService.createSmithingResult(
                        new ItemStack(selector),
                        baseStack,
                        new ItemStack(ArpgItems.REFORGING_STONE)).orElse(ItemStack.EMPTY);
                if (output.isEmpty()) {
                    continue;
                }
                recipes.add(new RuneforgedSmithingJeiRecipe(
                        id("jei/smithing/transmutation/" + itemPath(selector) + "/" + itemPath(baseStack.getItem())),
                        new ItemStack(selector),
                        List.of(baseStack),
                        List.of(new ItemStack(ArpgItems.REFORGING_STONE)),
                        output));
            }
        }
        return List.copyOf(recipes);
    }

    /**
     * Runs the service twice: first to transmute the weapon with the selector, then with a
     * reforging stone as template to clear that result. A pair is kept only if both steps give a
     * non-empty stack.
     */
    private static List<RuneforgedSmithingJeiRecipe> clearTransmutationRecipes() {
        List<RuneforgedSmithingJeiRecipe> recipes = new ArrayList<>();
        for (Item selector : ArpgPreviewStacks.transmutationSelectors()) {
            for (ItemStack baseStack : ArpgPreviewStacks.allMaterialPreviewWeapons()) {
                ItemStack transmutedStack = ArpgWeaponTransmutationService.createSmithingResult(
                        new ItemStack(selector),
                        baseStack,
                        new ItemStack(ArpgItems.REFORGING_STONE)).orElse(ItemStack.EMPTY);
                // This second call still runs when the first step gave an empty stack; the check
                // below then drops the pair.
                ItemStack output = ArpgWeaponTransmutationService.createSmithingResult(
                        new ItemStack(ArpgItems.REFORGING_STONE),
                        transmutedStack,
                        new ItemStack(ArpgItems.REFORGING_STONE)).orElse(ItemStack.EMPTY);
                if (transmutedStack.isEmpty() || output.isEmpty()) {
                    continue;
                }
                recipes.add(new RuneforgedSmithingJeiRecipe(
                        id("jei/smithing/clear_transmutation/" + itemPath(selector) + "_" + itemPath(baseStack.getItem())),
                        new ItemStack(ArpgItems.REFORGING_STONE),
                        List.of(transmutedStack),
                        List.of(new ItemStack(ArpgItems.REFORGING_STONE)),
                        output));
            }
        }
        return List.copyOf(recipes);
    }

    /**
     * Tries every ordered pair of equipment items, including an item paired with itself. Ten items
     * mean 100 service calls, and only pairs the service accepts become recipes.
     */
    private static List<RuneforgedSmithingJeiRecipe> materialUpgradeRecipes() {
        List<RuneforgedSmithingJeiRecipe> recipes = new ArrayList<>();
        for (Item source : ArpgPreviewStacks.allMaterialPreviewEquipmentItems()) {
            for (Item target : ArpgPreviewStacks.allMaterialPreviewEquipmentItems()) {
                ItemStack sourceStack = new ItemStack(source);
                ItemStack targetStack = new ItemStack(target);
                ItemStack output = ArpgWeaponTransmutationService.createSmithingResult(
                        new ItemStack(ArpgItems.REFORGING_STONE),
                        sourceStack,
                        targetStack).orElse(ItemStack.EMPTY);
                if (output.isEmpty()) {
                    continue;
                }
                recipes.add(new RuneforgedSmithingJeiRecipe(
                        id("jei/smithing/material_upgrade/" + itemPath(source) + "_to_" + itemPath(target)),
                        new ItemStack(ArpgItems.REFORGING_STONE),
                        List.of(sourceStack),
                        List.of(targetStack),
                        output));
            }
        }
        return List.copyOf(recipes);
    }

    /**
     * All generated ids share the runeforged namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("runeforged", path);
    }

    private static ResourceKey<Recipe<?>> recipeKey(Identifier id) {
        return ResourceKey.create(Registries.RECIPE, id);
    }

    /**
     * The output passed in by runeCursedRecipes has already been checked to be non-empty.
     */
    private static SlotDisplay itemStackDisplay(ItemStack stack) {
        return new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(stack));
    }

    /**
     * The namespace and path are joined with "_", for example minecraft:iron_sword becomes
     * "minecraft_iron_sword", so same-named items from different namespaces give different ids.
     */
    private static String itemPath(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id.getNamespace() + "_" + id.getPath();
    }
}
