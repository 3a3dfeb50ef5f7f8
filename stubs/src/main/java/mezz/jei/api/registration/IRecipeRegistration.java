// Stand-in for JEI's IRecipeRegistration: records the recipes a plug-in adds, by recipe type.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

public class IRecipeRegistration {
    private final IVanillaRecipeFactory vanillaRecipeFactory = new IVanillaRecipeFactory();
    private final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();

    public IVanillaRecipeFactory getVanillaRecipeFactory() {
        return vanillaRecipeFactory;
    }

    public <T> void addRecipes(IRecipeType<T> recipeType, List<T> recipeList) {
        recipes.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(recipeList);
    }

    public Map<IRecipeType<?>, List<Object>> recipes() {
        return recipes;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> recipes(IRecipeType<T> recipeType) {
        return (List<T>) recipes.getOrDefault(recipeType, List.of());
    }
}
