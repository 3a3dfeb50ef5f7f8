// Stand-in for JEI's extendable crafting category: records an extension per recipe class and lays recipes out through it.
package mezz.jei.api.recipe.category.extensions.vanilla.crafting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public class IExtendableCraftingRecipeCategory {
    private final Map<Class<?>, ICraftingCategoryExtension<?>> extensions = new LinkedHashMap<>();

    public <R extends CraftingRecipe> void addExtension(Class<? extends R> recipeClass, ICraftingCategoryExtension<R> extension) {
        extensions.put(recipeClass, extension);
    }

    public Map<Class<?>, ICraftingCategoryExtension<?>> extensions() {
        return extensions;
    }

    // The grid slots JEI shows for a recipe whose class has an extension; null when none has.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<SlotDisplay> getIngredients(RecipeHolder<? extends CraftingRecipe> recipeHolder) {
        for (Map.Entry<Class<?>, ICraftingCategoryExtension<?>> entry : extensions.entrySet()) {
            if (entry.getKey().isInstance(recipeHolder.value())) {
                return ((ICraftingCategoryExtension) entry.getValue()).getIngredients(recipeHolder);
            }
        }
        return null;
    }
}
