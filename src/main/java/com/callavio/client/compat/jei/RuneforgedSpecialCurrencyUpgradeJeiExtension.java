package com.callavio.client.compat.jei;

import com.callavio.recipe.ArpgSpecialCurrencyUpgradeRecipe;

import java.util.List;

import mezz.jei.api.recipe.category.extensions.vanilla.crafting.ICraftingCategoryExtension;

import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/**
 * Lets JEI's vanilla crafting category display ArpgSpecialCurrencyUpgradeRecipe. The private
 * constructor leaves INSTANCE as the only instance, and the class keeps no fields of its own.
 */
final class RuneforgedSpecialCurrencyUpgradeJeiExtension
        implements ICraftingCategoryExtension<ArpgSpecialCurrencyUpgradeRecipe> {
    static final RuneforgedSpecialCurrencyUpgradeJeiExtension INSTANCE = new RuneforgedSpecialCurrencyUpgradeJeiExtension();

    private RuneforgedSpecialCurrencyUpgradeJeiExtension() {
    }

    @Override
    public List<SlotDisplay> getIngredients(RecipeHolder<ArpgSpecialCurrencyUpgradeRecipe> recipeHolder) {
        // The ingredient list is whatever the recipe's displayIngredients returns, passed through
        // unchanged.
        return recipeHolder.value().displayIngredients();
    }
}
