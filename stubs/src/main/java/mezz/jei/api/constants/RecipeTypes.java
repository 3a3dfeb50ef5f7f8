// Stand-in for JEI's RecipeTypes: only the recipe types this mod names.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Only CRAFTING is declared here, of JEI's many recipe type constants.
 */
public final class RecipeTypes {
    @SuppressWarnings("unchecked")
    public static final IRecipeType<RecipeHolder<CraftingRecipe>> CRAFTING = IRecipeType.create(
            Identifier.withDefaultNamespace("crafting"), (Class<RecipeHolder<CraftingRecipe>>) (Class<?>) RecipeHolder.class);

    private RecipeTypes() {
    }
}
