// Stand-in for the game's RecipeDisplay: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting.display;

// How the recipe book shows a recipe: its result and the station it is made at.
public interface RecipeDisplay {
    SlotDisplay result();
}
