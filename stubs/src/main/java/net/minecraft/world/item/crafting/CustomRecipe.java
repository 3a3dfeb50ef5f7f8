// Stand-in for the game's CustomRecipe: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.crafting.display.RecipeDisplay;

// A crafting recipe whose matching and result are code, not a pattern: hidden from the recipe book.
public abstract class CustomRecipe implements CraftingRecipe {
    protected CustomRecipe() {
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public List<RecipeDisplay> display() {
        return List.of();
    }

    @Override
    public CraftingBookCategory category() {
        return CraftingBookCategory.MISC;
    }

    @Override
    public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();
}
