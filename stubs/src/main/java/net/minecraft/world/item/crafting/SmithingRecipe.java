// Stand-in for the game's SmithingRecipe: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.world.level.Level;

public interface SmithingRecipe extends Recipe<SmithingRecipeInput> {
    @Override
    default RecipeType<SmithingRecipe> getType() {
        return RecipeType.SMITHING;
    }

    Optional<Ingredient> templateIngredient();

    Ingredient baseIngredient();

    Optional<Ingredient> additionIngredient();

    @Override
    default boolean matches(SmithingRecipeInput input, Level level) {
        return templateIngredient().map(ingredient -> ingredient.test(input.template())).orElse(input.template().isEmpty())
                && baseIngredient().test(input.base())
                && additionIngredient().map(ingredient -> ingredient.test(input.addition())).orElse(input.addition().isEmpty());
    }
}
