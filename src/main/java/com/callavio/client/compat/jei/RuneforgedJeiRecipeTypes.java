/*
 * Holds the mod's JEI recipe type for smithing previews, keyed by the smithing path in the
 * runeforged namespace and bound to RuneforgedSmithingJeiRecipe.
 */
package com.callavio.client.compat.jei;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.resources.Identifier;

final class RuneforgedJeiRecipeTypes {
    static final IRecipeType<RuneforgedSmithingJeiRecipe> SMITHING = IRecipeType.create(
            Identifier.fromNamespaceAndPath("runeforged", "smithing"),
            RuneforgedSmithingJeiRecipe.class);

    private RuneforgedJeiRecipeTypes() {
    }
}
