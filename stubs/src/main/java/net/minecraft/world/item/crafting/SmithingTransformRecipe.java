// Stand-in for the game's SmithingTransformRecipe: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

// Template + base + addition -> the result item, keeping the base's changed components.
// Its serializer has no data form here (no vanilla smithing data is loaded by the stand-in).
public record SmithingTransformRecipe(Optional<Ingredient> templateIngredient, Ingredient baseIngredient,
        Optional<Ingredient> additionIngredient, ItemStackTemplate result) implements SmithingRecipe {
    public static final RecipeSerializer<SmithingTransformRecipe> SERIALIZER = new RecipeSerializer<>(null, null);

    @Override
    public ItemStack assemble(SmithingRecipeInput input) {
        ItemStack made = this.result.create();
        return input.base().transmuteCopy(made.getItem(), made.getCount());
    }

    @Override
    public RecipeSerializer<SmithingTransformRecipe> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.createFromOptionals(List.of(this.templateIngredient, Optional.of(this.baseIngredient), this.additionIngredient));
    }
}
