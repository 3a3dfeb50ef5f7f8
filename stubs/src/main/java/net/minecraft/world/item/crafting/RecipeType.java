// Stand-in for the game's RecipeType: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

// The kind of station a recipe belongs to.
public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>("crafting");
    public static final RecipeType<SmithingRecipe> SMITHING = new RecipeType<>("smithing");

    private final String name;

    private RecipeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
