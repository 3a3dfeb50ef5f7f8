// Stand-in for JEI's IRecipeCatalystRegistration: records the stations shown for each recipe type.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.item.Item;

public class IRecipeCatalystRegistration {
    private final Map<IRecipeType<?>, List<Item>> catalysts = new LinkedHashMap<>();

    public void addCraftingStation(IRecipeType<?> recipeType, Item... items) {
        catalysts.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(List.of(items));
    }

    public Map<IRecipeType<?>, List<Item>> catalysts() {
        return catalysts;
    }
}
