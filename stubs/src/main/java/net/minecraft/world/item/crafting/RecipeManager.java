// Stand-in for the game's RecipeManager: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

// The loaded recipes by id (the host fills it from the recipe data files), and lookup of the first match in id order.
public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new TreeMap<>(Comparator.comparing(key -> key.identifier().toString()));

    public void add(RecipeHolder<?> recipe) {
        this.recipes.put(recipe.id(), recipe);
    }

    public void clear() {
        this.recipes.clear();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : new ArrayList<>(this.recipes.values())) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }
}
