// Stand-in for JEI's ICraftingCategoryExtension: lays out a crafting recipe class in the crafting category.
package mezz.jei.api.recipe.category.extensions.vanilla.crafting;

import java.util.List;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public interface ICraftingCategoryExtension<R extends CraftingRecipe> {
    // The grid's slots, in row order.
    List<SlotDisplay> getIngredients(RecipeHolder<R> recipeHolder);
}
